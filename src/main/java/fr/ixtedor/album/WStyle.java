/*
 * Turns a widget's stored theme and transparency into a palette of text colours and background
 * drawable ids, and keeps every per-widget setting in one SharedPreferences file under keys of the
 * form "w" + widget id + "_" + setting. Callers usually build an instance with of(), which reads
 * the stored theme and transparency, then paint a RemoteViews with frame, texts, muteds, accents,
 * buttons and chips. Static helpers read the widget's live size from AppWidgetManager options to
 * pick a density tier, and estimate a text size that fits a box.
 */
package fr.ixtedor.album;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

/** Widget style and size.
 *
 * Two widget settings live here, per widget: the THEME (Automatic / Light /
 * Dark / Anthracite), which controls the colours AND which shaped background is
 * used, and a TRANSPARENCY from 0 (solid) to 100 (fully see-through), which picks
 * one of ten background variants. */
final class WStyle {

    /* Theme choice, persisted per widget. */
    static final int AUTO = 0;
    static final int LIGHT = 1;
    static final int DARK = 2;
    static final int ANTHRACITE = 3;
    /* Layout density (chosen automatically from the size the user drew). */
    static final int MICRO = 0, COMPACT = 1, NORMAL = 2, RICH = 3;

    /* Resolved palette. */
    final boolean dark;
    final int theme;
    final int text, muted, accent, onAccent, ok, warn, orange;
    /* Drawable ids of the backgrounds for the resolved theme (0 when missing). */
    final int bgRes;
    final int btnRes;
    final int chipRes;

