/*
 * Turns the gallery server's JSON replies into plain model objects, and holds a little client
 * state shared across the process. The albums method fetches the whole album panel in one query,
 * builds years with their months, plus custom, shared and general albums, and stores the result in
 * lastAlbums. The paged media method fetches one page of list_media and turns each item into a
 * Media through the JSON overload of media. Relative URLs are made absolute by abs, and dates
 * become epoch milliseconds through parseDate, which both parsers share.
 */
package fr.ixtedor.album;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Modèles et lecture des réponses JSON de la galerie. */
final class Remote {

    // ─── Modèles ────────────────────────────────────────────────────────────

    /** Une ligne de la liste (HD/stream absents si le serveur les met à null). */
    static final class Media {
        /**
         * Server identifier, 0 when the JSON has no id, because optLong falls back to zero.
         */
        long id;
        String title, type, album, visibility, ext, owner, thumb, hd, stream, download, version;
        long createdMs, size;
        boolean mine, favorite;

        boolean video() { return "video".equals(type); }
        /** Clé de cache — le suffixe sépare les formats, la version invalide les anciennes entrées. */
        String cacheKey(String kind) { return id + "_" + version + "_" + kind; }
    }

    /** Un album (custom, mois partagé ou « Général »). */
    static final class Album {
        long id;
        String name, cover, visibility, owner;
        int count, month;
        boolean mine, shared, editable;
    }

    static final class Year {
        int year, count;
        String cover;
        final List<Album> months = new ArrayList<>();
    }

    /** Le volet des albums. */
    static final class Albums {
        final List<Year> years = new ArrayList<>();
        final List<Album> custom = new ArrayList<>();
        final List<Album> shared = new ArrayList<>();
        Album general;
        int total;
        final List<String> shareOptions = new ArrayList<>();

        /** Tous les noms d'album — dans l'ordre, dédupliqués, « Général » toujours en tête. */
        List<String> names() {
            Set<String> out = new LinkedHashSet<>();
            out.add(S.t(R.string.s_general));
            for (Album a : custom) out.add(a.name);
            for (Album a : shared) out.add(a.name);
            for (Year y : years) for (Album m : y.months) out.add(m.name);
            return new ArrayList<>(out);
        }
    }

    static final class Page {
        final List<Media> items = new ArrayList<>();
        boolean hasMore;
        int total;
    }

    // ── État du client (processus) ──
    static Albums lastAlbums;
    /**
     * Starts as an immutable empty list, so callers should assign a new list rather than add to
     * this one.
     */
    static List<Media> viewer = Collections.emptyList();   // la liste, pour défiler
    static int changes;          // compteur de modifications
    static Media editing;        // la photo en cours d'édition

    private Remote() {}

    /** Rend absolue une URL relative au dossier des médias. */
    static String abs(String url) {
        if (url == null || url.isEmpty()) return null;
        return url.startsWith("https://") ? url : "https://photos.example/medias/" + url;
    }

