/*
 * Runs one backup pass that sends the device's photos to the server. run() lets only one pass run
 * at a time and holds a wake lock. runInner() then checks the token, photo access and network,
 * pings the server for its limits and share options, and builds the pending list by comparing the
 * media inventory with SyncDb rows. Pending items are handled in windows of CHECK_BATCH: each is
 * hashed or reuses its cached hash, the window's hashes go to /check, and only missing files go
 * through uploadOne(), which runs init, a chunked upload with resume, then finish. Progress lives
 * in the shared SyncState and is published after each change.
 */
package fr.ixtedor.album;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.PowerManager;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Le moteur de synchronisation : inventaire des photos, verification des
 * doublons via /check, envoi en chunks avec reprise, pause entre deux fichiers.
 */
public final class SyncEngine {

    /**
     * BUSY means another pass already holds RUNNING; RETRY is also returned, with no new message,
     * when the Control reports cancellation.
     */
    public enum Result { DONE, RETRY, BUSY, NOT_CONFIGURED, WAIT_WIFI, AUTH_ERROR, QUOTA }

    /** Fenetre de verification en double par /check. */
    private static final int CHECK_BATCH = 40;
    /** Pause entre deux fichiers envoyes. */
    private static final long PACE_MS = 300L;

    /**
     * Polled before each hash, before each upload, before each chunk and during 429 waits; true
     * ends the pass with RETRY.
     */
    public interface Control { boolean cancelled(); }

    private final Context ctx;
    private final Prefs prefs;
    private final SyncDb db;
    private final Control ctl;
    /**
     * The same instance that run() resets, so readers see the totals of the current pass.
     */
    private final SyncState st = SyncState.I;

    /**
     * Built only after the token and network checks in runInner(); every method that uses it runs
     * after that point.
     */
    private Api api;
    /** Taille max d'UN fichier, relevee depuis /ping. */
    private long maxSize = 2L * 1024 * 1024 * 1000;

    /**
     * Process-wide, so only one pass runs whatever Context or Control the caller passes.
     */
    private static final AtomicBoolean RUNNING = new AtomicBoolean(false);

    private SyncEngine(Context ctx, Control ctl) {
        this.ctx = ctx.getApplicationContext();
        this.prefs = new Prefs(ctx);
        this.db = SyncDb.get(ctx);
        // A null Control becomes one that never cancels, so ctl is called without null checks.
        this.ctl = (ctl != null) ? ctl : () -> false;
    }

    public static boolean isRunning() {
        return RUNNING.get();
    }

    /** Nombre de photos en attente d'envoi. */
    public static int pendingCount(Context ctx) {
        Prefs p = new Prefs(ctx);
        // Without a token or photo access nothing can be sent, so the count is zero rather than
        // the whole library.
        if (!p.hasToken() || !MediaRepo.canRead(ctx)) return 0;
        Map<Long, SyncDb.Row> rows = SyncDb.get(ctx).all();
        Set<String> folders = p.folders();
        int n = 0;
        for (MediaRepo.Item it : MediaRepo.load(ctx)) {
            if (!MediaRepo.inScope(it, folders, p.newOnly(), p.sinceMs())) continue;
            SyncDb.Row r = rows.get(it.key());
            // Same skip rule as runInner(): an item is skipped when its row matches its current
            // signature and is either saved() or status 3, the status ignore() writes. A changed
            // signature makes it pending again, and the two loops must stay identical.
            if (r != null && it.signature().equals(r.sig)
                    && (r.saved() || r.status == SyncDb.IGNORED)) continue;
            n++;
        }
        return n;
    }

