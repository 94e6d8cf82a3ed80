"""Stand-in for the Ixtedor gallery server, which can't be had here.

Serves, over HTTPS on 127.0.0.1, the mobile API the app calls
(https://photos-sync.example/medias/api_mobile_sync.php?action=NAME) and the media files
(https://photos.example/medias/file.php?id=ID&kind=...&v=V); stubs/hosts points both names here.
Accounts come from stubs/accounts.json; tokens, uploads, albums and files are kept in DATA_DIR and
survive a restart. On its first start it makes a self-signed certificate for both names and a Java
trust store (password "changeit") in stubs/tls/.

    python3 stubs/server.py DATA_DIR [--port 443] [--accounts stubs/accounts.json]

Standard library only (plus the openssl and keytool commands, once). Prints "listening ..." when ready.
"""
import argparse, datetime, hashlib, json, os, re, secrets, shutil, ssl, subprocess, sys, threading, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from pathlib import Path
from urllib.parse import parse_qs, urlsplit

HERE = Path(__file__).resolve().parent
TLS = HERE / "tls"
MONTHS = ["Janvier", "Février", "Mars", "Avril", "Mai", "Juin", "Juillet", "Août", "Septembre",
          "Octobre", "Novembre", "Décembre"]
GENERAL = "Général"
MONTH_ALBUM = re.compile(r"^(\d{4}) / (.+)$")
UPGRADE_URL = "https://vault.example/subscriptions.php"
FILES = "https://photos.example/medias/"


class Fail(Exception):
    """An error reply: HTTP status, message and extra JSON fields."""
    def __init__(self, status, message, **extra):
        super().__init__(message)
        self.status, self.extra = status, extra


def make_tls():
    """Self-signed certificate for both names and the Java trust store, made once."""
    TLS.mkdir(exist_ok=True)
    cert, key, store = TLS / "cert.pem", TLS / "key.pem", TLS / "truststore.jks"
    if not (cert.exists() and key.exists()):
        subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "3650",
                        "-keyout", str(key), "-out", str(cert), "-subj", "/CN=photos-sync.example",
                        "-addext", "subjectAltName=DNS:photos-sync.example,DNS:photos.example"],
                       check=True, capture_output=True)
        store.unlink(missing_ok=True)
    if not store.exists():
        subprocess.run(["keytool", "-importcert", "-noprompt", "-alias", "ixtedor-stub", "-file", str(cert),
                        "-keystore", str(store), "-storepass", "changeit"], check=True, capture_output=True)
    return cert, key


