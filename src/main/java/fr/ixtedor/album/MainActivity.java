/*
 * The launcher screen, built in code: a header with the app's name and the settings gear, then two
 * tabs. The phone tab shows a status line with one action (connect, allow photo access, or back up
 * now), the note for access limited to some photos, and a grid of the phone's photos and videos,
 * each cell marked with its backup state from SyncDb and the chosen folders. The list, the states
 * and the pending count are read on a worker thread and handed back through the main-thread
 * handler `h`. While the screen is in front it listens to SyncState and shows live progress; a
 * finished pass reloads the tab. The Ixtedor tab hosts RemoteView and forwards it the showing,
 * the back key and the viewer's result. At launch the notification permission is asked once, and
 * a backup left with files pending is resumed when the settings allow it.
 */
package fr.ixtedor.album;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Écran d'accueil : onglets Téléphone et Ixtedor. */
public class MainActivity extends Activity implements SyncState.Listener {

    /** requestCode de la demande d'accès aux photos. */
    static final int REQ_PHOTOS = 51;

    /** États de sauvegarde d'une cellule, par index : sauvegardé, en attente, ignoré, hors dossiers. */
    private static final int SAVED = 0, PENDING = 1, IGNORED = 2, FOLDER_OFF = 3;
    private static final int[] STATE_TEXT = { R.string.s_sauvegarde_sur_ixtedor,
            R.string.s_en_attente_de_sauvegarde, R.string.s_ignore_2, R.string.s_dossier_non_sauvegarde };
    private static final int[] STATE_COLOR = { 0xFF188038, 0xFFE37400, 0xFFD93025, 0xFF9AA0A6 };

    private final Handler h = new Handler(Looper.getMainLooper());
    private Prefs prefs;
    private ThumbLoader thumbs;
    private RemoteView gallery;
    private LinearLayout phone;
    private TextView tabPhone, tabIxtedor, status, empty;
    private Button action;
    private View limited;
    private final Cells cells = new Cells();
    /** Éléments de la grille et, au même index, leur état (-1 : aucun). */
    private List<MediaRepo.Item> items = new ArrayList<>();
    private int[] states = new int[0];
    /** Onglet Ixtedor affiché. */
    private boolean onGallery;
    /** Vrai jusqu'au premier chargement : la reprise automatique ne se décide qu'au lancement. */
    private boolean launch = true;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        prefs = new Prefs(this);
        thumbs = new ThumbLoader(this);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setFitsSystemWindows(true);