    /** Point d'entree d'une passe de synchronisation. */
    public static Result run(Context ctx, Control ctl) {
        // Check and claim happen in one atomic step, so of two simultaneous callers one gets BUSY
        // before touching the wake lock or SyncState.
        if (!RUNNING.compareAndSet(false, true)) return Result.BUSY;
        PowerManager.WakeLock wl = ((PowerManager) ctx
                .getSystemService(Context.POWER_SERVICE))
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ixtedor:sync");
        // Not reference counted, so the single release() in finally drops it.
        wl.setReferenceCounted(false);
        // The timeout bounds the hold even if release() is never reached.
        wl.acquire(60L * 60 * 1000); // filet de securite : 1 h max

        // Reset before the pass so counters and flags from the previous pass do not show.
        SyncState s = SyncState.I;
        s.running = true;
        s.total = 0;
        s.done = 0;
        s.currentPct = 0;
        s.currentName = "";
        s.problem = false;
        s.message = S.t(R.string.s_preparation_de_la_sauvegarde);
        s.publish(true);

        try {
            return new SyncEngine(ctx, ctl).runInner();
        } catch (Exception e) {
            s.message = S.t(R.string.s_erreur) + e.getMessage();
            s.problem = true;
            return Result.RETRY;
        } finally {
            // Runs on every exit path. RUNNING is cleared only after the final publish, so a pass
            // that starts next resets SyncState after this one has stopped writing to it.
            s.running = false;
            s.currentName = "";
            s.publish(true);
            RUNNING.set(false);
            wl.release();
        }
    }

    /** Reseau present, et cellulaire autorise selon le reglage. */
    public static boolean networkOk(Context ctx, boolean wifiOnly) {
        ConnectivityManager cm =
                (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network n = cm.getActiveNetwork();
        if (n == null) return false;
        NetworkCapabilities c = cm.getNetworkCapabilities(n);
        if (c == null || !c.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) return false;
        // With cellular allowed, any network with internet capability is enough; otherwise only
        // Wi-Fi or Ethernet transport passes.
        if (!wifiOnly) return true;
        return c.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                || c.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET);
    }

    // ---- coeur ------------------------------------------------------------

