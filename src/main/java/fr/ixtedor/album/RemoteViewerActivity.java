/*
 * Shows a swipeable, full-screen view of the Ixtedor media list held in Remote.viewer, starting
 * at the "index" extra, and lets the owner of an item save, edit or delete it. show() rebuilds the
 * stage for each item: a VideoView for films, or a ZoomImageView that displays the cached
 * thumbnail and then the HD bitmap fetched on the single io thread. Network edits and deletions
 * also run on io and post their results back through h, where replace() or a list removal
 * refreshes the screen. The changed flag makes finish() return RESULT_OK so the caller knows to
 * reload.
 */
package fr.ixtedor.album;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/** Visionneuse du flux Ixtedor : photos, films et retouche.
 *  Barre basse : « Enregistrer sur le téléphone » et « Modifier »
 *  (la modification n'existe que pour les médias à moi). */
public class RemoteViewerActivity extends Activity {

    // Le film se met en pause quand l'écran quitte le premier plan.
    @Override protected void onPause() { super.onPause(); if (video!=null) video.pause(); }

    /**
     * Request code for EditorActivity; onActivityResult only reads the edited media when the
     * result carries this code.
     */
    static final int REQ_EDIT = 51;
    private Prefs prefs;
    /**
     * Main-thread handler: every result computed on io is posted here before it touches a view or
     * the items list.
     */
    private final Handler h = new Handler(Looper.getMainLooper());
    /**
     * One worker thread, so HD fetches, album refreshes, edits and deletions run one at a time in
     * submission order; onDestroy shuts it down.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Built from Remote.viewer in onCreate as a new ArrayList, so removing a deleted item changes
     * only this screen's list.
     */
    private List<Remote.Media> items;
    private int index;
    /**
     * Incremented by every show(); an HD image that arrives after the user has moved on carries an
     * older value and is dropped.
     */
    private int token;
    private FrameLayout stage;
    private VideoView video;
    private ProgressBar spinner;
    private TextView title, info;
    private LinearLayout top, bottom;
    private Button edit;
    private boolean changed; // suppression/modif → RESULT_OK à la fermeture

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b); prefs = new Prefs(this);
        // The list and the start index are read before any view is built, because the guard below
        // may close the screen at once.
        items = new ArrayList<>(Remote.viewer);
        index = getIntent().getIntExtra("index", 0);
        // An empty list or an out-of-range index, such as 5 with 3 items, closes the screen before
        // anything is shown.
        if (items.isEmpty() || index < 0 || index >= items.size()) { finish(); return; }

        // Children stack in the order they are added: the media stage at the bottom, then the
        // spinner, then the top and bottom bars drawn over the media.
        FrameLayout root = new FrameLayout(this); root.setBackgroundColor(0xFF000000);
        stage = new FrameLayout(this);
        root.addView(stage, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        spinner = new ProgressBar(this);
        root.addView(spinner, new FrameLayout.LayoutParams(Ui.dp(this,48), Ui.dp(this,48), Gravity.CENTER));

        top = new LinearLayout(this); top.setOrientation(LinearLayout.VERTICAL);
        top.setBackgroundColor(0x88000000);
        top.setPaddingRelative(Ui.dp(this,12), Ui.dp(this,28), Ui.dp(this,16), Ui.dp(this,12));
        LinearLayout titleRow = new LinearLayout(this); titleRow.setGravity(Gravity.CENTER_VERTICAL);
        TextView back = Ui.text(this, "←", 24, Color.WHITE, true);
        back.setGravity(Gravity.CENTER);
        back.setContentDescription(S.t(R.string.s_retour));
        back.setOnClickListener(v -> finish());
        titleRow.addView(back, new LinearLayout.LayoutParams(Ui.dp(this,48), Ui.dp(this,48)));
        title = Ui.text(this, "", 16, Color.WHITE, true); title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        titleRow.addView(title, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        top.addView(titleRow);
        info = Ui.text(this, "", 13, 0xFFE8EAED, false);
        info.setPaddingRelative(Ui.dp(this,48), 0, 0, 0);
        top.addView(info);
        root.addView(top, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));

        bottom = new LinearLayout(this); bottom.setGravity(Gravity.CENTER);
        bottom.setBackgroundColor(0x88000000);
        bottom.setPadding(Ui.dp(this,12), Ui.dp(this,10), Ui.dp(this,12), Ui.dp(this,18));
        Button save = darkButton(S.t(R.string.s_enregistrer_sur_le_telephone));
        save.setOnClickListener(v -> saveToPhone());
        bottom.addView(save, new LinearLayout.LayoutParams(0, Ui.dp(this,48), 1));
        edit = darkButton(S.t(R.string.s_modifier));
        edit.setOnClickListener(v -> editMenu());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, Ui.dp(this,48));
        lp.leftMargin = Ui.dp(this,10);
        bottom.addView(edit, lp);
        root.addView(bottom, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

        setContentView(root);
        show(index);
    }

    private Button darkButton(String s) {
        Button bt = Ui.button(this, s, false);
        bt.setTextColor(Color.WHITE);
        bt.setBackground(Ui.round(0x33FFFFFF, 0x66FFFFFF, 22, this));
        bt.setTextSize(14);
        return bt;
    }

    /**
     * Both bars take the state opposite to the top bar's current one, so they always show or hide
     * together.
     */
    private void toggleBars() {
        int v = top.getVisibility()==View.VISIBLE ? View.GONE : View.VISIBLE;
        top.setVisibility(v); bottom.setVisibility(v);
    }

    /**
     * Displays item i: it invalidates pending image loads through token, stops any playing film,
     * rewrites the title and info lines, and builds a player or an image view.
     */
    private void show(int i) {
        // An out-of-range index is ignored, so a swipe past the first or last item leaves the
        // current one on screen.
        if (i < 0 || i >= items.size()) return;
        index = i;
        final int tok = ++token;
        stage.removeAllViews();
        // The old player is stopped before a new one is created, so two films never play at once.
        if (video != null) { video.stopPlayback(); video = null; }
        final Remote.Media m = items.get(i);
        title.setText(m.title);
        // The date part is left out when createdMs is 0 or less. The last part shows the share
        // label for the user's own items and the owner's name for others, with a generic
        // household-member text when the owner is empty.
        info.setText((m.createdMs > 0 ? Ui.dateTime(m.createdMs) + " · " : "")
            + Ui.size(m.size) + S.t(R.string.s_album_2) + m.album + " » · "
            + (m.mine ? Remote.shareLabel(m.visibility) : S.t(R.string.s_partage_par_2) + (m.owner.isEmpty()?S.t(R.string.s_un_membre_du_foyer):m.owner)));
        // Editing is only offered for the user's own media; editMenu checks this again.
        edit.setVisibility(m.mine ? View.VISIBLE : View.GONE);

        if (m.video()) {
            spinner.setVisibility(View.VISIBLE);
            video = new VideoView(this);
            final MediaController mc = new MediaController(this);
            mc.setAnchorView(video);
            video.setMediaController(mc);
            video.setVideoURI(Uri.parse(m.stream));
            // The spinner stays visible until the stream is prepared, then playback starts on its
            // own.
            video.setOnPreparedListener(mp -> { spinner.setVisibility(View.GONE); video.start(); });
            // Appends a playback-failure note to the info line; returning true marks the error as
            // handled.
            video.setOnErrorListener((mp, w, e) -> {
                spinner.setVisibility(View.GONE);
                info.setText(info.getText() + S.t(R.string.s_lecture_impossible_sur_ce_telephone));
                return true;
            });
            stage.addView(video, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
            // Tap : barres + contrôles du film ; swipe horizontal : média voisin.
            final GestureDetector det = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
                // Returning true from onDown lets the detector receive the rest of the gesture;
                // without it, taps and flings would not be reported.
                @Override public boolean onDown(MotionEvent e) { return true; }
                @Override public boolean onSingleTapConfirmed(MotionEvent e) {
                    toggleBars(); mc.show(); // mc = le même MediaController
                    return true;
                }
                @Override public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                    // A fling counts as a swipe only if its horizontal speed is at least 1.5 times
                    // its vertical speed and it travelled at least 60dp sideways. For example,
                    // vx=1000 and vy=800 is rejected because 1000 < 1200.
                    if (e1 == null || Math.abs(vx) < Math.abs(vy) * 1.5f
                            || Math.abs(e2.getX() - e1.getX()) < Ui.dp(RemoteViewerActivity.this, 60))
                        return false;
                    // A leftward fling (negative vx) moves to the next item and a rightward one to
                    // the previous; show() ignores the step at either end.
                    show(vx < 0 ? index + 1 : index - 1); return true;
                }
            });
            // All touches on the film go to the detector, so taps and swipes work over the video
            // surface.
            video.setOnTouchListener((v, ev) -> det.onTouchEvent(ev));
            return;
        }

        ZoomImageView z = new ZoomImageView(this);
        z.setListener(new ZoomImageView.Listener() {
            // d is the step chosen by the zoom view; show() ignores it if the result falls outside
            // the list.
            @Override public void onSwipe(int d) { show(index + d); }
            @Override public void onTap() { toggleBars(); }
        });
        stage.addView(z, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        NetImages imgs = NetImages.get(this);
        // The thumbnail is taken from the memory cache only, so it can appear at once as a
        // placeholder while the HD version loads.
        android.graphics.Bitmap small = imgs.memory(m.cacheKey("thumb"));
        if (small != null) z.setImageBitmap(small);
        spinner.setVisibility(View.VISIBLE);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // The longer screen side is passed to fetch as the target size, so one value fits both
        // orientations.
        int screen = Math.max(dm.widthPixels, dm.heightPixels);
        io.execute(() -> {
            android.graphics.Bitmap big = imgs.fetch(m.cacheKey("hd"), m.hd, screen);
            h.post(() -> {
                // If token changed while the HD image was loading, the user has moved to another
                // item, and this result must not replace that item's image.
                if (tok != token) return;
                spinner.setVisibility(View.GONE);
                if (big != null) z.setImageBitmap(big);
                else info.setText(info.getText() + S.t(R.string.s_photo_indisponible_connexion));
            });
        });
    }

    /** Enregistre le média dans la galerie du téléphone, sous Ixtedor/.
     *  Le droit de stockage n'est demandé qu'ici, et seulement sur
     *  Android 9 ou moins. */
    private void saveToPhone() {
        // The storage permission is only checked below API 29. When it is missing, the save stops
        // here, and onRequestPermissionsResult calls this method again once it is granted.
        if (Build.VERSION.SDK_INT < 29
            && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 7);
            return;
        }
        Remote.Media m = items.get(index);
        // Without a known extension, films are saved as mp4 and photos as jpg.
        String ext = m.ext.isEmpty() ? (m.video() ? "mp4" : "jpg") : m.ext;
        // Characters not allowed in file names, and control characters, become underscores; for
        // example, "a/b:c" becomes "a_b_c".
        String safeTitle = m.title.replaceAll("[\\\\/:*?\"<>|\\x00-\\x1f]", "_").trim();
        // A title that is empty after cleaning falls back to "ixtedor_" plus the media id.
        if (safeTitle.isEmpty()) safeTitle = "ixtedor_" + m.id;
        // The title is cut to 80 characters; appending the id keeps names unique, giving for
        // example "Beach_42.jpg".
        if (safeTitle.length() > 80) safeTitle = safeTitle.substring(0, 80);
        try {
            DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Request rq = new DownloadManager.Request(Uri.parse(m.download));
            rq.setTitle(m.title);
            rq.setDescription("Ixtedor Album");
            rq.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // Films go under Movies/Ixtedor and everything else under Pictures/Ixtedor.
            rq.setDestinationInExternalPublicDir(
                m.video() ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_PICTURES,
                "Ixtedor/" + safeTitle + "_" + m.id + "." + ext);
            rq.allowScanningByMediaScanner();
            // enqueue only queues the download, so the toast confirms the request and not a
            // finished file; failures while building the request land in the catch below.
            dm.enqueue(rq);
            Toast.makeText(this, S.t(R.string.s_enregistrement_dans)
                + (m.video()?S.t(R.string.s_films):S.t(R.string.s_images)) + S.t(R.string.s_ixtedor), Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Toast.makeText(this, S.t(R.string.s_enregistrement_impossible) + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only request code 7, the one used in saveToPhone, is handled. A grant retries the save for
     * the item shown now, and a refusal shows a hint.
     */
    @Override public void onRequestPermissionsResult(int code, String[] perms, int[] res) {
        if (code == 7 && res.length > 0 && res[0] == PackageManager.PERMISSION_GRANTED) saveToPhone();
        else if (code == 7) Toast.makeText(this, S.t(R.string.s_autorisez_le_stockage_pour_enregistr), Toast.LENGTH_LONG).show();
    }

    // Menu « Modifier » : retoucher la photo, modifier les infos, ou
    // supprimer le média de Ixtedor.
    private void editMenu() {
        // Also protects against the menu being opened for media owned by someone else.
        final Remote.Media m = items.get(index);
        if (!m.mine) return;
        List<String> opts = new ArrayList<>();
        // Retouching is offered for photos only, so the option list can have two or three entries.
        if (!m.video()) opts.add(S.t(R.string.s_retoucher_la_photo_rotation_recadrag));
        opts.add(S.t(R.string.s_modifier_les_infos_nom_album));
        opts.add(S.t(R.string.s_supprimer_de_ixtedor));
        new AlertDialog.Builder(this).setTitle(S.t(R.string.s_modifier_2))
            .setItems(opts.toArray(new String[0]), (d, which) -> {
                // The choice is matched by its label and not by position, because the positions
                // shift when the retouch option is missing.
                String chose = opts.get(which);
                if (chose.equals(S.t(R.string.s_retoucher_la_photo_rotation_recadrag))) {
                    // The media to retouch is handed to EditorActivity through Remote.editing; its
                    // result comes back in onActivityResult with REQ_EDIT.
                    Remote.editing = m;
                    startActivityForResult(new Intent(this, EditorActivity.class), REQ_EDIT);
                } else if (chose.equals(S.t(R.string.s_modifier_les_infos_nom_album))) editInfo(m);
                else confirmDelete(m);
            }).show();
    }

    /**
     * Builds a dialog with a name field, an album spinner and share radio buttons, all preset to
     * the media's current values, then sends only the fields the user changed.
     */
    private void editInfo(final Remote.Media m) {
        LinearLayout col = new LinearLayout(this); col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(Ui.dp(this,22), Ui.dp(this,8), Ui.dp(this,22), 0);
        col.addView(label(S.t(R.string.s_nom)));
        final EditText name = new EditText(this); name.setText(m.title); name.setSingleLine(true);
        col.addView(name);
        col.addView(label(S.t(R.string.s_album_3)));
        final Spinner sp = new Spinner(this);
        List<String> albums = Remote.lastAlbums != null
            ? Remote.lastAlbums.names() : new ArrayList<>();
        // The current album is put first when the known album list lacks it, so the spinner can
        // always show it as selected.
        if (!albums.contains(m.album)) albums.add(0, m.album); // l'album actuel reste proposé
        sp.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, albums));
        sp.setSelection(Math.max(0, albums.indexOf(m.album)));
        sp.setMinimumHeight(Ui.dp(this,48));
        col.addView(sp);
        col.addView(label(S.t(R.string.s_partage_2)));
        final RadioGroup rg = new RadioGroup(this);
        List<String> shares = Remote.lastAlbums != null
            ? Remote.lastAlbums.shareOptions : new ArrayList<>();
        // Arrays.asList gives a fixed-size list, which is why a new ArrayList is made before a
        // missing current visibility is added.
        if (shares.isEmpty()) shares = java.util.Arrays.asList(Prefs.SHARE_PRIVATE);
        if (!shares.contains(m.visibility)) {
            shares = new ArrayList<>(shares); shares.add(m.visibility);
        }
        for (String sh : shares) {
            RadioButton rb = new RadioButton(this);
            rb.setText(Remote.shareLabel(sh)); rb.setTag(sh);
            // Each radio button gets a generated id so the RadioGroup can track which one is
            // checked.
            rb.setId(View.generateViewId());
            rb.setMinHeight(Ui.dp(this,44));
            rg.addView(rb);
            if (sh.equals(m.visibility)) rb.setChecked(true);
        }
        col.addView(rg);
        // With no album data yet, a background load is started and any error is ignored; the lists
        // in this dialog are already built and are not refreshed by it.
        if (Remote.lastAlbums == null) io.execute(() -> {
            try { Remote.albums(new Api(prefs)); } catch (Exception e) {}
        });
        new AlertDialog.Builder(this).setTitle(S.t(R.string.s_modifier_les_infos)).setView(col)
            .setNegativeButton(S.t(R.string.s_annuler), null)
            .setPositiveButton(S.t(R.string.s_enregistrer), (d, w) -> {
                // The patch always holds media_id and adds title, album and visibility only when
                // they differ from the current values; an empty name keeps the old title.
                JSONObject patch = new JSONObject();
                try {
                    patch.put("media_id", m.id);
                    String t = name.getText().toString().trim();
                    if (!t.isEmpty() && !t.equals(m.title)) patch.put("title", t);
                    String a = String.valueOf(sp.getSelectedItem());
                    if (!a.equals(m.album)) patch.put("album", a);
                    String sv = RemoteView.checkedTag(rg);
                    if (!sv.equals(m.visibility)) patch.put("visibility", sv);
                } catch (Exception ignored) {}
                // A length of 1 or less means only media_id was set, so no request is sent.
                if (patch.length() <= 1) return; // rien n'a changé
                io.execute(() -> {
                    try {
                        // The server's returned media replaces the local item on the main thread;
                        // any failure, including a reply without "media", shows the exception
                        // message.
                        JSONObject out = new Api(prefs).post("edit_media", patch);
                        Remote.Media updated = Remote.media(out.getJSONObject("media"));
                        h.post(() -> { replace(updated);
                            Toast.makeText(this, S.t(R.string.s_modifications_enregistrees_sur_priva), Toast.LENGTH_SHORT).show(); });
                    } catch (Exception e) { h.post(() ->
                        Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show()); }
                });
            }).show();
    }

    private TextView label(String s) {
        TextView t = Ui.text(this, s, 13, 0xFF5F6368, true);
        t.setPadding(0, Ui.dp(this,12), 0, 0);
        return t;
    }

    /**
     * Asks for confirmation, then deletes on io. On success, it drops the cached images and moves
     * to a neighbouring item or closes the screen.
     */
    private void confirmDelete(final Remote.Media m) {
        new AlertDialog.Builder(this)
            .setTitle(S.t(m.video() ? R.string.s_delete_film_q : R.string.s_delete_media_q))
            .setMessage("« " + m.title + S.t(R.string.s_sera_supprime_definitivement_de_priv))
            .setNegativeButton(S.t(R.string.s_annuler), null)
            .setPositiveButton(S.t(R.string.s_supprimer), (d, w) -> io.execute(() -> {
                try {
                    JSONObject p = new JSONObject();
                    // The request sends confirm="delete" along with the id.
                    p.put("media_id", m.id); p.put("confirm", "delete");
                    new Api(prefs).post("delete_media", p);
                    // Cached images for the deleted id are dropped so they cannot be shown again.
                    NetImages.get(this).forget(m.id);
                    h.post(() -> {
                        // The local flag sets the result of this screen, and Remote.changes is
                        // bumped as a shared change counter.
                        changed = true; Remote.changes++;
                        int at = at(m.id);
                        items.remove(at);
                        Toast.makeText(this, S.t(R.string.s_supprime_de_ixtedor), Toast.LENGTH_SHORT).show();
                        // After removing the item shown, the same position shows the next item, or
                        // the new last item when the end was removed: deleting index 2 of 3 shows
                        // index min(2, 1) = 1. When the user has swiped on meanwhile, the item shown
                        // stays, one place lower if the deleted one came before it. An emptied list
                        // closes the screen.
                        if (items.isEmpty()) finish();
                        else show(Math.min(at < index ? index - 1 : index, items.size() - 1));
                    });
                } catch (Exception e) { h.post(() ->
                    Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show()); }
            }))
            .show();
    }

    // Remplace le média de même id par sa version à jour, et le réaffiche s'il est à l'écran.
    private void replace(Remote.Media updated) {
        // Sets the same change markers as a deletion, then redraws the current position if it holds
        // the updated media; the user may have swiped on before the reply.
        changed = true; Remote.changes++;
        int at = at(updated.id);
        items.set(at, updated);
        if (at == index) show(index);
    }

    /** Position d'un média dans la liste, d'après son id. */
    private int at(long id) {
        for (int i = 0; i < items.size(); i++) if (items.get(i).id == id) return i;
        return -1;
    }

    /**
     * The editor returns the updated media as JSON in the "media" extra. Its cached images are
     * forgotten so show() fetches the edited version, and parse errors are silently ignored.
     */
    @Override protected void onActivityResult(int req, int code, Intent data) {
        if (req == REQ_EDIT && code == RESULT_OK && data != null) {
            try {
                Remote.Media updated = Remote.media(new JSONObject(data.getStringExtra("media")));
                NetImages.get(this).forget(updated.id);
                replace(updated);
            } catch (Exception ignored) {}
        }
    }

    /**
     * Every exit, including the back arrow, passes through here, so RESULT_OK is set whenever
     * something was deleted or modified.
     */
    @Override public void finish() {
        if (changed) setResult(RESULT_OK);
        super.finish();
    }

    /**
     * shutdownNow drops queued work and interrupts the running task, but a result already posted
     * to h may still run.
     */
    @Override protected void onDestroy() { super.onDestroy(); io.shutdownNow(); }
}
