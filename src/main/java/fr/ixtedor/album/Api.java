/*
 * Talks to one base URL, with the action and its parameters in the query string and auth headers
 * drawn from the token and optional basic credentials. Every call passes through read, which
 * collects the body and parses it as JSON. read also reports the response to Trial and turns
 * non-JSON replies, HTTP errors or a missing or false "success" into an ApiException. That
 * exception carries the status code, the parsed body and a clamped Retry-After. The higher-level
 * methods build small JSON bodies, and chunk streams part of a file with cancellation and progress
 * callbacks.
 */
package fr.ixtedor.album;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Client HTTP minimal de l'API Album. */
public final class Api {
    /** Échec d'appel : porte le code HTTP et, si présent, le JSON renvoyé par le serveur. */
    public static final class ApiException extends Exception {
        /**
         * HTTP status of the failed call.
         */
        public final int code;
        /**
         * Parsed server JSON, or null when the reply was not JSON.
         */
        public final JSONObject body;
        /** Temporisation proposée (Retry-After), en secondes ; 5 par défaut. */
        public int retryAfter = 5;
        ApiException(int code, String msg, JSONObject body) {
            // retryAfter keeps its default here; read overwrites it on every throw except a 401
            // without JSON.
            super(msg); this.code = code; this.body = body;
        }
        /** True si le refus vise ce fichier précis (HTTP 413, 415 ou 422). */
        public boolean permanentForFile() {
            // Every other code, including 401, 429 and 5xx, returns false.
            return code == 413 || code == 415 || code == 422;
        }
    }

    /**
     * Receives the absolute byte position in the upload (offset plus bytes sent so far), not a
     * delta.
     */
    public interface Progress { void onBytes(long uploaded); }
    /**
     * Polled by chunk before each buffer read.
     */
    public interface Cancel   { boolean cancelled(); }

    /**
     * basic holds the full Authorization header value, or null when no basic credentials are set.
     */
    private final String url, token, basic;

    /**
     * Built from Prefs, this constructor never sends basic authentication.
     */
    public Api(Prefs p) { this(p.apiUrl(), p.token(), null, null); }

    public Api(String url, String token, String basicUser, String basicPass) {
        this.url = url; this.token = token;
        // Example: user "u" and password "p" give "Basic " followed by the Base64 of "u:p" with no
        // line breaks; a null or empty user gives no header at all.
        this.basic = (basicUser != null && !basicUser.isEmpty())
                ? "Basic " + Base64.encodeToString((basicUser + ":" + basicPass).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP)
                : null;
    }

    private HttpURLConnection open(String method, String query, int readTimeout) throws IOException {
        // The query is appended verbatim after "?", so any values the caller puts in it must
        // already be encoded.
        HttpURLConnection c = (HttpURLConnection) new URL(url + "?" + query).openConnection();
        c.setRequestMethod(method);
        c.setConnectTimeout(20000);
        // The read timeout depends on the call: 30 s for get, 45 s for query, 120 s for chunk and
        // 300 s for POSTs.
        c.setReadTimeout(readTimeout);
        c.setUseCaches(false);
        c.setRequestProperty("Accept", "application/json");
        // Langue de l'appli : permet au serveur de renvoyer les messages d'API dans la bonne langue.
        c.setRequestProperty("Accept-Language", S.lang());
        c.setRequestProperty("User-Agent", "IxtedorAlbum-Android/1.19.0");
        // The token header is sent only when the token is non-empty.
        if (token != null && !token.isEmpty()) c.setRequestProperty("X-Ixtedor-Token", token);
        if (basic != null) c.setRequestProperty("Authorization", basic);
        return c;
    }