    private Result runInner() throws Exception {
        // Checks run before Api is built, and each one returns with a message the user can act on.
        if (!prefs.hasToken()) {
            msg(S.t(R.string.s_connectez_l_application_a_ixtedor), true);
            return Result.NOT_CONFIGURED;
        }
        if (!MediaRepo.canRead(ctx)) {
            msg(S.t(R.string.s_autorisez_l_acces_aux_photos_2), true);
            return Result.NOT_CONFIGURED;
        }
        if (!networkOk(ctx, prefs.wifiOnly())) {
            msg(S.t(prefs.wifiOnly() ? R.string.s_en_attente_d_une_connexion : R.string.s_en_attente_d_une_connexion_2), false);
            return Result.WAIT_WIFI;
        }

        api = new Api(prefs);
        try {
            // The ping is the first network call. It sets the per-file limit (keeping the current
            // value when the server omits it), the account name, the allowed share options and the
            // update info.
            JSONObject info = api.ping();
            maxSize = info.optLong("max_file_size", maxSize);
            // preferences de partage propres a CE serveur
            prefs.setAccountName(info.optString("user", ""));
            prefs.setShareOptions(SettingsActivity.parseShareOptions(info));
            Updates.store(ctx, info.optJSONObject("app"));
            // A saved share choice that this server does not offer falls back to "private" before
            // any init sends it as visibility.
            if (!prefs.shareOptions().contains(prefs.share())) {
                prefs.setShare(Prefs.SHARE_PRIVATE);
            }
        } catch (Api.ApiException e) {
            msg(e.getMessage(), true);
            // 401 means the token was rejected, so the caller gets AUTH_ERROR rather than a retry.
            return (e.code == 401) ? Result.AUTH_ERROR : Result.RETRY;
        } catch (IOException e) {
            msg(S.t(R.string.s_serveur_injoignable_nouvel_essai_aut), true);
            return Result.RETRY;
        }

        // ---- inventaire + filtrage ----
        List<MediaRepo.Item> items = MediaRepo.load(ctx);
        Map<Long, SyncDb.Row> rows = db.all();
        Set<String> folders = prefs.folders();
        List<MediaRepo.Item> pending = new ArrayList<>();
        for (MediaRepo.Item it : items) {
            if (!MediaRepo.inScope(it, folders, prefs.newOnly(), prefs.sinceMs())) continue;
            SyncDb.Row r = rows.get(it.key());
            if (r != null && it.signature().equals(r.sig)
                    && (r.saved() || r.status == SyncDb.IGNORED)) continue;
            pending.add(it);
        }
        // Items are processed from the end of the list that MediaRepo.load returns.
        Collections.reverse(pending);

        // total counts every pending item, including those later found on the server or ignored,
        // because each of those also calls step().
        st.total = pending.size();
        st.done = 0;
        // An empty list still counts as a successful pass and updates the last-sync time.
        if (pending.isEmpty()) {
            finishOk();
            return Result.DONE;
        }

        // ---- boucle par fenetre de /check ----
        for (int start = 0; start < pending.size(); start += CHECK_BATCH) {
            List<MediaRepo.Item> batch =
                    pending.subList(start, Math.min(pending.size(), start + CHECK_BATCH));

            // 1. SHA-256 (cache par signature)
            List<MediaRepo.Item> withHash = new ArrayList<>();
            List<String> hashes = new ArrayList<>();
            for (MediaRepo.Item it : batch) {
                if (ctl.cancelled()) return Result.RETRY;
                SyncDb.Row r = rows.get(it.key());
                // The stored hash is reused only while the row's signature matches. Otherwise the
                // whole file is read and the new hash is stored with status 0 before anything is
                // sent.
                String sha = (r != null && it.signature().equals(r.sig) && r.sha != null) ? r.sha : null;
                if (sha == null) {
                    st.currentName = it.name;
                    st.currentPct = 0;
                    msg(S.t(R.string.s_analyse_de) + it.name, false);
                    try {
                        sha = sha256(it);
                    } catch (IOException eio) {
                        // An unreadable file is marked ignored and counted done, and the window
                        // goes on without it.
                        ignore(it, null, S.t(R.string.s_illisible_sur_le_telephone));
                        continue;
                    }
                    db.set(it, sha, SyncDb.PENDING, null);
                }
                // Uses bytes, which sha256() sets to the length actually read, when it is
                // non-negative, and the reported size otherwise.
                long sz = (it.bytes >= 0) ? it.bytes : it.size;
                // A file over maxSize is stored as ignored, so later passes skip it until its
                // signature changes.
                if (sz > maxSize) {
                    ignore(it, sha, S.t(R.string.s_trop_volumineux_2_go_maximum));
                    continue;
                }
                // withHash and hashes stay index-aligned, and step 3 reads both with the same
                // index.
                withHash.add(it);
                hashes.add(sha);
            }

            // 2. verification en double sur la fenetre
            Set<String> present = new HashSet<>();
            try {
                JSONArray arr = api.check(hashes);
                // A null answer counts as nothing present, so every file in the window goes to
                // upload.
                if (arr != null) {
                    for (int i = 0; i < arr.length(); i++) present.add(arr.getString(i));
                }
            } catch (Api.ApiException e) {
                msg(e.getMessage(), true);
                return (e.code == 401) ? Result.AUTH_ERROR : Result.RETRY;
            } catch (IOException eio) {
                msg(S.t(R.string.s_connexion_interrompue_reprise_automa), true);
                return Result.RETRY;
            }

            // 3. envoi (les deja-presentes sautees d'un coup)
            for (int i = 0; i < withHash.size(); i++) {
                MediaRepo.Item it = withHash.get(i);
                String sha = hashes.get(i);
                // Files the server already has get status 2 and a log line, with no upload and no
                // pause.
                if (present.contains(sha)) {
                    db.set(it, sha, SyncDb.PRESENT, null);
                    db.log(it.name, it.size, S.t(R.string.s_deja_sur_ixtedor), "");
                    step();
                    continue;
                }
                if (ctl.cancelled()) return Result.RETRY;
                // The network is checked again before each upload, so losing Wi-Fi in the middle
                // of a window stops the pass with WAIT_WIFI instead of sending over cellular.
                if (!networkOk(ctx, prefs.wifiOnly())) {
                    msg(S.t(prefs.wifiOnly() ? R.string.s_wi_fi_perdu_la_sauvegarde : R.string.s_connexion_perdue_reprise_automatique), true);
                    return Result.WAIT_WIFI;
                }
                Result r = uploadOne(it, sha);
                // A non-null result ends the whole pass. Items already handled keep their rows, so
                // the next pass starts from the remaining ones.
                if (r != null) return r; // erreur fatale -> on arrete la passe
                step();
                // Only real uploads are spaced out; skipped duplicates go on at once.
                pace();
            }
        }

        finishOk();
        return Result.DONE;
    }

