package fr.ixtedor.album;

import android.content.Context;
import org.json.JSONObject;

/** Version annoncée par le serveur. */
final class Updates {
    static void store(Context c, JSONObject app) {}
}