        // En-tête : nom de l'application et roue des réglages.
        LinearLayout head = new LinearLayout(this);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.setPaddingRelative(Ui.dp(this, 16), Ui.dp(this, 8), Ui.dp(this, 4), Ui.dp(this, 4));
        head.addView(Ui.text(this, "Ixtedor Album", 22, -14671580, true),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        ImageView gear = new ImageView(this);
        gear.setImageResource(R.drawable.ic_settings);
        gear.setPadding(Ui.dp(this, 12), Ui.dp(this, 12), Ui.dp(this, 12), Ui.dp(this, 12));
        gear.setContentDescription(S.t(R.string.s_reglages));
        gear.setOnClickListener(v -> startActivity(new Intent(this, SettingsActivity.class)));
        head.addView(gear, new LinearLayout.LayoutParams(Ui.dp(this, 48), Ui.dp(this, 48)));
        root.addView(head);

        LinearLayout tabs = new LinearLayout(this);
        tabs.setPadding(Ui.dp(this, 3), Ui.dp(this, 3), Ui.dp(this, 3), Ui.dp(this, 3));
        tabs.setBackground(Ui.round(0xFFF1F4F8, 0, 22, this));
        tabPhone = tab(tabs, S.t(R.string.s_telephone), S.t(R.string.s_onglet_telephone), false);
        tabIxtedor = tab(tabs, S.t(R.string.s_ixtedor), S.t(R.string.s_onglet_ixtedor), true);
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tp.setMargins(Ui.dp(this, 14), Ui.dp(this, 4), Ui.dp(this, 14), Ui.dp(this, 8));
        root.addView(tabs, tp);

        FrameLayout body = new FrameLayout(this);
        body.addView(phone = phoneTab());
        body.addView(gallery = new RemoteView(this));
        root.addView(body, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        setContentView(Trial.wrap(this, root));
        show(false);
        Notifs.askOnceIfNeeded(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        SyncState.I.add(this);
        refresh();
        if (onGallery) gallery.onShown();
    }

    @Override
    protected void onPause() {
        super.onPause();
        SyncState.I.remove(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        gallery.shutdown();
        thumbs.shutdown();
    }

    @Override
    public void onBackPressed() {
        // La galerie remonte d'abord sa propre pile ; à sa racine, retour système.
        if (onGallery && gallery.back()) return;
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        if (req == RemoteView.REQ_VIEWER) gallery.onViewerResult();
    }

    @Override
    public void onRequestPermissionsResult(int req, String[] perms, int[] results) {
        if (req == REQ_PHOTOS || req == Notifs.REQ) refresh();
    }

    @Override
    public void onSyncState(SyncState s) {
        // Same reading as the settings' backup card; the end of a pass reloads states and count.
        if (s.running) {
            status.setText(s.total > 0
                    ? S.t(R.string.s_en_cours_2) + Math.min(s.done + 1, s.total) + " / " + s.total + " · " + s.overallPct() + " %"
                    : s.message);
        } else {
            refresh();
        }
    }

    // ------------------------------------------------------------------ onglets

    private TextView tab(LinearLayout host, String label, String desc, boolean ixtedor) {
        TextView t = Ui.text(this, label, 14, 0xFF5F6368, true);
        t.setGravity(Gravity.CENTER);
        t.setContentDescription(desc);
        t.setOnClickListener(v -> show(ixtedor));
        host.addView(t, new LinearLayout.LayoutParams(0, Ui.dp(this, 40), 1));
        return t;
    }

    /** Affiche un onglet ; la galerie se rafraîchit à chaque affichage. */
    private void show(boolean ixtedor) {
        onGallery = ixtedor;
        phone.setVisibility(ixtedor ? View.GONE : View.VISIBLE);
        gallery.setVisibility(ixtedor ? View.VISIBLE : View.GONE);
        for (TextView t : new TextView[] { tabPhone, tabIxtedor }) {
            boolean on = (t == tabIxtedor) == ixtedor;
            t.setSelected(on);
            t.setBackground(on ? Ui.round(0xFFFFFFFF, 0xFFE0E3E7, 20, this) : null);
            t.setTextColor(on ? 0xFF0E7490 : 0xFF5F6368);
        }
        if (ixtedor) gallery.onShown();
    }

    // ------------------------------------------------------------------ téléphone

    private LinearLayout phoneTab() {
        LinearLayout c = new LinearLayout(this);
        c.setOrientation(LinearLayout.VERTICAL);
        c.setPadding(Ui.dp(this, 14), 0, Ui.dp(this, 14), 0);
        status = Ui.text(this, "", 14, -14671580, false);
        c.addView(status);
        action = Ui.button(this, "", true);
        c.addView(action, margins(ViewGroup.LayoutParams.MATCH_PARENT));

        // Accès limité à une sélection (34+) : la note et de quoi tout autoriser.
        LinearLayout note = new LinearLayout(this);
        note.setOrientation(LinearLayout.VERTICAL);
        note.addView(Ui.text(this, S.t(R.string.s_acces_limite_a_quelques_photos), 12, -10525848, false));
        Button all = Ui.button(this, S.t(R.string.s_autoriser_toutes_les_photos), false);
        all.setOnClickListener(v -> askPhotos());
        note.addView(all, margins(ViewGroup.LayoutParams.WRAP_CONTENT));
        c.addView(limited = note, margins(ViewGroup.LayoutParams.MATCH_PARENT));

        FrameLayout box = new FrameLayout(this);
        GridView grid = new GridView(this);
        grid.setNumColumns(3);
        grid.setHorizontalSpacing(Ui.dp(this, 2));
        grid.setVerticalSpacing(Ui.dp(this, 2));
        grid.setAdapter(cells);
        box.addView(grid);
        empty = Ui.text(this, S.t(R.string.s_aucune_photo_ni_video_sur), 15, 0xFF5F6368, false);
        empty.setGravity(Gravity.CENTER);
        box.addView(empty, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
        lp.topMargin = Ui.dp(this, 12);
        c.addView(box, lp);
        return c;
    }

    private LinearLayout.LayoutParams margins(int width) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = Ui.dp(this, 8);
        return lp;
    }

    /** Les autorisations que MediaRepo.canRead vérifie. */
    private void askPhotos() {
        String[] perms = Build.VERSION.SDK_INT >= 34
                ? new String[] { Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO,
                        Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED }
                : Build.VERSION.SDK_INT >= 33
                ? new String[] { Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO }
                : new String[] { Manifest.permission.READ_EXTERNAL_STORAGE };
        requestPermissions(perms, REQ_PHOTOS);
    }

    /** Accès accordé pour une sélection de photos seulement (34+). */
    private boolean limitedAccess() {
        return Build.VERSION.SDK_INT >= 34
                && checkSelfPermission(Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED) == PackageManager.PERMISSION_GRANTED;
    }

    /** Recharge la médiathèque, les états et la ligne d'état. */
    private void refresh() {
        Context app = getApplicationContext();
        new Thread(() -> {
            boolean hasToken = prefs.hasToken(), read = MediaRepo.canRead(app);
            List<MediaRepo.Item> list = read ? MediaRepo.load(app) : new ArrayList<>();
            Map<Long, SyncDb.Row> rows = SyncDb.get(app).all();
            Set<String> folders = prefs.folders();
            int[] st = new int[list.size()];
            int pending = 0;
            for (int i = 0; i < st.length; i++) {
                MediaRepo.Item it = list.get(i);
                SyncDb.Row r = rows.get(it.key());
                // Same skip rule as SyncEngine.pendingCount, so the pending cells are its count.
                boolean same = r != null && it.signature().equals(r.sig);
                st[i] = same && r.saved() ? SAVED
                        : same && r.status == SyncDb.IGNORED ? IGNORED
                        : it.folder == null || !folders.contains(it.folder) ? FOLDER_OFF
                        : MediaRepo.inScope(it, folders, prefs.newOnly(), prefs.sinceMs()) ? PENDING : -1;
                if (st[i] == PENDING) pending++;
            }
            int n = pending;
            h.post(() -> {
                items = list;
                states = st;
                cells.notifyDataSetChanged();
                empty.setVisibility(read && list.isEmpty() ? View.VISIBLE : View.GONE);
                limited.setVisibility(limitedAccess() ? View.VISIBLE : View.GONE);
                if (!hasToken) {
                    state(S.t(R.string.s_connectez_l_application_a_votre), S.t(R.string.s_se_connecter),
                            v -> startActivity(new Intent(this, SettingsActivity.class).putExtra("open", 0)));
                } else if (!read) {
                    state(S.t(R.string.s_pour_afficher_et_sauvegarder_vos), S.t(R.string.s_autoriser_l_acces),
                            v -> askPhotos());
                } else {
                    state((prefs.liveBackup() ? "" : S.t(R.string.s_sauvegarde_en_direct_desactivee) + " · ")
                            + (n == 0 ? S.t(R.string.s_sauvegarde_a_jour)
                                    : n + S.t(n > 1 ? R.string.s_elements_en_attente : R.string.s_element_en_attente)),
                            S.t(R.string.s_sauvegarder_maintenant), v -> {
                                SyncService.start(this);
                                status.setText(S.t(R.string.s_sauvegarde_lancee));
                            });
                    // Reprise automatique : une file laissée avec des fichiers en attente repart.
                    if (launch && n > 0 && prefs.autoResume()) SyncService.start(this);
                }
                launch = false;
                if (SyncState.I.running) onSyncState(SyncState.I);
            });
        }).start();
    }

    private void state(String text, String label, View.OnClickListener click) {
        status.setText(text);
        action.setText(label);
        action.setOnClickListener(click);
    }

    // ------------------------------------------------------------------ grille

    /** Adaptateur de la grille : une cellule par élément, miniature par ThumbLoader. */
    private final class Cells extends BaseAdapter {
        @Override public int getCount() { return items.size(); }
        @Override public Object getItem(int p) { return items.get(p); }
        @Override public long getItemId(int p) { return items.get(p).key(); }

        @Override
        public View getView(int pos, View cv, ViewGroup parent) {
            Cell cell = cv instanceof Cell ? (Cell) cv : new Cell(MainActivity.this);
            cell.bind(items.get(pos), states[pos]);
            thumbs.load(items.get(pos), cell, getResources().getDisplayMetrics().widthPixels / 3);
            return cell;
        }
    }

    /** Cellule : miniature carrée et pastille de l'état de sauvegarde. */
    static final class Cell extends ImageView implements ThumbLoader.Target {
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        private long key = -1;
        private int color;

        Cell(Context c) {
            super(c);
            setScaleType(ScaleType.CENTER_CROP);
            setBackgroundColor(0xFFE8EAED);
        }

        void bind(MediaRepo.Item it, int state) {
            key = it.key();
            color = state < 0 ? 0 : STATE_COLOR[state];
            // L'état est dit dans la description, pas seulement par la couleur.
            setContentDescription(state < 0 ? it.name : it.name + " · " + S.t(STATE_TEXT[state]));
            invalidate();
        }

        @Override public long boundKey() { return key; }

        @Override public void setBitmap(Bitmap b) { setImageBitmap(b); }

        @Override
        protected void onMeasure(int wSpec, int hSpec) {
            int w = MeasureSpec.getSize(wSpec);
            setMeasuredDimension(w, w); // carré
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (color == 0) return;
            // Pastille en bas à droite, cerclée de blanc pour rester visible sur toute photo.
            float r = getWidth() / 14f, x = getWidth() - 2 * r, y = getHeight() - 2 * r;
            p.setColor(0xFFFFFFFF);
            canvas.drawCircle(x, y, r * 1.3f, p);
            p.setColor(color);
            canvas.drawCircle(x, y, r, p);
        }
    }
}