    /** Pause controlee entre deux fichiers (debit d'upload). */
    private void pace() {
        try {
            Thread.sleep(PACE_MS);
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
        }
    }

    /** Attente respectueuse d'un 429 (le serveur est charge) ; false si annule/abandonne. */
    private boolean pause429(Api.ApiException e, int[] tries) {
        // The counter is shared by every 429 wait for one file, so after 40 waits the caller ends
        // with RETRY.
        if (++tries[0] > 40) return false;
        msg(S.t(R.string.s_serveur_tres_sollicite_reprise_autom) + e.retryAfter + S.t(R.string.s_s), false);
        // retryAfter is in seconds: 30 gives a deadline 30000 ms ahead, polled every 250 ms so
        // cancellation is noticed quickly.
        long until = System.currentTimeMillis() + e.retryAfter * 1000L;
        while (System.currentTimeMillis() < until) {
            if (ctl.cancelled()) return false;
            try { Thread.sleep(250); } catch (InterruptedException ie) {
                Thread.currentThread().interrupt(); return false;
            }
        }
        // Clears the waiting message once the delay has passed.
        msg("", false);
        return true;
    }

    /** Fin reussie de tournee : memorise l'horodatage. */
    private void finishOk() {
        // Only a successful pass sets the last-sync time; every other exit leaves it unchanged.
        prefs.setLastSyncMs(System.currentTimeMillis());
        st.currentPct = 0;
        msg("", false);
    }

    private void step() {
        st.done++;
        st.currentPct = 0;
        // version changes only when a file is counted done, never on the percentage updates from
        // hashing or chunks.
        st.version++;
        st.publish(true);
    }

    private void msg(String m, boolean problem) {
        st.message = m;
        st.problem = problem;
        st.publish(true);
    }

    private void ignore(MediaRepo.Item it, String sha, String raison) {
        // Status 3 with a reason makes both pendingCount() and runInner() skip the item until its
        // signature changes.
        db.set(it, sha, SyncDb.IGNORED, raison);
        db.log(it.name, it.size, S.t(R.string.s_ignore) + raison, "");
        step();
    }