class Store:
    """Accounts (read-only) and state (tokens, trials, uploads, media, albums) kept in DATA_DIR."""

    def __init__(self, data, accounts_file):
        conf = json.loads(Path(accounts_file).read_text(encoding="utf-8"))
        self.accounts = {a["name"]: a for a in conf["accounts"]}
        self.chunk_size = conf.get("chunk_size", 1 << 20)
        self.app = conf.get("app")
        if self.app:
            self.app["path"] = Path(accounts_file).resolve().parent / self.app["file"]
        self.data = Path(data)
        for d in ("files", "uploads"):
            (self.data / d).mkdir(parents=True, exist_ok=True)
        f = self.data / "state.json"
        self.s = json.loads(f.read_text()) if f.exists() else {
            "tokens": {}, "trial_start": {}, "uploads": {}, "media": [], "albums": [], "next_media": 1,
            "next_album": 1}
        self.lock = threading.Lock()

    def save(self):
        tmp = self.data / "state.json.tmp"
        tmp.write_text(json.dumps(self.s, ensure_ascii=False))
        os.replace(tmp, self.data / "state.json")

    # --- who sees what ---
    def options(self, a):
        return ["private"] + (["couple"] if a.get("partner") else []) + (["foyer"] if a.get("household") else [])

    def sees(self, me, owner, vis):
        if owner == me["name"]:
            return True
        o = self.accounts.get(owner, {})
        if vis == "couple":
            return me.get("partner") == owner or o.get("partner") == me["name"]
        return vis == "foyer" and bool(me.get("household")) and me.get("household") == o.get("household")

    def visible(self, me):
        return [m for m in self.s["media"] if self.sees(me, m["owner"], m["visibility"])]

    def used(self, name):
        return sum(m["size"] for m in self.s["media"] if m["owner"] == name)

    def own_media(self, me, mid):
        m = next((m for m in self.s["media"] if m["id"] == int(mid or 0)), None)
        if m is None or not self.sees(me, m["owner"], m["visibility"]):
            raise Fail(404, "Média introuvable.")
        if m["owner"] != me["name"]:
            raise Fail(403, "Ce média appartient à un autre membre.")
        return m

    # --- JSON of a media and an album ---
    def media_json(self, me, m):
        q = "file.php?id=%d&v=%d&kind=" % (m["id"], m["version"])
        video = m["type"] == "video"
        return {"id": m["id"], "title": m["title"], "type": m["type"], "album": m["album"],
                "created_at": m["created_at"], "size": m["size"], "ext": m["ext"],
                "visibility": m["visibility"], "mine": m["owner"] == me["name"], "owner": m["owner"],
                "favorite": False, "thumb_url": q + "thumb", "hd_url": None if video else q + "hd",
                "stream_url": q + "stream" if video else None, "download_url": q + "download",
                "version": m["version"]}

    def cover(self, me, items):
        return self.media_json(me, min(items, key=newest))["thumb_url"] if items else None

    def album_json(self, me, items, name, aid=0, owner=None, vis=None):
        month = MONTH_ALBUM.match(name)
        owner = owner or me["name"]
        return {"id": aid, "name": name, "count": len(items), "cover_url": self.cover(me, items),
                "visibility": vis, "mine": owner == me["name"],
                "shared": vis not in (None, "private") or owner != me["name"],
                "editable": aid > 0 and owner == me["name"], "owner": owner,
                "month": MONTHS.index(month.group(2)) + 1 if month and month.group(2) in MONTHS else 0}

    def new_media(self, owner, up, path):
        taken = up.get("taken_at") or 0
        when = datetime.datetime.fromtimestamp(taken / 1000 if taken > 0 else time.time()).astimezone()
        album = "%d / %s" % (when.year, MONTHS[when.month - 1]) if str(up.get("classify")) == "1" else GENERAL
        stem, _, ext = up["filename"].rpartition(".")
        m = {"id": self.s["next_media"], "owner": owner, "sha256": up["sha256"], "size": up["size"],
             "title": stem or ext, "ext": ext.lower() if stem else "", "mime": up["mime"],
             "type": "video" if up["mime"].startswith("video/") else "image", "album": album,
             "album_id": 0, "visibility": up["visibility"], "created_at": when.isoformat(timespec="seconds"),
             "version": 1}
        self.s["next_media"] += 1
        shutil.move(str(path), self.data / "files" / str(m["id"]))
        self.s["media"].append(m)
        return m


def newest(m):
    return (-datetime.datetime.fromisoformat(m["created_at"]).timestamp(), -m["id"])


def renamed(old, name):
    """Keeps the part before the last " / " ("Famille / Noël" renamed "Fêtes" is "Famille / Fêtes")."""
    i = old.rfind(" / ")
    return old[:i + 3] + name if i >= 0 else name


# --- actions: each takes (store, account, query, body) and returns the reply's fields ---

def ping(st, me, q, b):
    out = {"user": me["name"], "max_file_size": me["max_file_size"], "share_options": st.options(me),
           "storage": {"used_mb": round(st.used(me["name"]) / 1048576, 2), "limit_mb": me["quota_mb"]}}
    if st.app:
        data = st.app["path"].read_bytes()
        out["app"] = {"version": st.app["version"], "code": st.app["code"],
                      "url": FILES + "file.php?id=app&kind=download&v=%d" % st.app["code"],
                      "sha256": hashlib.sha256(data).hexdigest()}
    return out


def check(st, me, q, b):
    mine = {m["sha256"] for m in st.s["media"] if m["owner"] == me["name"]}
    return {"existing": [h for h in b.get("hashes", []) if h in mine]}


