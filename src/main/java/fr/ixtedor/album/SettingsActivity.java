/*
 * Builds the settings screen entirely in code as four collapsible cards (connection, folders and
 * backup, network and sharing, tracking) plus the update controls, and writes every choice
 * straight into Prefs. Only one card is open at a time; the `bodies` and `chevrons` lists hold
 * each card's content and arrow at its position. Connection tests, quota reading and the counters
 * and history are computed on worker threads, then handed back through the main-thread handler `h`
 * to update the views and preferences. While the screen is in front it listens to SyncState and
 * shows live progress in the backup card. Leaving it, and changing scheduling-related switches,
 * calls Scheduler.apply so the new settings take effect.
 */
package fr.ixtedor.album;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Réglages en quatre sections accordéon numérotées : 1. Connexion, 2. Dossiers et sauvegarde,
 * 3. Réseau, classement et partage, 4. Suivi et secours.
 *
 * <p>Sans jeton, la section Connexion s'ouvre d'emblée. L'extra {@code open} ouvre une section
 * donnée.
 */
public class SettingsActivity extends Activity implements SyncState.Listener {

    /**
     * Main-thread handler: worker threads never touch views or prefs directly but post their
     * results through it, and posts run in the order they were queued.
     */
    private final Handler h = new Handler(Looper.getMainLooper());
    private Prefs prefs;

    /**
     * Parallel lists filled by section(): entry i of each belongs to card i, so toggle() can show
     * one body and flip its arrow by index.
     */
    private final List<View> bodies = new ArrayList<>();
    private final List<TextView> chevrons = new ArrayList<>();

    private EditText tokenField;
    private TextView tokenState;
    private TextView testResult;
    private RadioGroup shareGroup;
    private TextView shareHelp;
    /**
     * Share key ("private", "couple", "foyer") to its radio button; used both to enable or disable
     * offered choices and to turn a checked view id back into a key.
     */
    private final Map<String, RadioButton> shareButtons = new HashMap<>();
    /**
     * nowState is created in the backup card but written by onSyncState and by the backup button;
     * counters and historyView are filled by refreshTracking.
     */
    private TextView counters, historyView, nowState;
    private TextView batteryState, notifState;
    private View notifBtn;

    /**
     * The default values apply only when no token is stored.
     */
    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        prefs = new Prefs(this);
        prefs.forgetLegacyServer();
        // Les réglages par défaut ne s'appliquent qu'en l'absence de jeton.
        if (!prefs.hasToken()) prefs.applyFirstRunDefault();

        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(Ui.dp(this, 12), Ui.dp(this, 8), Ui.dp(this, 12), Ui.dp(this, 32));
        root.setFitsSystemWindows(true);
        scroll.addView(root);

        // En-tête : retour et titre.
        LinearLayout head = new LinearLayout(this);
        head.setGravity(Gravity.CENTER_VERTICAL);
        TextView back = Ui.text(this, "←", 24, -14671580, true);
        back.setPaddingRelative(Ui.dp(this, 6), Ui.dp(this, 6), Ui.dp(this, 16), Ui.dp(this, 6));
        back.setContentDescription(S.t(R.string.s_retour));
        back.setOnClickListener(v -> finish());
        head.addView(back);
        head.addView(Ui.text(this, S.t(R.string.s_reglages), 22, -14671580, true));
        root.addView(head);
        root.addView(space(8));

        // Ordre d'une vraie configuration : on se connecte, ce qui se traite, ce qui se partage,
        // ce qui se surveille (et les mises à jour à la fin).
        section(root, S.t(R.string.s_connexion_ixtedor), S.t(R.string.s_ixtedor_fr_et_code_d), connection());
        section(root, S.t(R.string.s_dossiers_et_sauvegarde_en_direct), S.t(R.string.s_ce_qui_est_sauvegarde_et), folders());
        section(root,S.t(R.string.s_reseau_classement_et_partage), S.t(R.string.s_wi_fi_rangement_annee_mois), network());
        // The call order fixes each card's index: 0 connection, 1 folders, 2 network, 3 tracking;
        // toggle() relies on index 3 being the tracking card.
        section(root,S.t(R.string.s_suivi_et_secours), S.t(R.string.s_compteurs_reprise_batterie_historiqu), tracking());