    /**
     * Televerse UN fichier en chunks (reprise serveur). Retourne un {@link Result}
     * si l'erreur stoppe la passe, {@code null} si OK ou si l'element a ete
     * classe (ignore/garde) sans erreur fatale.
     */
    private Result uploadOne(MediaRepo.Item it, String sha) {
        st.currentName = it.name;
        st.currentPct = 0;
        msg("", false);

        // An array so that pause429 can raise the count this method keeps.
        int[] tries429 = {0}; // compteur d'attentes 429 pour ce fichier

        // Jusqu'a 3 tentatives depuis /init ; une attente 429 au finish ne compte pas.
        for (int attempt = 0; attempt < 3; attempt++) {
            try {
                long size = (it.bytes >= 0) ? it.bytes : it.size;
                JSONObject init = new JSONObject();
                init.put("sha256", sha);
                init.put("size", size);
                init.put("filename", it.name);
                init.put("mime", it.mime != null ? it.mime : "");
                init.put("taken_at", it.takenMs);
                init.put("classify", prefs.classify() ? 1 : 0);
                init.put("visibility", prefs.share());

                JSONObject res = api.post("init", init);
                // When the server already holds the content, it is recorded like a /check hit and
                // no bytes are sent.
                if ("duplicate".equals(res.optString("status"))) {
                    db.set(it, sha, SyncDb.PRESENT, null);
                    db.log(it.name, size, S.t(R.string.s_deja_sur_ixtedor), "");
                    return null;
                }
                String uploadId = res.getString("upload_id");
                // received resumes an earlier partial upload. Example: 16 MiB received of a 20 MiB
                // file with 8 MiB chunks leaves one chunk of 4 MiB.
                long offset = res.optLong("received", 0);
                int chunk = res.optInt("chunk_size", 8 * 1024 * 1024);

                while (offset < size) {
                    if (ctl.cancelled()) return Result.RETRY;
                    int len = (int) Math.min(chunk, size - offset);
                    // The stream is reopened for each chunk and skipped to offset, so every chunk
                    // reads its bytes straight from the file.
                    try (InputStream in = MediaRepo.open(ctx, it)) {
                        skipFully(in, offset);
                        // chunk returns the new offset, which drives the loop. The progress value
                        // is scaled against size, with Math.max guarding a zero size.
                        offset = api.chunk(uploadId, offset, in, len, uploaded -> {
                            st.currentPct = (int) (uploaded * 100 / Math.max(1, size));
                            st.publish(false);
                        }, ctl::cancelled);
                    } catch (Api.ApiException ec) {
                        // A 409 that carries received moves offset to the server's position, so
                        // the next chunk starts where the server stands.
                        if (ec.code == 409 && ec.body != null && ec.body.has("received")) {
                            offset = ec.body.optLong("received", 0); // conflit de reprise : reprise serveur
                        } else if (ec.code == 429) {
                            // After a 429 wait offset is unchanged, so the same chunk is sent
                            // again.
                            if (!pause429(ec, tries429)) return Result.RETRY;
                        } else {
                            // Any other chunk error goes to the outer catch and is handled there
                            // by status code.
                            throw ec;
                        }
                    }
                }

                // finish
                try {
                    JSONObject fin = new JSONObject();
                    fin.put("upload_id", uploadId);
                    JSONObject out = api.post("finish", fin);
                    // finish may also report a duplicate; it is recorded as status 2, just like at
                    // init.
                    if ("duplicate".equals(out.optString("status"))) {
                        db.set(it, sha, SyncDb.PRESENT, null);
                        db.log(it.name, size, S.t(R.string.s_deja_sur_ixtedor), "");
                        return null;
                    }
                    // Status 1 after a successful finish. The log line joins the server's album
                    // name with a label for the visibility it returned, which defaults to private.
                    db.set(it, sha, SyncDb.UPLOADED, null);
                    String visLabel;
                    String vis = out.optString("visibility", Prefs.SHARE_PRIVATE);
                    if (Prefs.SHARE_FOYER.equals(vis)) visLabel = S.t(R.string.s_foyer);
                    else if (Prefs.SHARE_COUPLE.equals(vis)) visLabel = S.t(R.string.s_conjoint);
                    else visLabel = S.t(R.string.s_prive);
                    db.log(it.name, size, S.t(R.string.s_envoye), out.optString("album", "") + visLabel);
                    return null;
                } catch (Api.ApiException ef) {
                    if (ef.code == 429) {
                        // assemblage/reponse trop sollicite : on recommence sans consommer de tentative
                        if (!pause429(ef, tries429)) return Result.RETRY;
                        attempt--;
                        continue;
                    }
                    // A conflict at finish starts the file over from /init with the current SHA.
                    if (ef.code == 409) {
                        continue; // recommence depuis /init
                    }
                    // On a 422 that mentions SHA-256 the file is hashed again. A changed hash
                    // replaces the stored one, and the next attempt runs init with it.
                    if (ef.code == 422 && ef.getMessage().contains("SHA-256")) {
                        String sha2 = sha256(it);
                        if (!sha2.equals(sha)) {
                            db.set(it, sha2, SyncDb.PENDING, null);
                            sha = sha2;
                        }
                        continue; // reessaie avec le SHA recalcule
                    }
                    throw ef;
                }
            } catch (Api.ApiException e) {
                // 401 and 507 stop the pass. A 404 retries the same file with a new init and uses
                // up one attempt.
                if (e.code == 401) { msg(e.getMessage(), true); return Result.AUTH_ERROR; }
                if (e.code == 507) { msg(e.getMessage(), true); return Result.QUOTA; }
                if (e.code == 404) continue; // session disparue : reessayer le meme fichier
                // ignore() has already called step(), and the caller calls step() again after a
                // null result, so done is lowered here to count the file once.
                if (e.permanentForFile()) {
                    ignore(it, sha, e.getMessage());
                    st.done--; // ignore() a incremente
                    return null;
                }
                msg(e.getMessage() + S.t(R.string.s_nouvel_essai_automatique), true);
                return Result.RETRY;
            } catch (IOException eio) {
                // After a network cut the row stays at status 0 with a reason, so the file is
                // pending in the next pass.
                db.set(it, sha, SyncDb.PENDING, S.t(R.string.s_coupure_reseau));
                msg(S.t(R.string.s_connexion_interrompue_pendant_l_envo), true);
                return Result.RETRY;
            } catch (Exception e) {
                msg(S.t(R.string.s_erreur) + e.getMessage(), true);
                return Result.RETRY;
            }
        }
        // tentatives epuisees sur ce fichier : on reessaie plus tard, sans le marquer perdu
        msg(S.t(R.string.s_envoi_de) + it.name + S.t(R.string.s_impossible_pour_le_moment_nouvel), true);
        return Result.RETRY;
    }