def init(st, me, q, b):
    name, sha, size, mime = me["name"], b.get("sha256", ""), int(b.get("size", 0)), b.get("mime", "")
    if any(m["owner"] == name and m["sha256"] == sha for m in st.s["media"]):
        return {"status": "duplicate"}
    if size > me["max_file_size"]:
        raise Fail(413, "Fichier trop volumineux (%d Mo maximum)." % (me["max_file_size"] // 1048576))
    if not mime.startswith(("image/", "video/")):
        raise Fail(415, "Type de fichier non accepté : %s." % (mime or "inconnu"))
    if st.used(name) + size > me["quota_mb"] * 1048576:
        raise Fail(507, "Espace de stockage plein (%d Mo)." % me["quota_mb"])
    for uid, up in st.s["uploads"].items():
        if up["owner"] == name and up["sha256"] == sha and up["size"] == size:
            return {"upload_id": uid, "received": (st.data / "uploads" / uid).stat().st_size,
                    "chunk_size": st.chunk_size}
    uid = secrets.token_hex(12)
    vis = b.get("visibility") if b.get("visibility") in st.options(me) else "private"
    st.s["uploads"][uid] = {"owner": name, "sha256": sha, "size": size, "filename": b.get("filename") or "media",
                            "mime": mime, "taken_at": b.get("taken_at"), "classify": b.get("classify"),
                            "visibility": vis}
    (st.data / "uploads" / uid).write_bytes(b"")
    return {"upload_id": uid, "received": 0, "chunk_size": st.chunk_size}


def upload(st, me, uid):
    up = st.s["uploads"].get(uid or "")
    if up is None or up["owner"] != me["name"]:
        raise Fail(404, "Envoi inconnu ou expiré.")
    return up, st.data / "uploads" / uid


def chunk(st, me, q, b):
    up, path = upload(st, me, q.get("upload_id"))
    received = path.stat().st_size
    if int(q.get("offset", -1)) != received:
        raise Fail(409, "Position d'envoi incorrecte.", received=received)
    with open(path, "ab") as f:
        f.write(b)
    return {"received": received + len(b)}


def finish(st, me, q, b):
    uid = b.get("upload_id")
    up, path = upload(st, me, uid)
    received = path.stat().st_size
    if received < up["size"]:
        raise Fail(409, "Envoi incomplet.", received=received)
    h = hashlib.sha256(path.read_bytes()).hexdigest()
    del st.s["uploads"][uid]
    if h != up["sha256"]:
        path.unlink()
        raise Fail(422, "Le SHA-256 reçu ne correspond pas au fichier annoncé.")
    if any(m["owner"] == me["name"] and m["sha256"] == h for m in st.s["media"]):
        path.unlink()
        return {"status": "duplicate"}
    m = st.new_media(me["name"], up, path)
    return {"album": m["album"], "visibility": m["visibility"], "media": st.media_json(me, m)}


def list_albums(st, me, q, b):
    vis, name = st.visible(me), me["name"]
    years, shared = {}, {}
    for m in vis:
        month = MONTH_ALBUM.match(m["album"])
        if m["album_id"] or not month:
            continue
        if m["owner"] == name:
            years.setdefault(int(month.group(1)), {}).setdefault(m["album"], []).append(m)
        else:
            shared.setdefault((m["owner"], m["album"]), []).append(m)
    out_years = []
    for y in sorted(years, reverse=True):
        items = [m for ms in years[y].values() for m in ms]
        months = sorted((st.album_json(me, ms, n) for n, ms in years[y].items()), key=lambda a: -a["month"])
        out_years.append({"year": y, "count": len(items), "cover_url": st.cover(me, items),
                          "months": months})
    custom = [st.album_json(me, [m for m in vis if m["album_id"] == a["id"]], a["name"], a["id"], a["owner"],
                            a["visibility"])
              for a in st.s["albums"] if st.sees(me, a["owner"], a["visibility"])]
    return {"years": out_years, "custom": custom,
            "shared": [st.album_json(me, ms, n, 0, o) for (o, n), ms in sorted(shared.items())],
            "general": st.album_json(me, [m for m in vis if m["album"] == GENERAL and not m["album_id"]], GENERAL),
            "total": len(vis), "share_options": st.options(me)}


def list_media(st, me, q, b):
    items = st.visible(me)
    if "album_id" in q:
        a = next((a for a in st.s["albums"] if a["id"] == int(q["album_id"])), None)
        if a is None or not st.sees(me, a["owner"], a["visibility"]):
            raise Fail(404, "Album introuvable.")
        items = [m for m in items if m["album_id"] == a["id"]]
    elif "album" in q:
        items = [m for m in items if m["album"] == q["album"]]
    elif "annee" in q:
        items = [m for m in items if m["owner"] == me["name"] and not m["album_id"]
                 and m["album"].startswith(q["annee"] + " / ")]
    elif "search" in q:
        s = q["search"].lower()
        items = [m for m in items if s in (m["title"] + " " + m["album"]).lower()]
    items.sort(key=newest)
    page, limit = max(1, int(q.get("page", 1))), max(1, int(q.get("limit", 50)))
    part = items[(page - 1) * limit:page * limit]
    return {"items": [st.media_json(me, m) for m in part], "has_more": page * limit < len(items),
            "total": len(items)}


def manage_album(st, me, q, b):
    name = (b.get("name") or "").strip()
    if not name:
        raise Fail(400, "Donnez un nom à l'album.")
    if b.get("op") == "create":
        a = {"id": st.s["next_album"], "name": name, "owner": me["name"],
             "visibility": b.get("visibility") if b.get("visibility") in st.options(me) else "private"}
        st.s["next_album"] += 1
        st.s["albums"].append(a)
        return {"album": st.album_json(me, [], a["name"], a["id"], a["owner"], a["visibility"])}
    if b.get("op") != "rename":
        raise Fail(400, "Opération inconnue.")
    if b.get("album_id"):
        a = next((a for a in st.s["albums"] if a["id"] == int(b["album_id"]) and a["owner"] == me["name"]), None)
        if a is None:
            raise Fail(404, "Album introuvable.")
        a["name"] = renamed(a["name"], name)
        for m in st.s["media"]:
            if m["album_id"] == a["id"]:
                m["album"] = a["name"]
        return {"album": st.album_json(me, [m for m in st.s["media"] if m["album_id"] == a["id"]],
                                       a["name"], a["id"], a["owner"], a["visibility"])}
    old = b.get("old_name", "")
    items = [m for m in st.s["media"] if m["owner"] == me["name"] and m["album"] == old and not m["album_id"]]
    if not items:
        raise Fail(404, "Album introuvable.")
    for m in items:
        m["album"] = renamed(old, name)
    return {"album": st.album_json(me, items, items[0]["album"])}


def edit_media(st, me, q, b):
    m = st.own_media(me, b.get("media_id"))
    if "visibility" in b and b["visibility"] not in st.options(me):
        raise Fail(422, "Ce partage n'est pas disponible pour ce compte.")
    if "album" in b:
        a = next((a for a in st.s["albums"] if a["name"] == b["album"] and st.sees(me, a["owner"], a["visibility"])),
                 None)
        if a is None and b["album"] != GENERAL and not MONTH_ALBUM.match(b["album"]):
            raise Fail(404, "Album introuvable.")
        m["album"], m["album_id"] = b["album"], a["id"] if a else 0
    m["title"] = b.get("title", m["title"])
    m["visibility"] = b.get("visibility", m["visibility"])
    return {"media": st.media_json(me, m)}


def delete_media(st, me, q, b):
    if b.get("confirm") != "delete":
        raise Fail(400, "Confirmation manquante.")
    m = st.own_media(me, b.get("media_id"))
    st.s["media"].remove(m)
    (st.data / "files" / str(m["id"])).unlink(missing_ok=True)
    return {}


def replace_media(st, me, q, b, ctype=""):
    m = st.own_media(me, q.get("media_id"))
    if not ctype.startswith("image/") or not b:
        raise Fail(415, "Seule une image peut remplacer une photo.")
    (st.data / "files" / str(m["id"])).write_bytes(b)
    m.update(size=len(b), sha256=hashlib.sha256(b).hexdigest(), mime=ctype, version=m["version"] + 1)
    return {"media": st.media_json(me, m)}


ACTIONS = {f.__name__: f for f in (ping, check, init, chunk, finish, list_albums, list_media, manage_album,
                                   edit_media, delete_media, replace_media)}
RAW = {"chunk", "replace_media"}


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    store = None

    def log_message(self, *args):
        pass

    def reply(self, status, data, ctype="application/json; charset=utf-8"):
        if not isinstance(data, bytes):
            data = json.dumps(data, ensure_ascii=False).encode()
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        self.send_header("Connection", "close")  # no kept-alive socket outlives a restarted stub
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        self.handle_any()

    def do_POST(self):
        self.handle_any()

    def handle_any(self):
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        url = urlsplit(self.path)
        q = {k: v[0] for k, v in parse_qs(url.query).items()}
        st = self.store
        with st.lock:
            try:
                if url.path == "/medias/file.php":
                    return self.file(st, q)
                if url.path != "/medias/api_mobile_sync.php":
                    raise Fail(404, "Adresse inconnue.")
                out = self.api(st, q, body)
                st.save()
                self.reply(200, {"success": True, **out})
            except Fail as e:
                st.save()
                self.reply(e.status, {"success": False, "message": str(e), **e.extra})
            except (ValueError, KeyError, TypeError, AttributeError) as e:
                self.reply(400, {"success": False, "message": "Requête invalide : %s" % e})

    def api(self, st, q, body):
        action = q.get("action", "")
        if action not in ACTIONS and action != "pair":
            raise Fail(400, "Action inconnue : %s." % action)
        b = body if action in RAW else json.loads(body or b"{}")
        if action == "pair":
            return pair(st, b)
        me = st.accounts.get(st.s["tokens"].get(self.headers.get("X-Ixtedor-Token", "")))
        if me is None:
            raise Fail(401, "Jeton absent ou invalide : reconnectez l'application.")
        if time.time() >= st.s["trial_start"][me["name"]] + me["trial_days"] * 86400:
            raise Fail(403, "La période d'essai de ce compte est terminée.", code="trial_expired",
                       upgrade_url=UPGRADE_URL)
        if action == "replace_media":
            return replace_media(st, me, q, b, self.headers.get("Content-Type", ""))
        return ACTIONS[action](st, me, q, b)

    def file(self, st, q):
        if q.get("id") == "app" and st.app:
            return self.reply(200, st.app["path"].read_bytes(), "application/vnd.android.package-archive")
        m = next((m for m in st.s["media"] if str(m["id"]) == q.get("id")), None)
        if m is None:
            return self.reply(404, {"success": False, "message": "Fichier introuvable."})
        self.reply(200, (st.data / "files" / str(m["id"])).read_bytes(), m["mime"])


def pair(st, b):
    code = (b.get("code") or "").strip().upper()
    me = next((a for a in st.accounts.values() if a["code"] == code), None)
    if me is None:
        raise Fail(404, "Code d'accès inconnu : créez-en un sur Ixtedor.")
    token = "pbm_" + secrets.token_hex(20)
    st.s["tokens"][token] = me["name"]
    st.s["trial_start"].setdefault(me["name"], time.time())
    return {"token": token, "user": me["name"]}


class Server(ThreadingHTTPServer):
    daemon_threads = True

    def handle_error(self, request, client_address):
        e = sys.exc_info()[1]
        if isinstance(e, OSError):  # TLS refused, connection dropped: one line, no traceback
            print("connection from %s:%d: %s" % (*client_address, e), file=sys.stderr)
        else:
            super().handle_error(request, client_address)


def main():
    p = argparse.ArgumentParser(description="Stand-in for the Ixtedor gallery server.")
    p.add_argument("data")
    p.add_argument("--port", type=int, default=443)
    p.add_argument("--accounts", default=str(HERE / "accounts.json"))
    a = p.parse_args()
    cert, key = make_tls()
    Handler.store = Store(a.data, a.accounts)
    ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    ctx.load_cert_chain(cert, key)
    httpd = Server(("127.0.0.1", a.port), Handler)
    httpd.socket = ctx.wrap_socket(httpd.socket, server_side=True, do_handshake_on_connect=False)
    print("listening on https://127.0.0.1:%d (photos-sync.example, photos.example), data in %s"
          % (a.port, Path(a.data).resolve()), flush=True)
    try:
        httpd.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    sys.exit(main())
