/*
 * Keeps per-file sync state and a short processing journal in a local SQLite database, shared
 * through one process-wide instance. The files table is keyed by the media id from
 * MediaRepo.Item.key() and holds the item's signature, hash, status code and last error. set()
 * upserts one row, all() loads every row into a map for comparison, and count(), resetIgnored()
 * and clearStatuses() read or rewrite status codes in bulk. The history table is a journal written
 * by log() and read newest-first by history(); each write trims it so it stays bounded.
 */
package fr.ixtedor.album;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** État de sync local, clé = MediaStore _ID (plus la signature, détection de changement). */
public final class SyncDb extends SQLiteOpenHelper {

    /**
     * Status codes stored in files.status. PENDING matches both the column's DEFAULT 0 and the
     * literal 0 in clearStatuses(), so changing these values means changing those SQL statements
     * too.
     */
    public static final int PENDING = 0, UPLOADED = 1, PRESENT = 2, IGNORED = 3;

    /**
     * In-memory copy of one files row, without the name, size or updated columns; only all() fills
     * it.
     */
    public static final class Row {
        public String sig;
        public String sha;
        public int status;
        public String error;
        /**
         * A file counts as saved whether this device uploaded it or it was found already present;
         * PENDING and IGNORED both return false.
         */
        public boolean saved() {
            return status == UPLOADED || status == PRESENT;
        }
    }

    private static SyncDb instance;

    /**
     * Creates the singleton lazily under the class lock and keeps the application context, so the
     * instance never holds an activity or service. Later calls ignore ctx.
     */
    public static synchronized SyncDb get(Context ctx) {
        if (instance == null) {
            instance = new SyncDb(ctx.getApplicationContext());
        }
        return instance;
    }

    private SyncDb(Context ctx) {
        super(ctx, "sync.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // media_id is the primary key, which is what lets set() replace a row instead of adding a
        // second one for the same item.
        db.execSQL("CREATE TABLE files (media_id INTEGER PRIMARY KEY, sig TEXT, sha TEXT,"
                + " status INTEGER NOT NULL DEFAULT 0, name TEXT, size INTEGER,"
                + " error TEXT, updated INTEGER)");
        // AUTOINCREMENT ids only grow, so ordering by id gives insertion order, which both the
        // trim in log() and history() rely on.
        db.execSQL("CREATE TABLE history (id INTEGER PRIMARY KEY AUTOINCREMENT, ts INTEGER,"
                + " name TEXT, size INTEGER, result TEXT, album TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldV, int newV) { }

    /**
     * Reads the whole files table in one query and returns a fresh map keyed by media_id, empty
     * when the table has no rows. The column indexes below follow the SELECT order.
     */
    public Map<Long, Row> all() {
        Map<Long, Row> out = new HashMap<>();
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT media_id, sig, sha, status, error FROM files", null)) {
            while (c.moveToNext()) {
                Row r = new Row();
                r.sig = c.getString(1);
                r.sha = c.getString(2);
                r.status = c.getInt(3);
                r.error = c.getString(4);
                out.put(c.getLong(0), r);
            }
        }
        return out;
    }

    /**
     * Upsert: CONFLICT_REPLACE removes any row with the same media_id and inserts this one, so
     * every column is rewritten, and sha or error become null when null is passed. updated
     * receives the wall-clock time in milliseconds.
     */
    public void set(MediaRepo.Item it, String sha, int status, String error) {
        ContentValues cv = new ContentValues();
        cv.put("media_id", it.key());
        cv.put("sig", it.signature());
        cv.put("sha", sha);
        cv.put("status", status);
        cv.put("name", it.name);
        cv.put("size", it.size);
        cv.put("error", error);
        cv.put("updated", System.currentTimeMillis());
        getWritableDatabase().insertWithOnConflict("files", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public int count(int status) {
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT COUNT(*) FROM files WHERE status=?", new String[]{String.valueOf(status)})) {
            // COUNT(*) always yields one row; the 0 fallback only covers an empty cursor.
            return c.moveToFirst() ? c.getInt(0) : 0;
        }
    }

    /** Remet les ignorés en attente pour les réessayer. */
    public void resetIgnored() {
        // Only IGNORED rows go back to PENDING and lose their error text; UPLOADED and PRESENT
        // rows keep their status.
        ContentValues cv = new ContentValues();
        cv.put("status", PENDING);
        cv.putNull("error");
        getWritableDatabase().update("files", cv, "status=?",
                new String[]{String.valueOf(IGNORED)});
    }

    /** Remet tout en attente. */
    public void clearStatuses() {
        // Unlike resetIgnored(), every row becomes PENDING, saved ones included, while sig and sha
        // are kept.
        getWritableDatabase().execSQL("UPDATE files SET status=0, error=NULL");
    }

    // Journal visible : chaque fichier traité laisse une trace lisible.

    public static final class Hist {
        public long ts;
        public String name;
        public long size;
        public String result;
        public String album;
    }

    /**
     * Each call inserts one line and then trims. With ids 1 to 301 present, the subquery keeps 2
     * to 301 and deletes 1. The trim runs after the insert, so the new line is always among those
     * kept.
     */
    public void log(String name, long size, String result, String album) {
        ContentValues cv = new ContentValues();
        cv.put("ts", System.currentTimeMillis());
        cv.put("name", name);
        cv.put("size", size);
        cv.put("result", result);
        cv.put("album", album);
        SQLiteDatabase db = getWritableDatabase();
        db.insert("history", null, cv);
        // Garde les 300 dernières entrées pour que la base reste petite.
        db.execSQL("DELETE FROM history WHERE id NOT IN"
                + " (SELECT id FROM history ORDER BY id DESC LIMIT 300)");
    }

    /**
     * Returns rows newest first. limit is concatenated into the SQL text as an integer row count.
     */
    public List<Hist> history(int limit) {
        List<Hist> out = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT ts, name, size, result, album FROM history ORDER BY id DESC LIMIT " + limit, null)) {
            while (c.moveToNext()) {
                Hist h = new Hist();
                h.ts = c.getLong(0);
                h.name = c.getString(1);
                h.size = c.getLong(2);
                h.result = c.getString(3);
                h.album = c.getString(4);
                out.add(h);
            }
        }
        return out;
    }
}