    private static void skipFully(InputStream in, long n) throws IOException {
        long left = n;
        byte[] scratch = null;
        while (left > 0) {
            // skip may return 0 before the end of the stream. A read into a 64 KiB buffer then
            // moves on, or throws at end of stream when the file is shorter than offset.
            long s = in.skip(left);
            if (s <= 0) {
                if (scratch == null) scratch = new byte[64 * 1024];
                int r = in.read(scratch, 0, (int) Math.min(scratch.length, left));
                if (r < 0) throw new IOException(S.t(R.string.s_fichier_plus_court_que_prevu));
                s = r;
            }
            left -= s;
        }
    }

    /** SHA-256 en streaming 128 Ko : memoire constante. */
    private String sha256(MediaRepo.Item it) throws IOException {
        try (InputStream in = MediaRepo.open(ctx, it)) {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] buf = new byte[128 * 1024];
            long done = 0;
            int r;
            while ((r = in.read(buf)) > 0) {
                md.update(buf, 0, r);
                done += r;
                if (it.size > 0) {
                    // Capped at 99 so hashing never shows as complete. A size of 0 or less skips
                    // the percentage.
                    st.currentPct = (int) Math.min(99, done * 100 / it.size);
                    st.publish(false);
                }
            }
            // The length actually read becomes the upload size, so size and hash describe the same
            // bytes.
            it.bytes = done; // taille reellement hashee
            byte[] h = md.digest();
            StringBuilder sb = new StringBuilder(64);
            // Two lowercase hex digits per byte, 64 characters in all, the form sent to /check and
            // init.
            for (byte b : h) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // A missing algorithm is raised as IOException, so callers handle it like an
            // unreadable file.
            throw new IOException(e);
        }
    }
}
