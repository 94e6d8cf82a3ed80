/*
 * Tracks whether the server has reported an expired trial and switches the widget and in-app
 * screens to an upgrade prompt. onResponse() inspects server replies: a 403 with the trial-expired
 * code stores the flag and upgrade address in private preferences, and a later successful
 * authenticated reply clears them. Either change broadcasts widget updates and refreshes the
 * banner on the main thread. push() and view() choose the widget layout from the stored flag,
 * while wrap() builds a banner above an activity's content and keeps a weak reference to it for
 * refreshBanner(). init() must run first, because onResponse() and refreshBanner() do nothing
 * without the stored context.
 */
package fr.ixtedor.album;

import android.app.Activity;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

/** Essai expiré : le widget et l'app affichent un renvoi vers la page d'abonnement. */
final class Trial {

    static final String DEFAULT_URL = "https://vault.example/subscriptions.php";
    /**
     * Set by init() and used where no context is passed in.
     */
    private static Context app;
    /**
     * Weak so that a finished activity's banner can be collected; only the most recently wrapped
     * banner is refreshed.
     */
    private static WeakReference<LinearLayout> bannerRef;

    private Trial() {
    }

    static void init(Context context) {
        app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    private static SharedPreferences sp(Context context) {
        return context.getApplicationContext().getSharedPreferences("ixtedor_trial", Context.MODE_PRIVATE);
    }

    static boolean expired(Context context) {
        return sp(context).getBoolean("trial_expired", false);
    }

    static String url(Context context) {
        String url = sp(context).getString("upgrade_url", DEFAULT_URL);
        // Only addresses under the expected host prefix are returned; any other stored value, or
        // none, falls back to DEFAULT_URL.
        return url != null && url.startsWith("https://vault.example/") ? url : DEFAULT_URL;
    }

    static void onResponse(int code, JSONObject response, boolean authenticated) {
        Context context = app;
        if (context == null || response == null) return;
        boolean before = expired(context);
        // Stores whatever upgrade address the server sends, since url() filters it on read.
        // changed() fires only on the switch from not expired to expired.
        if (code == 403 && "trial_expired".equals(response.optString("code"))) {
            sp(context).edit()
                    .putBoolean("trial_expired", true)
                    .putString("upgrade_url", response.optString("upgrade_url", DEFAULT_URL))
                    .apply();
            if (!before) changed();
        } else if (authenticated && before && code < 400 && response.optBoolean("success", false)) {
            sp(context).edit().putBoolean("trial_expired", false).remove("upgrade_url").apply();
            changed();
        }
    }

    private static void changed() {
        Context context = app;
        try {
            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            // Asks each of this package's widget providers that has live ids to redraw through the
            // standard update broadcast. Errors are swallowed so the banner refresh below still
            // runs.
            for (AppWidgetProviderInfo provider : manager.getInstalledProvidersForPackage(
                    context.getPackageName(), null)) {
                int[] ids = manager.getAppWidgetIds(provider.provider);
                if (ids == null || ids.length == 0) continue;
                context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                        .setComponent(provider.provider)
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids));
            }
        } catch (Exception ignored) {
        }
        // The banner is a view, so it is updated on the main thread.
        new Handler(Looper.getMainLooper()).post(Trial::refreshBanner);
    }

    static void push(Context context, AppWidgetManager manager, int widgetId,
            RemoteViews normal) {
        // Callers pass their normal views, and this swaps in the trial layout while the flag is
        // set.
        manager.updateAppWidget(widgetId, expired(context) ? view(context, widgetId) : normal);
    }

    static RemoteViews view(Context context, int widgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.pbw_trial);
        views.setTextViewText(R.id.pbt_title, S.t(R.string.trial_expired));
        views.setTextViewText(R.id.pbt_sub, S.t(R.string.trial_open));
        // The widgetId + 7000 request code gives each widget its own intent, and
        // FLAG_UPDATE_CURRENT refreshes the address stored in it.
        PendingIntent intent = PendingIntent.getActivity(context, widgetId + 7000,
                new Intent(Intent.ACTION_VIEW, Uri.parse(url(context)))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.pbt_root, intent);
        return views;
    }

    private static int dp(Context context, int dp) {
        // Converts dp to pixels: 14 dp at density 2.0 gives 28 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Returns a vertical layout with the banner on top at wrap height and the content below, which
     * takes the remaining space through height 0 and weight 1.
     */
    static View wrap(Activity activity, View content) {
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        LinearLayout banner = new LinearLayout(activity);
        banner.setOrientation(LinearLayout.VERTICAL);
        banner.setBackgroundColor(Color.parseColor("#FEF3C7"));
        banner.setPadding(dp(activity, 14), dp(activity, 10), dp(activity, 14), dp(activity, 10));
        TextView title = new TextView(activity);
        title.setText(S.t(R.string.trial_expired));
        title.setTextColor(Color.parseColor("#78350F"));
        title.setTextSize(14);
        title.setTypeface(null, android.graphics.Typeface.BOLD);
        TextView body = new TextView(activity);
        body.setText(S.t(R.string.trial_needs));
        body.setTextColor(Color.parseColor("#92400E"));
        body.setTextSize(12);
        Button button = new Button(activity);
        button.setText(S.t(R.string.trial_open));
        button.setAllCaps(false);
        button.setOnClickListener(v -> {
            try {
                // Opens the filtered address; if nothing can handle it, the exception is ignored.
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url(activity))));
            } catch (Exception ignored) {
            }
        });
        banner.addView(title);
        banner.addView(body);
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(-2, -2);
        buttonParams.topMargin = dp(activity, 6);
        banner.addView(button, buttonParams);
        // Initial visibility comes from the stored flag; later changes arrive through
        // refreshBanner().
        banner.setVisibility(expired(activity) ? View.VISIBLE : View.GONE);
        // Replaces any earlier reference, so only this banner follows later changes.
        bannerRef = new WeakReference<>(banner);
        root.addView(banner, new LinearLayout.LayoutParams(-1, -2));
        root.addView(content, new LinearLayout.LayoutParams(-1, 0, 1f));
        return root;
    }

    static void refreshBanner() {
        LinearLayout banner = bannerRef == null ? null : bannerRef.get();
        // Does nothing before init() or once the banner has been collected.
        if (banner != null && app != null) banner.setVisibility(expired(app) ? View.VISIBLE : View.GONE);
    }
}