        root.addView(AutoUpdate.controls(this));

        setContentView(scroll);
        // With a token and no "open" extra the default is -1 and every card stays closed; without
        // a token the default is 0, so the connection card opens. An explicit extra overrides
        // both.
        int intended = getIntent().getIntExtra("open", prefs.hasToken() ? -1 : 0);
        if (intended >= 0) toggle(intended);
    }

    @Override
    protected void onResume() {
        super.onResume();
        SyncState.I.add(this);           // la progression s'écrit dans la section ouverte
        refreshTracking();
        refreshBattery();
    }

    @Override
    protected void onPause() {
        // Unregister before leaving, then hand the current preferences to Scheduler so changes
        // made here are applied even if no switch listener fired.
        super.onPause();
        SyncState.I.remove(this);
        Scheduler.apply(this);
    }

    @Override
    public void onSyncState(SyncState s) {
        // While running with a known total, the shown position is done + 1 capped at total: done 4
        // of 10 reads "5 / 10", and done 10 of 10 reads "10 / 10" instead of 11. When the run ends
        // the counters and history are reloaded.
        if (s.running) {
            nowState.setText(s.total > 0
                    ? S.t(R.string.s_en_cours_2) + Math.min(s.done + 1, s.total) + " / " + s.total + " · " + s.overallPct() + " %"
                    : s.message);
        } else {
            nowState.setText(s.message);
            refreshTracking();
        }
    }

    // ------------------------------------------------------------------ accordéon

    private void section(LinearLayout root, String title, String subtitle, View body) {
        // The index is taken before this card is appended, so it equals the card's position in
        // bodies and chevrons; the visible number is index + 1.
        int index = bodies.size();
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackground(Ui.round(-1, -2038809, 16, this));

        LinearLayout head = new LinearLayout(this);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.setPadding(Ui.dp(this, 16), Ui.dp(this, 14), Ui.dp(this, 16), Ui.dp(this, 14));
        head.setMinimumHeight(Ui.dp(this, 64));
        LinearLayout titles = new LinearLayout(this);
        titles.setOrientation(LinearLayout.VERTICAL);
        titles.addView(Ui.text(this, (index + 1) + ". " + title, 16, -14671580, true));
        titles.addView(Ui.text(this, subtitle, 13, -10525848, false));
        head.addView(titles, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView chevron = Ui.text(this, "▾", 18, -10525848, true);
        head.addView(chevron);
        head.setOnClickListener(v -> toggle(index));
        card.addView(head);

        body.setPadding(Ui.dp(this, 16), 0, Ui.dp(this, 16), Ui.dp(this, 16));
        // Every body starts hidden; only toggle() makes one visible.
        body.setVisibility(View.GONE);
        card.addView(body);

        bodies.add(body);
        chevrons.add(chevron);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = Ui.dp(this, 10);
        root.addView(card, lp);
    }

    /** Une seule section ouverte à la fois. */
    private void toggle(int index) {
        // Clicking the open card closes it, leaving all cards closed; clicking a closed one opens
        // it and hides the rest. Example: card 1 open, click card 2 gives open = true and only
        // body 2 visible; click card 2 again gives open = false and nothing visible.
        boolean open = bodies.get(index).getVisibility() != View.VISIBLE;
        for (int i = 0; i < bodies.size(); i++) {
            boolean shown = open && i == index;
            bodies.get(i).setVisibility(shown ? View.VISIBLE : View.GONE);
            chevrons.get(i).setText(shown ? "▴" : "▾");
        }
        // Opening the tracking card reloads its counters so they are current at the moment it is
        // shown.
        if (open && index == 3) refreshTracking();
    }

    // ------------------------------------------------------------------ briques

    private LinearLayout column() {
        LinearLayout c = new LinearLayout(this);
        c.setOrientation(LinearLayout.VERTICAL);
        return c;
    }

    private View space(int dp) {
        View v = new View(this);
        v.setLayoutParams(new LinearLayout.LayoutParams(1, Ui.dp(this, dp)));
        return v;
    }

    private TextView label(String s) {
        TextView t = Ui.text(this, s, 13, -10525848, true);
        t.setPadding(0, Ui.dp(this, 14), 0, Ui.dp(this, 4));
        return t;
    }

    private EditText field(String hint, int inputType) {
        EditText e = new EditText(this);
        e.setHint(hint);
        e.setInputType(inputType);
        e.setSingleLine(true);
        e.setTextSize(15);
        e.setBackground(Ui.round(-920328, Color.TRANSPARENT, 12, this));
        e.setPadding(Ui.dp(this, 12), Ui.dp(this, 12), Ui.dp(this, 12), Ui.dp(this, 12));
        return e;
    }

    /**
     * Adds the switch and, when sub is not null, a small note under it, both to host; callers
     * attach their own listener to the returned switch.
     */
    private Switch toggleRow(LinearLayout host, String main, String sub, boolean checked) {
        Switch sw = new Switch(this);
        sw.setText(main);
        sw.setTextSize(15);
        sw.setTextColor(-14671580);
        sw.setChecked(checked);
        sw.setMinHeight(Ui.dp(this, 48));
        host.addView(sw, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        if (sub != null) {
            TextView note = Ui.text(this, sub, 12, -10525848, false);
            note.setPaddingRelative(0, 0, Ui.dp(this, 56), Ui.dp(this, 6));
            host.addView(note);
        }
        return sw;
    }

    private void addButton(LinearLayout host, View b) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = Ui.dp(this, 12);
        host.addView(b, lp);
    }

    private View buttonWith(String label, boolean primary, View.OnClickListener click) {
        Button b = Ui.button(this, label, primary);
        b.setOnClickListener(click);
        return b;
    }

    // ================================================================== 1. connexion

    private View connection() {
        LinearLayout c = column();

        // Le serveur est fixe : il est affiché, pas réglable.
        c.addView(label(S.t(R.string.s_serveur)));
        TextView server = Ui.text(this, "🔒  " + Prefs.SERVER_URL, 16, -14671580, true);
        server.setBackground(Ui.round(-920328, Color.TRANSPARENT, 12, this));
        server.setPadding(Ui.dp(this, 12), Ui.dp(this, 12), Ui.dp(this, 12), Ui.dp(this, 12));
        c.addView(server);

        c.addView(label(S.t(R.string.s_code_d_acces_mobile_ou)));
        // Visible-password input shows the code in plain text without suggestions, so a typed code
        // can be checked by eye.
        tokenField = field(S.t(R.string.s_abcd_2345_ou_pbm), InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        c.addView(tokenField);
        tokenState = Ui.text(this, "", 12, -10525848, false);
        tokenState.setPadding(0, Ui.dp(this, 4), 0, 0);
        c.addView(tokenState);
        updateTokenState();

        addButton(c, buttonWith(S.t(R.string.s_tester_la_connexion), true, v -> testConnection()));

        testResult = Ui.text(this, "", 14, -10525848, false);
        testResult.setPadding(0, Ui.dp(this, 10), 0, 0);
        c.addView(testResult);
        TextView create = Ui.text(this, S.t(R.string.s_creez_un_code_sur_ixtedor), 12, -10525848, false);
        create.setPadding(0, Ui.dp(this, 10), 0, 0);
        c.addView(create);
        return c;
    }

    private void updateTokenState() {
        String t = prefs.token();
        // Only a stored token starting with "pbm_" counts as saved; it is shown by its last six
        // characters, with the account name appended when one is known.
        tokenState.setText(t == null || !t.startsWith("pbm_") ? S.t(R.string.s_aucun_jeton_enregistre)
                : S.t(R.string.s_jeton_enregistre) + t.substring(t.length() - 6) + ")"
                + (prefs.accountName().isEmpty() ? "" : S.t(R.string.s_compte) + prefs.accountName()));
    }

    /** Choix de partage réellement offerts. {@code private} y figure toujours. */
    static Set<String> parseShareOptions(JSONObject me) {
        // The server's list is copied into a set, so duplicates collapse; "private" is always
        // added. Example: ["couple"] gives {couple, private}, and a missing array gives {private}.
        Set<String> out = new HashSet<>();
        JSONArray raw = me.optJSONArray("share_options");
        if (raw != null) {
            for (int i = 0; i < raw.length(); i++) out.add(raw.optString(i));
        }
        out.add(Prefs.SHARE_PRIVATE);
        return out;
    }

    private void testConnection() {
        // The saved token and account and the typed text are read on the main thread before the
        // worker starts, because the worker must not touch views.
        final String cur = prefs.token();
        final String curAccount = prefs.accountName();
        final String entered = tokenField.getText().toString().trim();
        testResult.setTextColor(-10525848);
        testResult.setText(S.t(R.string.s_connexion_a) + prefs.host() + "…");
        new Thread(() -> {
            String url = prefs.apiUrl();
            // An empty field reuses the saved token, so the button also re-tests an existing
            // connection.
            String token = entered.isEmpty() ? cur : entered;
            // Vrai dès que le compte a répondu : une erreur ensuite garde la couleur de succès.
            boolean connected = false;
            boolean ok;
            String msg;
            try {
                // Text that does not start with "pbm_" is treated as a short access code and
                // exchanged through pair() for a real token, sent along with the device maker and
                // model; text that does start with it is used as the token itself.
                if (!entered.isEmpty() && !entered.startsWith("pbm_")) {
                    JSONObject p = new Api(url, null, null, null)
                            .pair(entered, Build.MANUFACTURER + " " + Build.MODEL);
                    token = p.getString("token");
                }
                // With neither a typed value nor a saved token, the check ends here with the
                // access-code message.
                if (token == null || token.isEmpty()) throw new Api.ApiException(0, S.t(R.string.s_saisissez_le_code_d_acces), null);

                JSONObject me = new Api(url, token, null, null).ping();
                // limit_mb is read only when "storage" is an object; a JSON null limit is treated
                // like a missing one.
                Object limitMb = me.opt("storage") instanceof JSONObject
                        ? ((JSONObject) me.opt("storage")).opt("limit_mb") : null;
                double used = me.optJSONObject("storage") != null
                        ? me.optJSONObject("storage").optDouble("used_mb", 0) : 0;
                // With a limit, megabytes are shown as gigabytes: used 2048 and limit 10240 give
                // "2.0" and "10" with the unit string. Without a limit, only the used megabytes go
                // into the quota message.
                String q = limitMb != null && limitMb != JSONObject.NULL
                        ? String.format(S.locale(), "%.1f " + S.t(R.string.s_unit_gb) + " / %.0f " + S.t(R.string.s_unit_gb),
                        used / 1024.0, ((Number) limitMb).doubleValue() / 1024.0)
                        : String.format(S.locale(), S.t(R.string.s_quota_used), used);
                ok = true;
                msg = S.t(R.string.s_connecte_au_compte_de) + me.optString("user") + " (" + q + ")";
                connected = true;

                String user = me.optString("user");
                Set<String> shareOptions = parseShareOptions(me);
                Updates.store(SettingsActivity.this, me.optJSONObject("app"));
                String finalToken = token;
                // This post is queued before the result post at the end of the worker, so the
                // token and share options are saved and the views updated before the success
                // message appears.
                h.post(() -> {
                    // Les préférences et la vue se mettent à jour sur le thread principal.
                    prefs.setToken(finalToken);
                    prefs.setAccountName(user);
                    prefs.setShareOptions(shareOptions);
                    // Un autre compte, ce sont d'autres fichiers : l'ardoise de l'ancien ne vaut plus.
                    if (cur != null && !cur.equals(finalToken) && !user.equals(curAccount)) {
                        SyncDb.get(SettingsActivity.this).clearStatuses();
                    }
                    // A first connection, with no token before it, restarts the first-run
                    // reference time.
                    if (cur == null) prefs.refreshFirstRunSince();
                    tokenField.setText("");
                    updateTokenState();
                    updateShareChoices();
                    Scheduler.apply(SettingsActivity.this);
                });
            } catch (Api.ApiException e) {
                // An exception after the account answered keeps ok true, so the message shows in
                // the success colour, as noted above; before that point ok is false.
                ok = connected;
                msg = "✗ " + e.getMessage();
            } catch (UnknownHostException e) {
                ok = connected;
                msg = S.t(R.string.s_serveur_injoignable_verifiez_la_conn);
            } catch (SSLException e) {
                ok = connected;
                msg = S.t(R.string.s_connexion_securisee_impossible_certi);
            } catch (Exception e) {
                ok = connected;
                msg = S.t(R.string.s_connexion_impossible) + e.getMessage();
            }
            boolean finalOk = ok;
            String finalMsg = msg;
            // Both outcomes end here on the main thread: success colour when ok, error colour
            // otherwise.
            h.post(() -> {
                testResult.setTextColor(finalOk ? 0xFF188038 : 0xFFC5221F);
                testResult.setText(finalMsg);
            });
        }).start();
    }

    // ================================================================== 2. dossiers et sauvegarde

    private View folders() {
        LinearLayout c = column();
        c.addView(label(S.t(R.string.s_dossiers_du_telephone_a_sauvegarder)));
        // The starting ticks come from the saved set; the checkbox listeners change prefs only,
        // not this set.
        Set<String> current = prefs.folders();
        String[][] all = {
                {Prefs.FOLDER_CAMERA, S.t(R.string.s_appareil_photo_dcim_camera)},
                {Prefs.FOLDER_PICTURES, S.t(R.string.s_images_pictures_captures_d_ecran)},
                {Prefs.FOLDER_WHATSAPP, S.t(R.string.s_whatsapp_photos_et_videos_recues)},
        };
        for (String[] f : all) {
            CheckBox box = new CheckBox(this);
            box.setText(f[1] + countFor(f[0]));
            box.setTextSize(15);
            box.setMinHeight(Ui.dp(this, 44));
            box.setChecked(current.contains(f[0]));
            // Each change re-reads the saved set, adds or removes this folder's key and writes the
            // whole set back, so boxes changed one after another all land in it.
            box.setOnCheckedChangeListener((view, checked) -> {
                Set<String> set = prefs.folders();
                if (checked) set.add(f[0]); else set.remove(f[0]);
                prefs.setFolders(set);
            });
            c.addView(box);
        }
        c.addView(space(8));

        toggleRow(c, S.t(R.string.s_sauvegarde_en_direct_en_arriere),
                S.t(R.string.s_chaque_nouvelle_photo_ou_video), prefs.liveBackup())
                .setOnCheckedChangeListener((view, checked) -> {
                    prefs.setLiveBackup(checked);
                    Scheduler.apply(this);
                });

        c.addView(label(S.t(R.string.s_que_sauvegarder)));
        RadioGroup group = new RadioGroup(this);
        RadioButton since = new RadioButton(this);
        since.setText(S.t(R.string.s_nouvelles_photos_et_videos_a));
        // Generated ids let the RadioGroup report which button is checked; the listener compares
        // against since's id.
        since.setId(View.generateViewId());
        RadioButton allHistory = new RadioButton(this);
        allHistory.setText(S.t(R.string.s_tout_l_historique));
        allHistory.setId(View.generateViewId());
        since.setMinHeight(Ui.dp(this, 44));
        allHistory.setMinHeight(Ui.dp(this, 44));
        group.addView(since);
        group.addView(allHistory);
        (prefs.newOnly() ? since : allHistory).setChecked(true);
        c.addView(group);

        TextView warn = Ui.text(this, "", 12, -10525848, false);
        c.addView(warn);
        Runnable updateWarn = () -> warn.setText(prefs.newOnly()
                ? S.t(R.string.s_seuls_les_photos_et_videos) + Ui.dateTime(prefs.sinceMs()) + S.t(R.string.s_sont_sauvegardes_choisissez_tout_l)
                : S.t(R.string.s_toutes_les_photos_des_dossiers));
        updateWarn.run();
        // Attached after the initial check, so setting the starting choice does not go through it;
        // each change saves newOnly and rewrites the note under the buttons.
        group.setOnCheckedChangeListener((g, checked) -> {
            prefs.setNewOnly(checked == since.getId());
            updateWarn.run();
        });

        addButton(c, buttonWith(S.t(R.string.s_sauvegarder_maintenant), true, v -> {
            // Without a token no backup starts; the reason is shown in the status line instead.
            if (!prefs.hasToken()) { nowState.setText(S.t(R.string.s_connectez_d_abord_l_application)); return; }
            SyncService.start(this);
            nowState.setText(S.t(R.string.s_sauvegarde_lancee));
        }));
        nowState = Ui.text(this, "", 13, -10525848, false);
        nowState.setPadding(0, Ui.dp(this, 8), 0, 0);
        c.addView(nowState);
        return c;
    }

    private String countFor(String folder) {
        int n = 0;
        // Counts items of MediaRepo.last whose folder equals this key; zero adds nothing to the
        // label, otherwise the number is appended after a separator.
        for (MediaRepo.Item it : MediaRepo.last) if (folder.equals(it.folder)) n++;
        return n > 0 ? "  ·  " + n : "";
    }

    // ================================================================== 3. réseau, classement et partage

    private View network() {
        LinearLayout c = column();

        toggleRow(c, S.t(R.string.s_wi_fi_uniquement), S.t(R.string.s_aucun_envoi_sur_les_donnees),
                prefs.wifiOnly()).setOnCheckedChangeListener((v, on) -> {
            prefs.setWifiOnly(on);
            Scheduler.apply(this);
        });

        Switch classify = toggleRow(c, S.t(R.string.s_classement_automatique_annee_mois), null, prefs.classify());
        TextView demo = Ui.text(this, "", 12, -10525848, false);
        demo.setPadding(0, 0, 0, Ui.dp(this, 6));
        c.addView(demo);
        // Shows the rule with the current year and month as a sample path when classification is
        // on, and a fixed note when it is off; rerun on each switch change.
        final Runnable showDemo = () -> {
            long now = System.currentTimeMillis();
            String year = new SimpleDateFormat("yyyy", S.locale()).format(new Date(now));
            demo.setText(prefs.classify()
                    ? S.t(R.string.s_selon_la_date_de_prise) + year + " » → « " + Ui.monthLabel(now) + " »."
                    : S.t(R.string.s_les_fichiers_sont_ranges_dans));
        };
        showDemo.run();
        classify.setOnCheckedChangeListener((v, on) -> {
            prefs.setClassify(on); showDemo.run();
        });

        // --- partage
        c.addView(label(S.t(R.string.s_partage_des_photos_sauvegardees)));
        shareGroup = new RadioGroup(this);
        String[][] share = {
                {Prefs.SHARE_PRIVATE, S.t(R.string.s_prive_moi_uniquement)},
                {Prefs.SHARE_COUPLE, S.t(R.string.s_mon_conjoint_et_moi)},
                {Prefs.SHARE_FOYER, S.t(R.string.s_partage_avec_tout_le_foyer)},
        };
        for (String[] s : share) {
            RadioButton r = new RadioButton(this);
            r.setText(s[1]);
            r.setTextSize(15);
            r.setMinHeight(Ui.dp(this, 44));
            r.setId(View.generateViewId());
            shareGroup.addView(r);
            shareButtons.put(s[0], r);
        }
        c.addView(shareGroup);
        shareHelp = Ui.text(this, "", 12, -10525848, false);
        c.addView(shareHelp);
        updateShareChoices();

        // Finds the button whose id was checked and saves its key; a cleared group reports an id
        // no button has, so nothing is saved, but the help text is still redrawn.
        shareGroup.setOnCheckedChangeListener((g, id) -> {
            for (Map.Entry<String, RadioButton> e : shareButtons.entrySet()) {
                if (e.getValue().getId() == id) prefs.setShare(e.getKey());
            }
            updateShareHelp();
        });
        return c;
    }

    /** Les trois choix restent visibles ; ceux que le compte n'offre pas sont désactivés. */
    private void updateShareChoices() {
        // Returns early until the share group exists, because this is also called from the
        // connection test's main-thread post.
        if (shareGroup == null) return;
        Set<String> opts = prefs.shareOptions();
        // A saved choice the account no longer offers falls back to "private" before the buttons
        // are drawn.
        if (!opts.contains(prefs.share())) prefs.setShare(Prefs.SHARE_PRIVATE);
        for (Map.Entry<String, RadioButton> e : shareButtons.entrySet()) {
            boolean offered = opts.contains(e.getKey());
            // All three choices stay listed; choices not offered are disabled and dimmed to 0.45
            // opacity rather than removed.
            e.getValue().setEnabled(offered);
            e.getValue().setAlpha(offered ? 1f : 0.45f);
        }
        RadioButton sel = shareButtons.get(prefs.share());
        // Checking only when not already checked avoids an extra change callback for the current
        // choice.
        if (sel != null && !sel.isChecked()) sel.setChecked(true);
        updateShareHelp();
    }

    private void updateShareHelp() {
        if (shareHelp == null) return;
        Set<String> opts = prefs.shareOptions();
        String share = prefs.share();
        String msg;
        if (Prefs.SHARE_FOYER.equals(share)) {
            msg = S.t(R.string.s_les_photos_et_les_albums);
        } else if (Prefs.SHARE_COUPLE.equals(share)) {
            msg = S.t(R.string.s_les_photos_et_les_albums_2);
        } else {
            msg = S.t(R.string.s_les_photos_sont_visibles_par);
        }
        // At most one hint is added: the household hint when "foyer" is not offered, otherwise the
        // partner hint when "couple" is missing.
        if (!opts.contains(Prefs.SHARE_FOYER)) {
            msg += S.t(R.string.s_rejoignez_un_foyer_sur_ixtedor);
        } else if (!opts.contains(Prefs.SHARE_COUPLE)) {
            msg += S.t(R.string.s_conjoint_disponible_quand_votre_conj);
        }
        shareHelp.setText(msg + S.t(R.string.s_le_choix_s_applique_aux));
    }

    // ================================================================== 4. suivi et secours

    private View tracking() {
        LinearLayout c = column();
        counters = Ui.text(this, "", 15, -14671580, false);
        counters.setPadding(0, Ui.dp(this, 4), 0, Ui.dp(this, 4));
        c.addView(counters);

        toggleRow(c, S.t(R.string.s_reprise_automatique_en_cas_de),
                S.t(R.string.s_apres_une_coupure_reseau_l), prefs.autoResume())
                .setOnCheckedChangeListener((v, on) -> prefs.setAutoResume(on));
        c.addView(label(S.t(R.string.s_envoi_ecran_eteint)));

        // État de l'optimisation de batterie et des notifications, utiles à l'envoi écran éteint.
        batteryState = Ui.text(this, "", 14, -14671580, false);
        c.addView(batteryState);

        notifState = Ui.text(this, "", 14, -14671580, false);
        notifState.setPadding(0, Ui.dp(this, 6), 0, 0);
        c.addView(notifState);
        notifBtn = buttonWith(S.t(R.string.s_autoriser_les_notifications_de_sauve), false, v -> Notifs.fix(this));
        addButton(c, notifBtn);

        addButton(c, buttonWith(S.t(R.string.s_desactiver_l_optimisation_de_batteri), true, v -> openBatterySettings()));
        TextView why = Ui.text(this,
                S.t(R.string.s_pendant_l_envoi_une_notification) + S.t(R.string.s_le_wi_fi_actif_meme)
                        + S.t(R.string.s_arriere_plan_retirez_ixtedor_album), 12, -10525848, false);
        why.setPadding(0, Ui.dp(this, 8), 0, Ui.dp(this, 4));
        c.addView(why);

        addButton(c, buttonWith(S.t(R.string.s_ouvrir_les_reglages_android_de), false, v -> openAppSettings()));

        addButton(c, buttonWith(S.t(R.string.s_reessayer_les_fichiers_ignores), false, v -> {
            // Sur demande explicite seulement.
            SyncDb.get(this).resetIgnored();
            refreshTracking();
            if (prefs.hasToken()) SyncService.start(this);
        }));

        c.addView(label(S.t(R.string.s_historique_des_envois)));
        historyView = Ui.text(this, "", 13, -14671580, false);
        historyView.setLineSpacing(0, 1.25f);
        c.addView(historyView);
        return c;
    }

    private boolean batteryExempt() {
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        // A missing PowerManager counts as not exempt.
        return pm != null && pm.isIgnoringBatteryOptimizations(getPackageName());
    }

    private void refreshBattery() {
        // Returns early until the tracking card has been built.
        if (batteryState == null) return;
        boolean exempt = batteryExempt();
        batteryState.setText(exempt ? S.t(R.string.s_optimisation_de_batterie_desactivee_)
                : S.t(R.string.s_optimisation_de_batterie_active_andr));
        batteryState.setTextColor(exempt ? 0xFF188038 : 0xFFE37400);

        boolean notifOk = Notifs.visible(this);
        notifState.setText(notifOk
                ? S.t(R.string.s_notifications_autorisees_la_progress)
                : "⚠ " + Notifs.problem(this));
        notifState.setTextColor(notifOk ? 0xFF188038 : 0xFFE37400);
        // The button that fixes notifications shows only while Notifs reports a problem.
        notifBtn.setVisibility(notifOk ? View.GONE : View.VISIBLE);
    }

    private void openBatterySettings() {
        // If the app is already exempt, only the general list screen is offered; otherwise the
        // direct request for this package comes first, with the list screen as the second try.
        Intent[] tries = batteryExempt()
                ? new Intent[]{new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)}
                : new Intent[]{
                        new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                                Uri.parse("package:" + getPackageName())),
                        new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)};
        // Chaque écran est essayé à tour de rôle ; RuntimeException couvre aussi un refus en
        // SecurityException. En dernier recours, les réglages de l'application.
        for (Intent i : tries) {
            // The first screen that starts ends the method; a failure moves on to the next one.
            try { startActivity(i); return; } catch (RuntimeException ignored) { }
        }
        // Reached only when every battery screen failed to start; opens the app's own details page
        // instead.
        openAppSettings();
    }

    private void openAppSettings() {
        try {
            startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + getPackageName())));
        } catch (RuntimeException e) {
            Toast.makeText(this, S.t(R.string.s_ouvrez_parametres_applications_priva),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void refreshTracking() {
        // Returns early until the tracking card has been built.
        if (counters == null) return;
        // The worker thread holds the application context rather than the activity while it reads
        // the database.
        Context app = getApplicationContext();
        new Thread(() -> {
            SyncDb db = SyncDb.get(app);
            // Counts for statuses 1, 2 and 3 fill uploaded, dup and ignored; the history is read
            // in the same pass, limited to 50 entries.
            int uploaded = db.count(SyncDb.UPLOADED);
            int dup = db.count(SyncDb.PRESENT);
            int ignored = db.count(SyncDb.IGNORED);
            List<SyncDb.Hist> recent = db.history(50);
            StringBuilder sb = new StringBuilder();
            for (SyncDb.Hist hh : recent) {
                // Each history entry takes two lines: date, name and size, then an indented result
                // with the album after an arrow when it is not empty.
                sb.append(Ui.dateTime(hh.ts)).append(" · ").append(hh.name)
                        .append(" (").append(Ui.size(hh.size)).append(")\n");
                sb.append("   ").append(hh.result);
                if (hh.album != null && !hh.album.isEmpty()) sb.append(" → ").append(hh.album);
                sb.append("\n");
            }
            long last = prefs.lastSyncMs();
            // The backed-up total adds uploaded and duplicate counts: 120 sent and 5 already
            // present show 125. A last-sync time of 0 shows the "never" string instead of a date.
            String summary = S.t(R.string.s_sauvegardes) + (uploaded + dup)
                    + S.t(R.string.s_envoyes) + uploaded + S.t(R.string.s_deja_presents) + dup + ")\n"
                    + S.t(R.string.s_ignores) + ignored + "\n"
                    + S.t(R.string.s_derniere_sauvegarde_complete) + (last > 0 ? Ui.dateTime(last) : S.t(R.string.s_jamais));
            String hist = sb.length() == 0 ? S.t(R.string.s_aucun_envoi_pour_le_moment) : sb.toString();
            // Both texts are set together on the main thread once the whole read is finished.
            h.post(() -> {
                counters.setText(summary);
                historyView.setText(hist);
            });
        }).start();
    }
}