    /**
     * SimpleDateFormat is not thread-safe, so every parse goes through the lock on this one
     * instance. XXX accepts offsets such as +02:00 or Z.
     */
    private static final SimpleDateFormat ISO = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.ROOT);
    static long parseDate(String s) {
        // Missing dates, including the literal text null, become 0 and are not reported as errors;
        // any parse failure also gives 0.
        if (s == null || s.isEmpty() || "null".equals(s)) return 0;
        try { synchronized (ISO) { return ISO.parse(s).getTime(); } }
        catch (Exception e) { return 0; }
    }

    static Media media(JSONObject o) {
        Media m = new Media();
        m.id = o.optLong("id");
        m.title = o.optString("title", "");
        m.type = o.optString("type", "image");
        // An item with no album key is filed under the localized general album name, the same name
        // names() puts first.
        m.album = o.optString("album", S.t(R.string.s_general));
        m.createdMs = parseDate(o.optString("created_at", null));
        m.size = o.optLong("size");
        m.ext = o.optString("ext", "");
        m.visibility = o.optString("visibility", Prefs.SHARE_PRIVATE);
        m.mine = o.optBoolean("mine", false);
        m.owner = o.optString("owner", "");
        m.favorite = o.optBoolean("favorite", false);
        m.thumb = abs(o.optString("thumb_url", null));
        // Checking isNull first keeps an explicit JSON null out of abs, so the field stays null
        // and callers can tell the format is absent.
        m.hd = o.isNull("hd_url") ? null : abs(o.optString("hd_url", null));
        m.stream = o.isNull("stream_url") ? null : abs(o.optString("stream_url", null));
        m.download = abs(o.optString("download_url", null));
        // With no version, the cache key for id 42 and kind thumb is 42_0_thumb; a later version
        // such as 3 gives 42_3_thumb, so old entries are never matched.
        m.version = o.optString("version", "0");
        return m;
    }

    private static Album album(JSONObject o) {
        Album a = new Album();
        a.id = o.optLong("id", 0);
        a.name = o.optString("name", "");
        a.count = o.optInt("count", 0);
        a.cover = o.isNull("cover_url") ? null : abs(o.optString("cover_url", null));
        a.visibility = o.isNull("visibility") ? null : o.optString("visibility", null);
        a.mine = o.optBoolean("mine", false);
        a.shared = o.optBoolean("shared", false);
        a.editable = o.optBoolean("editable", false);
        a.owner = o.optString("owner", "");
        a.month = o.optInt("month", 0);
        return a;
    }

    /** list_albums — le volet en une requête. */
    static Albums albums(Api api) throws Exception {
        JSONObject d = api.query("list_albums", null);
        Albums out = new Albums();
        JSONArray years = d.optJSONArray("years");
        // A missing years array leaves the list empty, because optJSONArray returns null and the
        // null check ends the loop. The other arrays below follow the same pattern.
        for (int i = 0; years != null && i < years.length(); i++) {
            JSONObject y = years.getJSONObject(i);
            Year year = new Year();
            year.year = y.optInt("year");
            year.count = y.optInt("count");
            year.cover = y.isNull("cover_url") ? null : abs(y.optString("cover_url", null));
            JSONArray months = y.optJSONArray("months");
            for (int j = 0; months != null && j < months.length(); j++)
                year.months.add(album(months.getJSONObject(j)));
            out.years.add(year);
        }
        JSONArray custom = d.optJSONArray("custom");
        for (int i = 0; custom != null && i < custom.length(); i++) out.custom.add(album(custom.getJSONObject(i)));
        JSONArray shared = d.optJSONArray("shared");
        for (int i = 0; shared != null && i < shared.length(); i++) out.shared.add(album(shared.getJSONObject(i)));
        // general stays null when the reply has no general object.
        if (d.optJSONObject("general") != null) out.general = album(d.getJSONObject("general"));
        out.total = d.optInt("total");
        JSONArray opts = d.optJSONArray("share_options");
        for (int i = 0; opts != null && i < opts.length(); i++) out.shareOptions.add(opts.getString(i));
        if (out.shareOptions.isEmpty()) out.shareOptions.add(Prefs.SHARE_PRIVATE);  // robustesse — jamais vide
        // Replaces the process-wide snapshot on each successful call. An exception thrown earlier
        // leaves the previous snapshot in place.
        lastAlbums = out;
        return out;
    }

    /** list_media — une page, avec le filtre tel que le serveur l'attend. */
    static Page media(Api api, String filter, int page, int limit) throws Exception {
        // For page 2, limit 50 and a filter such as album=X, the query is page=2&limit=50&album=X.
        // The filter is appended as it is, without encoding.
        JSONObject d = api.query("list_media",
            "page=" + page + "&limit=" + limit + (filter == null || filter.isEmpty() ? "" : "&" + filter));
        Page out = new Page();
        JSONArray items = d.optJSONArray("items");
        for (int i = 0; items != null && i < items.length(); i++) out.items.add(media(items.getJSONObject(i)));
        out.hasMore = d.optBoolean("has_more", false);
        // When the server omits total, it falls back to the number of items on this page, not
        // across all pages.
        out.total = d.optInt("total", out.items.size());
        return out;
    }

    /** Le libellé d'une option de partage. */
    static String shareLabel(String opt) {
        // Any other option, including null or one the code does not recognise, shows the private
        // label.
        if (Prefs.SHARE_FOYER.equals(opt)) return S.t(R.string.s_partage_avec_tout_le_foyer);
        if (Prefs.SHARE_COUPLE.equals(opt)) return S.t(R.string.s_mon_conjoint_et_moi);
        return S.t(R.string.s_prive_moi_uniquement);
    }
}