    WStyle(Context c, int storedTheme, int transparency) {
        theme = storedTheme;
        boolean systemDark = (c.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        // AUTO is resolved against the system night mode only at construction, so a running style
        // does not follow later mode changes. Any stored value other than LIGHT or DARK takes the
        // anthracite branch and the "anth" suffix, and everything except LIGHT counts as dark.
        int t = storedTheme == AUTO ? (systemDark ? DARK : LIGHT) : storedTheme;
        dark = t != LIGHT;
        String suffix = t == LIGHT ? "light" : t == DARK ? "dark" : "anth";
        if (t == LIGHT) {
            text = 0xFF202124; muted = 0xFF5F6368;
            accent = 0xFF15803D; onAccent = 0xFFFFFFFF;
            ok = 0xFF188038; warn = 0xFFC5221F; orange = 0xFFE8710A;
        } else if (t == DARK) {
            text = 0xFFE8EAED; muted = 0xFF9AA0A6;
            accent = 0xFF86EFAC; onAccent = 0xFF0B2913;
            ok = 0xFF81C995; warn = 0xFFF28B82; orange = 0xFFFDBA74;
        } else { // anthracite
            text = 0xFFF4F4F5; muted = 0xFFA1A1AA;
            accent = 0xFFD4D4D8; onAccent = 0xFFF4F4F5;
            ok = 0xFF81C995; warn = 0xFFF28B82; orange = 0xFFFDBA74;
        }
        // Transparency percent bucketed into the ten background variants (0..9).
        int alpha10 = Math.max(0, Math.min(9, Math.round(transparency / 10f)));
        // getIdentifier returns 0 when no drawable has that name, and frame, buttons and chips
        // then leave the existing background untouched.
        bgRes = c.getResources().getIdentifier(
                "pbw_bg_" + suffix + "_" + alpha10, "drawable", c.getPackageName());
        btnRes = c.getResources().getIdentifier(
                "pbw_btn_" + suffix, "drawable", c.getPackageName());
        chipRes = c.getResources().getIdentifier(
                "pbw_chip_" + suffix, "drawable", c.getPackageName());
    }

    /* ===== Per-widget settings ===== */

    private static SharedPreferences sp(Context c) {
        // Going through the application context means every caller reads and writes the same file,
        // whatever context it holds.
        return c.getApplicationContext().getSharedPreferences("ixtedor_album_wstyle", Context.MODE_PRIVATE);
    }

    static int theme(Context c, int widgetId) { return sp(c).getInt("w" + widgetId + "_theme", AUTO); }

    /** Transparency in percent: 0 = solid (default), 100 = fully see-through. */
    static int transparency(Context c, int widgetId) {
        return sp(c).getInt("w" + widgetId + "_transp", 0);
    }

    /**
     * A null element leaves any element saved earlier in place, so once hasElement is true it
     * stays true until forget removes the key.
     */
    static void save(Context c, int widgetId, int click, int theme, int transparency, Long element) {
        SharedPreferences.Editor e = sp(c).edit()
                .putInt("w" + widgetId + "_click", click)
                .putInt("w" + widgetId + "_theme", theme)
                .putInt("w" + widgetId + "_transp", transparency);
        if (element != null) e.putLong("w" + widgetId + "_elem", element);
        e.apply();
    }

    /**
     * All keys for all given ids are removed in one batched edit, so a list of deleted widgets is
     * cleaned up with a single apply.
     */
    static void forget(Context c, int... ids) {
        SharedPreferences.Editor e = sp(c).edit();
        for (int id : ids) {
            e.remove("w" + id + "_theme").remove("w" + id + "_transp")
                    .remove("w" + id + "_click").remove("w" + id + "_elem");
        }
        e.apply();
    }

    /** Chosen click action (configure screen), defaulting to 0. */
    static int click(Context c, int widgetId) { return sp(c).getInt("w" + widgetId + "_click", 0); }

    /** Id of the element shown by the widget, or {@code defaultValue} if none is saved. */
    static long element(Context c, int widgetId, long defaultValue) {
        return sp(c).getLong("w" + widgetId + "_elem", defaultValue);
    }

    /**
     * This tells "never saved" apart from a saved value that happens to equal the caller's
     * default.
     */
    static boolean hasElement(Context c, int widgetId) {
        return sp(c).contains("w" + widgetId + "_elem");
    }

    /**
     * Preferences are read on every call, so a style built after save() reflects the new choice.
     * Nothing is cached.
     */
    static WStyle of(Context c, int widgetId) {
        return new WStyle(c, theme(c, widgetId), transparency(c, widgetId));
    }

    /* ===== Helpers ===== */

    int levelColor(String level) {
        // Any level other than "red" or "orange", null included, gets the ok colour.
        return "red".equals(level) ? warn : "orange".equals(level) ? orange : ok;
    }

    /** Applies just the background of the frame. */
    void frame(RemoteViews rv) {
        if (bgRes != 0) rv.setInt(R.id.pbw_frame, "setBackgroundResource", bgRes);
    }

    void texts(RemoteViews rv, int... ids) {
        for (int id : ids) rv.setTextColor(id, text);
    }

    void muteds(RemoteViews rv, int... ids) {
        for (int id : ids) rv.setTextColor(id, muted);
    }

    void accents(RemoteViews rv, int... ids) {
        for (int id : ids) rv.setTextColor(id, accent);
    }

    void buttons(RemoteViews rv, int... ids) {
        for (int id : ids) {
            if (btnRes != 0) rv.setInt(id, "setBackgroundResource", btnRes);
            // The text colour is applied even when no button drawable was found.
            rv.setTextColor(id, onAccent);
        }
    }

    void chips(RemoteViews rv, int... ids) {
        for (int id : ids) {
            if (chipRes != 0) rv.setInt(id, "setBackgroundResource", chipRes);
        }
    }

    static void sizeSp(RemoteViews rv, int id, float sp) {
        rv.setTextViewTextSize(id, TypedValue.COMPLEX_UNIT_SP, sp);
    }

    static void sizeDp(RemoteViews rv, int id, float dp) {
        rv.setTextViewTextSize(id, TypedValue.COMPLEX_UNIT_DIP, dp);
    }

    static void show(RemoteViews rv, int id, boolean shown) {
        rv.setViewVisibility(id, shown ? View.VISIBLE : View.GONE);
    }

    /* ===== Auto-fit ===== */

    /** Text size that fits {@code text} into the box, between 8 and {@code maxSp}. */
    static float fit(String text, float boxWDp, float boxHDp, float maxSp) {
        int n = Math.max(3, text == null ? 3 : text.length());
        // A character is assumed to be about 0.62 of the text size wide, and text shorter than 3
        // characters is treated as 3 long. Example: "Hello" in a 100×40 box with maxSp 20 gives
        // 98/3.1 ≈ 31.6 against 40×0.62 = 24.8, so 24.8 is capped to 20. The result never drops
        // below 8.
        return Math.max(8f, Math.min(maxSp, Math.min((boxWDp - 2) / (n * 0.62f), boxHDp * 0.62f)));
    }

    /* ===== Size adaptation =====
     * Widgets can be resized to any span: each screen reads its live size and
     * chooses how much it shows.
     * Bounds are dp (what {@link AppWidgetManager#getAppWidgetOptions} reports). */

    /** Raw {width, height} in dp, read from the options with fallbacks. */
    static int[] sizeDp(Context c, int widgetId) {
        AppWidgetManager mgr = AppWidgetManager.getInstance(c);
        Bundle o = mgr == null ? null : mgr.getAppWidgetOptions(widgetId);
        // Without a manager or options, a 180×110 size is assumed.
        if (o == null) return new int[] { 180, 110 };
        boolean landscape = c.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
        // In landscape the maximum width and minimum height are used, and in portrait the minimum
        // width and maximum height. Missing or non-positive values fall back to 180 and 110.
        int w = o.getInt(landscape ? AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH : AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 180);
        int h = o.getInt(landscape ? AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT : AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 110);
        return new int[] { w > 0 ? w : 180, h > 0 ? h : 110 };
    }

    /** Density tier the widget's size allows. */
    static int density(Context c, int widgetId) {
        int[] d = sizeDp(c, widgetId);
        // Width alone only matters for MICRO and for the NORMAL/RICH split. For example, 250×140
        // is NORMAL because its width is under 300, 320×140 is NORMAL because its height is under
        // 150, and 320×160 is RICH.
        if (d[1] < 70 || d[0] < 120) return MICRO;  // mini: essentials only
        if (d[1] < 125) return COMPACT;              // small
        if (d[1] < 200 && (d[0] < 300 || d[1] < 150)) return NORMAL;
        return RICH;                                 // large rectangle: room for more
    }
}