    private JSONObject read(HttpURLConnection c) throws IOException, ApiException {
        int code = c.getResponseCode();
        // Status codes of 400 and above read the error stream; when that stream is null, the body
        // stays empty.
        InputStream is = code >= 400 ? c.getErrorStream() : c.getInputStream();
        String body = "";
        if (is != null) {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] b = new byte[8192]; int n;
            while ((n = is.read(b)) > 0) bo.write(b, 0, n);
            is.close();
            // The body is decoded as UTF-8 only after it has been read in full.
            body = bo.toString("UTF-8");
        }
        int retryAfter = 5;
        // Missing header → "null" → NumberFormatException → 5. "120" → 60, "0" or a negative value
        // → 1, and an HTTP-date value also falls back to 5.
        try { retryAfter = Math.max(1, Math.min(60,
                Integer.parseInt(String.valueOf(c.getHeaderField("Retry-After")).trim()))); }
        catch (NumberFormatException ignored) { }
        // Disconnects only after both the body and the header have been read.
        c.disconnect();
        JSONObject j = null;
        // An empty or non-JSON body leaves j null.
        try { j = new JSONObject(body); } catch (Exception ignored) { }
        // Transmet la réponse à Trial, en indiquant si un jeton était présent.
        Trial.onResponse(code, j, token != null && !token.isEmpty());
        // A 401 without JSON gets a fixed message and keeps the default retryAfter of 5.
        if (code == 401 && j == null) throw new ApiException(401, S.t(R.string.s_acces_refuse_par_le_serveur), null);
        if (j == null) {
            ApiException e = new ApiException(code, S.t(R.string.s_reponse_inattendue_du_serveur_http) + code + ")", null);
            e.retryAfter = retryAfter;
            throw e;
        }
        // Échec si le code HTTP est une erreur ou si « success » est absent ou faux.
        if (code >= 400 || !j.optBoolean("success", false)) {
            // A 200 reply of {"success":false,"message":"x"} still throws, with code 200 and
            // message "x"; without "message", a generic text plus the code is used.
            ApiException e = new ApiException(code,
                    j.optString("message", S.t(R.string.s_erreur_http) + code), j);
            e.retryAfter = retryAfter;
            throw e;
        }
        S.warn(j);
        return j;
    }

    /** GET ?action=… (sans corps). */
    public JSONObject get(String action) throws IOException, ApiException {
        // A GET with a 30 s read timeout.
        return read(open("GET", "action=" + action, 30_000));
    }

    /** POST ?action=… avec corps JSON. */
    public JSONObject post(String action, JSONObject body) throws IOException, ApiException {
        HttpURLConnection c = open("POST", "action=" + action, 300_000);
        byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
        c.setDoOutput(true);
        // Fixed-length mode sends a Content-Length header and streams the payload without
        // buffering the whole request.
        c.setFixedLengthStreamingMode(payload.length);
        c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        OutputStream os = c.getOutputStream();
        os.write(payload); os.close();
        return read(c);
    }

    /** URL-encode une valeur pour un paramètre de requête. */
    public static String enc(String v) {
        // null becomes ""; any encoding failure also returns "".
        try { return URLEncoder.encode(v == null ? "" : v, "UTF-8"); } catch (Exception e) { return ""; }
    }

    /** GET ?action=…&paramètres bruts (déjà encodés par l'appelant). */
    public JSONObject query(String action, String rawParams) throws IOException, ApiException {
        // A null or empty rawParams sends only the action.
        return read(open("GET", "action=" + action + (rawParams == null || rawParams.isEmpty() ? "" : "&" + rawParams), 45_000));
    }

    /** POST d'octets bruts. */
    public JSONObject postBytes(String action, byte[] data, String contentType) throws IOException, ApiException {
        HttpURLConnection c = open("POST", "action=" + action, 300_000);
        c.setDoOutput(true);
        c.setFixedLengthStreamingMode(data.length);
        c.setRequestProperty("Content-Type", contentType);
        OutputStream os = c.getOutputStream();
        os.write(data); os.close();
        return read(c);
    }

    /* === Méthodes de haut niveau === */

    public JSONObject ping() throws IOException, ApiException {
        return get("ping");
    }

    public JSONObject pair(String code, String device) throws IOException, ApiException {
        JSONObject b = new JSONObject();
        try { b.put("code", code); b.put("device", device); } catch (Exception ignored) { }
        return post("pair", b);
    }

    /** Renvoie la liste des hashes déjà présents côté serveur. */
    public JSONArray check(List<String> hashes) throws IOException, ApiException {
        JSONObject b = new JSONObject();
        try { b.put("hashes", new JSONArray(hashes)); } catch (Exception ignored) { }
        JSONObject r = post("check", b);
        // Returns null when the server omits "existing".
        return r.optJSONArray("existing");
    }

    /** Envoie un bloc en streaming et renvoie l'octet suivant attendu par le serveur. */
    public long chunk(String uploadId, long offset, InputStream in, int length,
                      Progress progress, Cancel cancel) throws IOException, ApiException {
        // upload_id is URL-encoded, while offset is sent as a plain number.
        HttpURLConnection c = open("POST",
                "action=chunk&upload_id=" + URLEncoder.encode(uploadId, "UTF-8") + "&offset=" + offset, 120_000);
        c.setDoOutput(true);
        // Exactly length bytes must be written; the loop below guarantees that or throws.
        c.setFixedLengthStreamingMode(length);
        c.setRequestProperty("Content-Type", "application/octet-stream");
        OutputStream os = c.getOutputStream();
        byte[] buf = new byte[65536];
        long sent = 0; int remaining = length, n;
        while (remaining > 0) {
            // Checked before every read; disconnecting aborts the partly sent request.
            if (cancel != null && cancel.cancelled()) {
                c.disconnect();
                throw new IOException(S.t(R.string.s_envoi_interrompu));
            }
            // Example: for length 100000 the first read asks for at most 65536 bytes and the next
            // for at most 34464; short reads simply loop again.
            n = in.read(buf, 0, Math.min(buf.length, remaining));
            // Reaching end of stream before length bytes have been read means the source got
            // shorter.
            if (n < 0) { c.disconnect(); throw new IOException(S.t(R.string.s_fichier_raccourci_pendant_l_envoi)); }
            os.write(buf, 0, n); remaining -= n; sent += n;
            if (progress != null) progress.onBytes(offset + sent);
        }
        os.close();
        JSONObject r = read(c);
        // Uses the server's "received" offset, or assumes the whole chunk was accepted: offset
        // 1000000, length 100000 → 1100000.
        return r.optLong("received", offset + length);
    }
}
