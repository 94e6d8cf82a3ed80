/*
 * Provides a two-tab browser for remote photos and albums: a segmented tab selector, a server-side
 * search field, a back crumb, and one ListView whose adapter switches between a month-grouped
 * media grid and a sectioned album-card grid. Navigation is a stack of Scope objects. Every push,
 * pop or tab switch calls render, which reads the top scope and then pages media, fetches or
 * redraws the album home, or lists a year's months. Network calls run one at a time on a single
 * worker thread and post their results back through a main-looper Handler, where a generation
 * counter drops replies meant for a view that has since changed. The static Remote.changes
 * counter, compared against seenChanges, decides when returning to the tab or from the viewer must
 * reload.
 */
package fr.ixtedor.album;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/** Parcours des photos et albums IxteDor. */
final class RemoteView extends LinearLayout {
  /** requestCode de la visionneuse. */
  static final int REQ_VIEWER = 41;

  /**
   * Number of items requested per media page, passed as the page size to Remote.media along with a
   * 1-based page number.
   */
  private static final int PAGE = 90;

  private final Activity act;
  private final Prefs prefs;
  private final NetImages images;
  /**
   * Main-thread handler: every background result is posted through it, so views, the stack and the
   * paging state are only touched on the UI thread.
   */
  private final Handler h = new Handler(android.os.Looper.getMainLooper());
  /**
   * Single worker thread, so requests run in submission order and never overlap; shutdown() stops
   * it.
   */
  private final ExecutorService io = Executors.newSingleThreadExecutor();

  private TextView tabAll, tabAlbums;
  private EditText search;
  private LinearLayout crumb;
  private TextView crumbTitle, crumbAction;
  private ListView list;
  private ProgressBar spinner;
  private TextView empty;

  /** Une portée de navigation : fil d’Ariane en pile (accueil puis album / année). */
  private static final class Scope {
    int kind;                    // 0 = média (grille), 1 = accueil albums, 2 = mois d’une année
    /**
     * Title shown in the crumb bar; query stays empty for the album home and year scopes, which
     * never page media.
     */
    String title = "";
    String query = "";           // requête serveur (kind média)
    Remote.Album album;          // kind média : renommable si non null (et éditable)
    /**
     * Set for a year-months scope and for a whole-year media scope pushed from it.
     */
    Remote.Year year;
  }
  /**
   * Navigation stack whose head (peek) is the scope on screen; setAlbumsMode always leaves exactly
   * one root in it.
   */
  private final Deque<Scope> stack = new ArrayDeque<>();
  /** true = onglet Albums, false = Toutes les photos (conservé pour « retour accueil »). */
  private boolean albumsMode;

  /**
   * Both adapters are created once and kept; render only swaps which one the list shows.
   */
  private final MediaAdapter mediaAdapter = new MediaAdapter();
  private final AlbumAdapter albumAdapter = new AlbumAdapter();
  /**
   * Items loaded so far for the current media scope, in server order; grid rows and the viewer
   * both index into this list directly.
   */
  private final List<Remote.Media> media = new ArrayList<>();
  /**
   * page is the last page received, 0 before the first; hasMore turns false at the server's end or
   * after a failure; loading blocks a second request while one is in flight.
   */
  private int page;
  private boolean hasMore, loading;
  private int gen;                 // invalide les pages obsolètes après changement de vue
  private int seenChanges = -1;    // Remote.changes vus au dernier rendu
  /**
   * Cached album home data. When it is null, loadAlbums shows the spinner. It is reset after a
   * rename or a viewer change so that counts and covers are refetched.
   */
  private Remote.Albums albums;
  /**
   * False until the first onShown with a token, so the first showing always renders whatever
   * seenChanges holds.
   */
  private boolean started;

  /**
   * Builds the whole view tree at once; nothing is loaded until onShown is called.
   */
  RemoteView(Activity act) {
    super(act);
    this.act = act;
    this.prefs = new Prefs(act);
    this.images = NetImages.get(act);
    setOrientation(VERTICAL);
    build();
  }

  private int dp(float v) { return Ui.dp(act, v); }

  /**
   * Builds the fixed layout from top to bottom: tab selector, search pill, crumb bar (hidden at
   * root), then a weight-1 FrameLayout that stacks the list, the empty-state text and a centered
   * spinner.
   */
  private void build() {
    // ── sélecteur pleine largeur « Toutes les photos | Albums » ──
    LinearLayout seg = new LinearLayout(act);
    seg.setPadding(dp(3), dp(3), dp(3), dp(3));
    seg.setBackground(Ui.round(0xFFF1F4F8, 0, 22, act));
    tabAll = segment(S.t(R.string.s_toutes_les_photos));
    tabAlbums = segment(S.t(R.string.s_albums));
    seg.addView(tabAll, new LayoutParams(0, dp(40), 1));
    seg.addView(tabAlbums, new LayoutParams(0, dp(40), 1));
    // Tapping either tab, even the active one, resets the stack to a fresh root and reloads.
    tabAll.setOnClickListener(v -> setAlbumsMode(false));
    tabAlbums.setOnClickListener(v -> setAlbumsMode(true));
    LayoutParams segP = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    segP.setMargins(dp(14), dp(2), dp(14), dp(8));
    addView(seg, segP);

    // ── recherche : pilule légère sur fond clair ──
    search = new EditText(act);
    search.setHint(S.t(R.string.s_rechercher_une_photo_ou_un));
    search.setSingleLine(true);
    search.setTextSize(15);
    search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
    search.setInputType(InputType.TYPE_CLASS_TEXT);
    search.setBackground(Ui.round(0xFFF1F4F8, 0, 22, act));
    search.setPadding(dp(16), 0, dp(16), 0);
    search.setMinHeight(dp(44));
    // Both the IME search action and a hardware Enter key start the search; returning true marks
    // the event handled.
    search.setOnEditorActionListener((v, action, key) -> {
      if (action == EditorInfo.IME_ACTION_SEARCH
          || (key != null && key.getKeyCode() == android.view.KeyEvent.KEYCODE_ENTER)) {
        runSearch();
        return true;
      }
      return false;
    });
    LayoutParams srch = new LayoutParams(LayoutParams.MATCH_PARENT, dp(44));
    srch.setMargins(dp(14), 0, dp(14), dp(6));
    addView(search, srch);

    // ── fil d’Ariane de navigation (« ← titre [Renommer] ») ──
    crumb = new LinearLayout(act);
    crumb.setGravity(Gravity.CENTER_VERTICAL);
    crumb.setPaddingRelative(dp(4), 0, dp(10), 0);
    TextView back = Ui.text(act, "←", 22, 0xFF202124, true);
    back.setGravity(Gravity.CENTER);
    back.setContentDescription(S.t(R.string.s_retour));
    back.setOnClickListener(v -> back());
    crumb.addView(back, new LayoutParams(dp(48), dp(48)));
    crumbTitle = Ui.text(act, "", 17, 0xFF202124, true);
    crumbTitle.setSingleLine(true);
    crumbTitle.setEllipsize(TextUtils.TruncateAt.END);
    crumb.addView(crumbTitle, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
    crumbAction = Ui.text(act, S.t(R.string.s_renommer), 14, 0xFF0E7490, true);
    crumbAction.setPaddingRelative(dp(10), dp(12), dp(6), dp(12));
    crumb.addView(crumbAction);
    crumb.setVisibility(GONE);
    addView(crumb);

    FrameLayout body = new FrameLayout(act);
    list = new ListView(act);
    list.setDivider(null);
    list.setSelector(android.R.color.transparent);
    list.setFastScrollEnabled(true);
    list.setOnScrollListener(new AbsListView.OnScrollListener() {
      @Override public void onScrollStateChanged(AbsListView v, int s) {}
      // Infinite scroll: only while the media grid is shown, more remains and nothing is pending.
      // The next page loads once the last visible line is within four of the end; e.g. total 30,
      // first 20, vis 7 gives 27 >= 26. Counts are adapter lines (headers and rows), not items.
      @Override public void onScroll(AbsListView v, int first, int vis, int total) {
        if (list.getAdapter() == mediaAdapter && hasMore && !loading
            && first + vis >= total - 4) loadMore();
      }
    });
    body.addView(list);
    empty = Ui.text(act, "", 15, 0xFF5F6368, false);
    empty.setGravity(Gravity.CENTER);
    empty.setPadding(dp(32), 0, dp(32), 0);
    body.addView(empty, new FrameLayout.LayoutParams(
        LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    spinner = new ProgressBar(act);
    spinner.setVisibility(GONE);
    body.addView(spinner, new FrameLayout.LayoutParams(dp(40), dp(40), Gravity.CENTER));
    // Height 0 with weight 1 gives the body all the space left under the header controls.
    addView(body, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));

    // Applies the initial styling; albumsMode starts false, so "all photos" is active.
    styleTabs();
  }

  private TextView segment(String label) {
    TextView t = Ui.text(act, label, 14, 0xFF5F6368, true);
    t.setGravity(Gravity.CENTER);
    return t;
  }

  /** Segment actif : pastille blanche + texte coloré, l’autre en texte gris. */
  private void styleTabs() {
    // The active segment gets the white rounded pill and accent text, the other has no background
    // and grey text; only the active one has the "selected" string appended to its content
    // description.
    tabAll.setBackground(albumsMode ? null : Ui.round(0xFFFFFFFF, 0xFFE0E3E7, 20, act));
    tabAll.setTextColor(albumsMode ? 0xFF5F6368 : 0xFF0E7490);
    tabAlbums.setBackground(albumsMode ? Ui.round(0xFFFFFFFF, 0xFFE0E3E7, 20, act) : null);
    tabAlbums.setTextColor(albumsMode ? 0xFF0E7490 : 0xFF5F6368);
    tabAll.setContentDescription(S.t(R.string.s_toutes_les_photos) + (albumsMode ? "" : S.t(R.string.s_selectionne)));
    tabAlbums.setContentDescription(S.t(R.string.s_albums) + (albumsMode ? S.t(R.string.s_selectionne) : ""));
  }

  /** Appelé quand l’onglet redevient visible : rafraîchit si quelque chose a changé entre-temps. */
  void onShown() {
    // Without a token only a connect message is shown; clearing the stack makes the next showing
    // with a token rebuild from a new root.
    if (!prefs.hasToken()) {
      stack.clear();
      list.setAdapter(null);
      crumb.setVisibility(GONE);
      showEmpty(S.t(R.string.s_connectez_l_application_a_votre_2));
      return;
    }
    // Skips any reload when already shown, the change counter has not moved since the last render
    // and a scope is still on the stack; otherwise the counter is recorded before rendering so
    // later checks compare against it.
    if (started && seenChanges == Remote.changes && !stack.isEmpty()) return;
    started = true;
    seenChanges = Remote.changes;
    // An empty stack (first showing or after a token loss) gets a new root for the remembered tab;
    // otherwise the current scope is re-rendered as fresh.
    if (stack.isEmpty()) setAlbumsMode(albumsMode);
    else render(true);
  }

  // ───────────────────────────── navigation (pile) ─────────────────────────────

  /** Racine = une des deux entrées (onglet Photos / Albums) : repart d’une pile propre. */
  private void setAlbumsMode(boolean albums) {
    albumsMode = albums;
    styleTabs();
    stack.clear();
    Scope root = new Scope();
    // Root kind 1 is the album home; kind 0 is the all-photos grid with an empty query.
    root.kind = albumsMode ? 1 : 0;
    stack.push(root);
    render(true);
  }

  private void push(Scope s) { stack.push(s); render(true); }

  /** Recule d’un niveau (retour système) ; false en racine → comportement système normal. */
  boolean back() {
    // At root it returns false so the caller can let the system handle Back; otherwise it pops and
    // renders with fresh=false, which lets the album home reuse cached albums instead of
    // refetching.
    if (stack.size() <= 1) return false;
    stack.pop();
    render(false);
    return true;
  }

  private void runSearch() {
    String q = search.getText().toString().trim();
    InputMethodManager imm = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
    if (imm != null) imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
    // A blank query returns to the current tab's root instead of searching.
    if (q.isEmpty()) {
      setAlbumsMode(albumsMode); // champ vidé : retour à la racine propre
      return;
    }
    // recherche côté serveur : nouvelle portée interrogeant search=
    Scope s = new Scope();
    s.kind = 0;
    s.title = S.t(R.string.s_recherche) + q + " »";
    // The URL-encoded query becomes the server query of a new media scope; each search pushes a
    // level, so Back returns to the scope before it.
    s.query = "search=" + Api.enc(q);
    push(s);
  }

  private void render(boolean fresh) {
    Scope top = stack.peek();
    if (top == null) return;
    boolean root = stack.size() == 1;
    // le fil d’Ariane est masqué à la racine
    crumb.setVisibility(root ? GONE : VISIBLE);
    crumbTitle.setText(top.title);
    // Rename only appears for an album scope whose album is editable; the listener is rebound on
    // every render so it always targets the current top.
    crumbAction.setVisibility(top.album != null && top.album.editable ? VISIBLE : GONE);
    crumbAction.setOnClickListener(v -> renameAlbum(top.album));

    // Bumping gen drops a page or album reply still pending for the scope left, whose spinner goes
    // with it; loadMedia and loadAlbums bump it again.
    gen++;
    spinner.setVisibility(GONE);
    // Dispatches on kind. Media scopes always restart paging from page 1. The album home refetches
    // when fresh or never loaded, otherwise it redraws from cache. A year scope is built from its
    // already loaded Year with no request.
    if (top.kind == 0) {
      loadMedia(top.query, top.album != null || top.year != null);
    } else if (top.kind == 1) {
      if (fresh || albums == null) loadAlbums();
      else showAlbumsRoot();
    } else {
      showYear(top.year);
    }
  }

  // ───────────────────────────── grille de média ─────────────────────────────

  private void loadMedia(String query, boolean hierarchical) {
    // Bumping gen makes any pending page callback for the previous scope return early; resetting
    // loading lets this scope request at once even while an old request is still running.
    gen++;
    media.clear();
    page = 0;
    hasMore = true;
    loading = false; // une page en cours pour l’ancienne vue est ignorée
    list.setAdapter(mediaAdapter);
    mediaAdapter.rebuild();
    showEmpty("");
    loadMore();
  }

  private void loadMore() {
    Scope top = stack.peek();
    // Guards the scroll-listener calls: nothing happens unless the top is a media scope, no page
    // is pending and more remains.
    if (top == null || top.kind != 0 || loading || !hasMore) return;
    loading = true;
    // Scope values are captured on the UI thread before the task is queued, so the worker never
    // reads the stack or the counters.
    final int g = gen;
    final int nextPage = page + 1;
    final String query = top.query;
    if (media.isEmpty()) spinner.setVisibility(VISIBLE);
    io.execute(() -> {
      try {
        Remote.Page p = Remote.media(new Api(prefs), query, nextPage, PAGE);
        h.post(() -> {
          // A changed gen means the result belongs to an abandoned view; it is dropped without
          // touching loading or media, which the new view has already reset.
          if (g != gen) return; // vue changée entre-temps
          loading = false;
          spinner.setVisibility(GONE);
          page = nextPage;
          hasMore = p.hasMore;
          // Items are appended and every line is rebuilt, so a month split across two pages still
          // ends up under one header.
          media.addAll(p.items);
          mediaAdapter.rebuild();
          // A search scope (query starting with search=) and a browse scope show different empty
          // messages.
          showEmpty(media.isEmpty()
              ? (query.startsWith("search=") ? "Aucun résultat." : S.t(R.string.s_aucune_photo_ni_video_ici))
              : "");
        });
      } catch (Exception e) {
        h.post(() -> {
          if (g != gen) return;
          loading = false;
          // With hasMore false the scroll listener stops retrying; re-entering the scope calls
          // loadMedia, which sets it back to true.
          hasMore = false; // pas de rafale de nouvelles tentatives
          spinner.setVisibility(GONE);
          // With nothing on screen the error replaces the grid; with items already shown, a toast
          // keeps them visible.
          if (media.isEmpty()) showEmpty(S.t(R.string.s_impossible_de_charger_les_photos) + e.getMessage()
              + S.t(R.string.s_verifiez_la_connexion_puis_rouvrez));
          else toast(S.t(R.string.s_chargement_interrompu) + e.getMessage());
        });
      }
    });
  }

  /** Ouvre la visionneuse plein écran sur la liste en mémoire. */
  private void openViewer(int index) {
    Remote.viewer = new ArrayList<>(media); // copie de la liste, mêmes index
    // Started for a result with REQ_VIEWER so the host activity can tell this result apart; index
    // is the item's position in media and in the copy.
    act.startActivityForResult(
        new Intent(act, RemoteViewerActivity.class).putExtra("index", index),
        REQ_VIEWER);
  }

  // ───────────────────────────── albums : accueil ─────────────────────────────

  private void loadAlbums() {
    // Pre-incrementing invalidates any pending media page or older album fetch before this fetch
    // starts.
    final int g = ++gen;
    list.setAdapter(albumAdapter);
    // With cached albums the old home stays visible while refreshing; the spinner only appears on
    // the first load.
    spinner.setVisibility(albums == null ? VISIBLE : GONE);
    io.execute(() -> {
      try {
        Remote.Albums a = Remote.albums(new Api(prefs));
        h.post(() -> {
          if (g != gen) return;
          albums = a;
          spinner.setVisibility(GONE);
          showAlbumsRoot();
        });
      } catch (Exception e) {
        h.post(() -> {
          if (g != gen) return;
          spinner.setVisibility(GONE);
          // On failure, cached albums are still shown along with a toast; with no cache, the error
          // becomes the empty message.
          if (albums != null) { showAlbumsRoot(); toast(S.t(R.string.s_albums_non_actualises) + e.getMessage()); }
          else showEmpty(S.t(R.string.s_impossible_de_charger_les_albums) + e.getMessage());
        });
      }
    });
  }

  /**
   * One tile of the album grid. add marks the create-album tile, which is drawn as a plus and
   * never loads a cover.
   */
  private static final class Card {
    String title = "", sub = "", cover;
    String coverKey;   // clé de cache de la couverture
    Runnable click;
    boolean add;
  }

  private Card card(String title, String sub, String cover, Runnable click) {
    Card c = new Card();
    c.title = title;
    c.sub = sub;
    c.cover = cover;
    c.coverKey = coverKey(cover);
    c.click = click;
    return c;
  }

  /** Clé de cache d’une couverture d’album, tirée du paramètre id= de son URL. */
  private static String coverKey(String cover) {
    // Takes the text after the first "id=" up to the next '&' or the end, then appends _cover;
    // e.g. "...?id=abc&s=2" gives "abc_cover". A null URL or one without id= gives null.
    if (cover == null) return null;
    int i = cover.indexOf("id=");
    int amp = i < 0 ? -1 : cover.indexOf('&', i);
    return i < 0 ? null : cover.substring(i + 3, amp < 0 ? cover.length() : amp) + "_cover";
  }

  /**
   * The plural string is used only when n > 1, so 0 and 1 both use the singular.
   */
  private static String count(int n) { return n + S.t(n > 1 ? R.string.s_elements : R.string.s_element); }

  /** Accueil : années puis « Mes albums » et albums partagés. */
  private void showAlbumsRoot() {
    // Builds a flat list that mixes section titles (String) and rows (lists of Cards) for
    // AlbumAdapter.
    list.setAdapter(albumAdapter);
    List<Object> lines = new ArrayList<>();
    Remote.Albums a = albums;
    if (a == null) return;

    // The year section appears only if years were returned; each year card pushes a kind 2 scope
    // carrying its Year, so showYear needs no request.
    if (!a.years.isEmpty()) {
      lines.add(S.t(R.string.s_par_annee));
      List<Card> ycards = new ArrayList<>();
      for (Remote.Year y : a.years)
        ycards.add(card(String.valueOf(y.year), count(y.count), y.cover, () -> {
          Scope s = new Scope();
          s.kind = 2;
          s.title = String.valueOf(y.year);
          s.year = y;
          push(s);
        }));
      lines.addAll(albumAdapter.rows(ycards));
    }

    // Mes albums, précédés de la carte « + » de création
    lines.add(S.t(R.string.s_mes_albums));
    List<Card> mine = new ArrayList<>();
    // The create tile always comes first under Mine, even when the user owns no album.
    Card add = card(S.t(R.string.s_nouvel_album), S.t(R.string.s_creer_sur_ixtedor), null, this::newAlbum);
    add.add = true;
    mine.add(add);
    // The general album is listed only when it holds at least one item.
    if (a.general != null && a.general.count > 0) mine.add(albumCard(a.general));
    for (Remote.Album alb : a.custom) if (alb.mine) mine.add(albumCard(alb));
    lines.addAll(albumAdapter.rows(mine));

    // « Partagés avec le foyer » : albums partagés puis albums des autres membres ;
    // la section est masquée si elle est vide.
    List<Card> shared = new ArrayList<>();
    for (Remote.Album alb : a.shared) shared.add(albumCard(alb));
    // Albums the user does not own are added after the shared ones unless already listed there, so
    // an album in both lists appears once; the contains test relies on Album's equality.
    for (Remote.Album alb : a.custom)
      if (!alb.mine && !a.shared.contains(alb)) shared.add(albumCard(alb));
    if (!shared.isEmpty()) {
      lines.add(S.t(R.string.s_partages_avec_le_foyer));
      lines.addAll(albumAdapter.rows(shared));
    }
    albumAdapter.set(lines);
    // The empty message depends on a.total only, independent of the sections built above.
    showEmpty(a.total == 0 ? S.t(R.string.s_aucune_photo_sur_ixtedor_pour) : "");
  }

  private Card albumCard(Remote.Album alb) {
    // The subtitle is the count plus a marker: for an own album, the shared label if it is shared;
    // for another's album, the owner's name, or the shared label when the owner is empty.
    String sub = count(alb.count)
        + (alb.mine ? (alb.shared ? S.t(R.string.s_partage) : "") : (alb.owner.isEmpty() ? S.t(R.string.s_partage) : S.t(R.string.s_de) + alb.owner));
    return card(display(alb.name), sub, alb.cover, () -> openAlbum(alb));
  }

  /** Nom affiché : la portion après le dernier « / ». */
  private static String display(String name) {
    // Keeps the text after the last " / "; e.g. "Voyages / Été" shows "Été", and a name without
    // the separator is unchanged.
    int i = name.lastIndexOf(" / ");
    return i >= 0 ? name.substring(i + 3) : name;
  }

  private void openAlbum(Remote.Album alb) {
    Scope s = new Scope();
    s.kind = 0;
    s.title = alb.name;
    s.album = alb;
    // Albums with a positive id are queried by id, the others by their URL-encoded full name.
    s.query = alb.id > 0 ? "album_id=" + alb.id : "album=" + Api.enc(alb.name);
    push(s);
  }

  /** Une année : « Toute l’année » puis ses mois. */
  private void showYear(final Remote.Year y) {
    // The first card opens the whole year as a media scope with query annee=<year>; each month is
    // an Album and opens through openAlbum like any other album.
    list.setAdapter(albumAdapter);
    List<Object> lines = new ArrayList<>();
    List<Card> cards = new ArrayList<>();
    cards.add(card(S.t(R.string.s_toute_l_annee) + y.year, count(y.count), y.cover, () -> {
      Scope s = new Scope();
      s.kind = 0;
      s.title = S.t(R.string.s_annee) + y.year;
      s.year = y;
      s.query = "annee=" + y.year;
      push(s);
    }));
    for (Remote.Album m : y.months) cards.add(albumCard(m));
    lines.add(S.t(R.string.s_mois));
    lines.addAll(albumAdapter.rows(cards));
    albumAdapter.set(lines);
    showEmpty("");
  }

  // ───────────────────────────── actions perso ─────────────────────────────

  // choix du partage (boutons radio).
  private RadioGroup shareChoice(List<String> values, String current) {
    // One radio button per value, labelled by Remote.shareLabel and tagged with the raw value for
    // checkedTag; generateViewId gives each button an id the group can track.
    RadioGroup g = new RadioGroup(act);
    for (String v : values) {
      RadioButton rb = new RadioButton(act);
      rb.setText(Remote.shareLabel(v));
      rb.setTag(v);
      rb.setId(View.generateViewId());
      rb.setMinHeight(dp(44)); // cibles tactiles ≥ 44dp
      g.addView(rb);
      if (v.equals(current)) rb.setChecked(true);
    }
    // If current is not among the values, the first option is checked, so some option is always
    // selected when any exists.
    if (g.getCheckedRadioButtonId() == View.NO_ID && g.getChildCount() > 0)
      ((RadioButton) g.getChildAt(0)).setChecked(true);
    return g;
  }

  static String checkedTag(RadioGroup g) {
    // Returns "private" when no button is checked.
    View c = g.findViewById(g.getCheckedRadioButtonId());
    return c == null ? Prefs.SHARE_PRIVATE : String.valueOf(c.getTag());
  }

  private LinearLayout dialogBox() {
    LinearLayout box = new LinearLayout(act);
    box.setOrientation(VERTICAL);
    box.setPadding(dp(22), dp(8), dp(22), 0);
    return box;
  }

  private void newAlbum() {
    LinearLayout box = dialogBox();
    final EditText name = new EditText(act);
    name.setHint(S.t(R.string.s_nom_de_l_album));
    name.setSingleLine(true);
    box.addView(name);
    TextView hint = Ui.text(act, S.t(R.string.s_partage_2), 13, 0xFF5F6368, true);
    hint.setPadding(0, dp(12), 0, 0);
    box.addView(hint);
    // Before the albums are loaded, only private is offered.
    RadioGroup share = shareChoice(
        albums == null ? Collections.singletonList(Prefs.SHARE_PRIVATE) : albums.shareOptions, Prefs.SHARE_PRIVATE);
    box.addView(share);
    new AlertDialog.Builder(act)
        .setTitle(S.t(R.string.s_nouvel_album))
        .setView(box)
        .setNegativeButton(S.t(R.string.s_annuler), null)
        .setPositiveButton(S.t(R.string.s_creer), (d, w) -> {
          String n = name.getText().toString().trim();
          // A blank name is rejected with a toast; the AlertDialog has already dismissed itself,
          // so the user must reopen it.
          if (n.isEmpty()) { toast(S.t(R.string.s_donnez_un_nom_a_l)); return; }
          JSONObject meta = new JSONObject();
          try {
            meta.put("op", "create");
            meta.put("name", n);
            meta.put("visibility", checkedTag(share));
          } catch (Exception ignore) {}
          // On success, bumping Remote.changes signals other views. Matching seenChanges keeps
          // this view's onShown from reloading again, and loadAlbums refreshes the home with the
          // new album.
          call("manage_album", meta, S.t(R.string.s_album) + n + S.t(R.string.s_cree), () -> {
            Remote.changes++;
            seenChanges = Remote.changes;
            loadAlbums();
          });
        }).show();
  }

  private void renameAlbum(final Remote.Album alb) {
    if (alb == null) return;
    LinearLayout box = dialogBox();
    final EditText name = new EditText(act);
    name.setText(display(alb.name));
    name.setSingleLine(true);
    name.setSelectAllOnFocus(true);
    box.addView(name);
    new AlertDialog.Builder(act)
        .setTitle(S.t(R.string.s_renommer_l_album))
        .setView(box)
        .setNegativeButton(S.t(R.string.s_annuler), null)
        .setPositiveButton(S.t(R.string.s_renommer), (d, w) -> {
          String n = name.getText().toString().trim();
          // A blank name is silently ignored.
          if (n.isEmpty()) return;
          JSONObject meta = new JSONObject();
          try {
            meta.put("op", "rename");
            meta.put("name", n);
            // Identifies the album by id when positive, else by its old full name, the same rule
            // openAlbum uses to query it.
            if (alb.id > 0) meta.put("album_id", alb.id);
            else meta.put("old_name", alb.name);
          } catch (Exception ignore) {}
          call("manage_album", meta, S.t(R.string.s_album_renomme), () -> {
            Remote.changes++;
            seenChanges = Remote.changes;
            // Clearing albums forces a refetch when the home next renders. The Album itself is
            // renamed in place and keeps its prefix: "Famille / Noël" renamed to "Fêtes" becomes
            // "Famille / Fêtes".
            albums = null;
            int i = alb.name.lastIndexOf(" / ");
            String newName = i >= 0 ? alb.name.substring(0, i + 3) + n : n;
            alb.name = newName;
            Scope top = stack.peek();
            // If the renamed album is on screen, its crumb title and query are updated before
            // render(true) reloads it; an id-based query stays the same.
            if (top != null && top.album == alb) {
              top.title = newName; // fil d’Ariane mis à jour sur place
              top.query = alb.id > 0 ? "album_id=" + alb.id : "album=" + Api.enc(alb.name);
            }
            render(true);
          });
        }).show();
  }

  /** Appel API hors thread UI, puis toast et suite éventuelle. */
  private void call(String op, JSONObject meta, String okMsg, Runnable onOk) {
    // The request runs on the worker; the toast and onOk then run on the main thread. On failure
    // only the exception message is shown and onOk is skipped. There is no gen check, so onOk runs
    // even if the user has navigated away.
    io.execute(() -> {
      try {
        new Api(prefs).post(op, meta);
        h.post(() -> {
          toast(okMsg);
          if (onOk != null) onOk.run();
        });
      } catch (Exception e) {
        h.post(() -> toast(e.getMessage()));
      }
    });
  }

  private void showEmpty(String msg) {
    empty.setText(msg);
    // An empty string hides the text so the list shows through.
    empty.setVisibility(msg.isEmpty() ? GONE : VISIBLE);
  }

  private void toast(String m) { Toast.makeText(act, m, Toast.LENGTH_LONG).show(); }

  /** Retour de la visionneuse : re-rend la portée courante si des changements ont eu lieu. */
  void onViewerResult() {
    // Comparing counters instead of a flag catches any number of changes made in the viewer; the
    // fresh render reloads the current scope, and the album home refetches because albums is now
    // null.
    if (seenChanges != Remote.changes) {
      seenChanges = Remote.changes;
      albums = null;    // décomptes et couvertures d’albums périmés
      render(true);
    }
  }

  /**
   * shutdownNow interrupts a running request and drops queued ones; later io.execute calls are
   * rejected by the executor.
   */
  void shutdown() { io.shutdownNow(); }

  // ───────────────────────────── adapters de grille ─────────────────────────────

  /** Adapter à lignes hétérogènes (séparateur de mois / rangée d’items) → scroll unique. */
  private final class MediaAdapter extends BaseAdapter {
    /**
     * Each line is either a month header or an int[] holding a half-open item range [from, to)
     * into media.
     */
    private final List<Object> lines = new ArrayList<>(); // String mois | int[]{from,to}
    int cols = 4;

    void rebuild() {
      lines.clear();
      // Columns are the width in dp divided by 96, clamped to 3..8; e.g. 1080 px at density 2.625
      // is 411 dp, and 411/96 = 4. The count is recomputed on each rebuild, so it follows
      // rotation.
      cols = Math.max(3, Math.min(8,
          (int) (getResources().getDisplayMetrics().widthPixels
              / getResources().getDisplayMetrics().density) / 96));
      String curMonth = null;
      int groupStart = -1;
      // Consecutive items with the same label share a header; a header is added whenever the label
      // differs from the previous item's, so months ordered A, A, B, A give three headers.
      for (int i = 0; i < media.size(); i++) {
        long ms = media.get(i).createdMs;
        // Sans date : un libellé commun, jamais un label par item
        String month = ms > 0 ? Ui.monthLabel(ms) : S.t(R.string.s_sans_date);
        if (!month.equals(curMonth)) {
          if (groupStart >= 0) addRows(groupStart, i);
          lines.add(month);
          groupStart = i;
          curMonth = month;
        }
      }
      // Closes the last group; with an empty media list no lines are produced.
      if (groupStart >= 0) addRows(groupStart, media.size());
      notifyDataSetChanged();
    }

    private void addRows(int from, int to) {
      // Splits [from, to) into rows of cols items; e.g. 0 to 10 with 4 columns gives [0,4), [4,8),
      // [8,10).
      for (int i = from; i < to; i += cols) lines.add(new int[]{i, Math.min(to, i + cols)});
    }

    @Override public int getCount() { return lines.size(); }
    @Override public Object getItem(int p) { return lines.get(p); }
    @Override public long getItemId(int p) { return p; }
    @Override public int getViewTypeCount() { return 2; }
    /**
     * Headers are type 0 and rows type 1, so the ListView only recycles like with like.
     */
    @Override public int getItemViewType(int p) { return lines.get(p) instanceof String ? 0 : 1; }

    @Override
    public View getView(final int pos, View cv, ViewGroup parent) {
      Object line = lines.get(pos);
      if (line instanceof String) {
        TextView head = cv instanceof TextView ? (TextView) cv
            : Ui.text(act, "", 15, 0xFF202124, true);
        head.setPadding(dp(16), dp(18), dp(16), dp(8));
        head.setText((String) line);
        return head;
      }
      int[] range = (int[]) line;
      // A recycled row is reused only if its cell count matches the current cols; otherwise a new
      // row is built.
      LinearLayout row = cv instanceof LinearLayout && ((LinearLayout) cv).getChildCount() == cols
          ? (LinearLayout) cv : newRow();
      for (int c = 0; c < cols; c++) {
        RemoteCell cell = (RemoteCell) row.getChildAt(c);
        int idx = range[0] + c;
        if (idx < range[1]) {
          final Remote.Media it = media.get(idx);
          cell.setVisibility(VISIBLE);
          cell.bind(it);
          images.load(it.cacheKey("thumb"), it.thumb, cell, 320);
          // idx is fixed per loop pass, so each cell opens the viewer at its own item.
          cell.setOnClickListener(v -> openViewer(idx));
        } else {
          // INVISIBLE rather than GONE keeps the weights, so cells in a short last row keep the
          // same width as full rows.
          cell.setVisibility(INVISIBLE);
          cell.bind(null);
          cell.setOnClickListener(null);
        }
      }
      return row;
    }

    private LinearLayout newRow() {
      LinearLayout row = new LinearLayout(act);
      row.setLayoutParams(new AbsListView.LayoutParams(
          LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
      // 1.5 dp margin on every side of each cell.
      int m = Ui.dp(act, 1.5f);
      for (int c = 0; c < cols; c++) {
        RemoteCell cell = new RemoteCell(act);
        LayoutParams lp = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
        lp.setMargins(m, m, m, m);
        row.addView(cell, lp);
      }
      return row;
    }
  }

  private final class AlbumAdapter extends BaseAdapter {
    /**
     * Each line is either a section title or a list of up to cols Cards.
     */
    private List<Object> lines = new ArrayList<>(); // String titre | List<Card>
    int cols = 2;

    List<Object> rows(List<Card> cards) {
      // Columns are the width in dp divided by 170, clamped to 2..5; 411 dp gives 2. The count is
      // set as a side effect of rows(), so rows must be built with the count getView will use.
      cols = Math.max(2, Math.min(5,
          (int) (getResources().getDisplayMetrics().widthPixels
              / getResources().getDisplayMetrics().density) / 170));
      List<Object> out = new ArrayList<>();
      for (int i = 0; i < cards.size(); i += cols)
        out.add(new ArrayList<>(cards.subList(i, Math.min(cards.size(), i + cols))));
      return out;
    }

    /**
     * Replaces the list reference and redraws; the caller's list becomes the adapter's data.
     */
    void set(List<Object> l) { lines = l; notifyDataSetChanged(); }

    @Override public int getCount() { return lines.size(); }
    @Override public Object getItem(int p) { return lines.get(p); }
    @Override public long getItemId(int p) { return p; }
    @Override public int getViewTypeCount() { return 2; }
    @Override public int getItemViewType(int p) { return lines.get(p) instanceof String ? 0 : 1; }

    @Override
    @SuppressWarnings("unchecked")
    public View getView(int pos, View cv, ViewGroup parent) {
      Object line = lines.get(pos);
      if (line instanceof String) {
        TextView head = cv instanceof TextView ? (TextView) cv
            : Ui.text(act, "", 16, 0xFF202124, true);
        head.setPadding(dp(16), dp(18), dp(16), dp(6));
        head.setText((String) line);
        return head;
      }
      List<Card> cards = (List<Card>) line;
      LinearLayout row = cv instanceof LinearLayout && ((LinearLayout) cv).getChildCount() == cols
          ? (LinearLayout) cv : newRow();
      for (int c = 0; c < cols; c++) {
        LinearLayout tile = (LinearLayout) row.getChildAt(c);
        CoverView cover = (CoverView) tile.getChildAt(0);
        TextView title = (TextView) tile.getChildAt(1);
        TextView sub = (TextView) tile.getChildAt(2);
        if (c < cards.size()) {
          final Card k = cards.get(c);
          tile.setVisibility(VISIBLE);
          cover.bind(k.coverKey, k.add);
          // Covers load at size 480; the create tile skips loading since it has no cover.
          if (!k.add) images.load(k.coverKey, k.cover, cover, 480);
          title.setText(k.title);
          sub.setText(k.sub);
          tile.setContentDescription(k.title + ", " + k.sub);
          // k is captured per tile, so each tile runs its own card's action.
          tile.setOnClickListener(v -> k.click.run());
        } else {
          tile.setVisibility(INVISIBLE);
          tile.setOnClickListener(null);
          // Binding a null key drops any bitmap held by the hidden tile.
          cover.bind(null, false);
        }
      }
      return row;
    }

    private LinearLayout newRow() {
      LinearLayout row = new LinearLayout(act);
      row.setLayoutParams(new AbsListView.LayoutParams(
          LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
      row.setPadding(dp(10), 0, dp(10), 0);
      for (int c = 0; c < cols; c++) {
        // colonne = couverture carrée + titre + décompte
        LinearLayout tile = new LinearLayout(act);
        tile.setOrientation(VERTICAL);
        tile.setPadding(dp(6), dp(6), dp(6), dp(10));
        tile.addView(new CoverView(act), new LayoutParams(
            LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        TextView title = Ui.text(act, "", 14, 0xFF202124, true);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setPaddingRelative(dp(2), dp(6), 0, 0);
        tile.addView(title);
        TextView sub = Ui.text(act, "", 12, 0xFF5F6368, false);
        sub.setSingleLine(true);
        sub.setEllipsize(TextUtils.TruncateAt.END);
        sub.setPaddingRelative(dp(2), 0, 0, 0);
        tile.addView(sub);
        row.addView(tile, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
      }
      return row;
    }
  }

  /** Couverture d'album : carré arrondi avec image recadrée, ou « + » sur fond bleu clair. */
  static final class CoverView extends View implements NetImages.Target {
    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Path clip = new Path();
    private final Rect src = new Rect();
    private final RectF dst = new RectF();
    private final float d;
    private String key;
    private boolean add;
    private Bitmap bmp;

    CoverView(Context c) {
      super(c);
      d = c.getResources().getDisplayMetrics().density;
    }

    void bind(String key, boolean add) {
      // The bitmap is kept only when the same key is rebound, so a recycled tile showing the same
      // album keeps its image.
      if (key == null || !key.equals(this.key)) bmp = null; // autre clé : l’ancienne image ne vaut plus
      this.key = key;
      this.add = add;
      invalidate();
    }

    /**
     * Reports the key this view is currently bound to, as NetImages.Target requires.
     */
    @Override public String boundKey() { return key; }

    @Override public void setBitmap(Bitmap b) {
      bmp = b;
      invalidate();
    }

    @Override
    protected void onMeasure(int wSpec, int hSpec) {
      int w = MeasureSpec.getSize(wSpec);
      // Height is forced to the given width, so the cover is a square the width of its tile
      // column.
      setMeasuredDimension(w, w); // carré
    }

    @Override
    protected void onDraw(Canvas canvas) {
      float w = getWidth(), h = getHeight();
      dst.set(0, 0, w, h);
      clip.reset();
      // Clips to a square with 14 dp rounded corners; save and restore limit the clip to the fill
      // and the bitmap, and the plus is drawn after restore.
      clip.addRoundRect(dst, 14 * d, 14 * d, Path.Direction.CW);
      canvas.save();
      canvas.clipPath(clip);
      canvas.drawColor(add ? 0xFFE0F2F7 : 0xFFE8EAED);
      if (bmp != null) {
        // crop carré centré
        int bw = bmp.getWidth(), bh = bmp.getHeight(), s = Math.min(bw, bh);
        src.set((bw - s) / 2, (bh - s) / 2, (bw + s) / 2, (bh + s) / 2);
        canvas.drawBitmap(bmp, src, dst, p);
      }
      canvas.restore();
      if (add) {
        p.setColor(0xFF0E7490);
        p.setStrokeWidth(4 * d);
        p.setStrokeCap(Paint.Cap.ROUND);
        // Each plus arm extends min(w, h)/7 from the center, drawn with a 4 dp stroke and round
        // caps.
        float cx = w / 2, cy = h / 2, len = Math.min(w, h) / 7;
        canvas.drawLine(cx - len, cy, cx + len, cy, p);
        canvas.drawLine(cx, cy - len, cx, cy + len, p);
      }
    }
  }

  /** Cellule de la grille : miniature carrée + pastilles vidéo et partagé. */
  static final class RemoteCell extends View implements NetImages.Target {
    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Rect src = new Rect();
    private final RectF dst = new RectF();
    private final Path path = new Path();
    private final float d;
    private Remote.Media item;
    private Bitmap bmp;

    RemoteCell(Context c) {
      super(c);
      d = c.getResources().getDisplayMetrics().density;
    }

    void bind(Remote.Media it) {
      // The bitmap is cleared only when a different Media object is bound; the test compares
      // references, not content.
      if (item != it) bmp = null;
      item = it;
      // The accessibility text combines title, type and, for items of others, the owner; it is
      // cleared when unbound.
      setContentDescription(it == null ? null : it.title + (it.video() ? S.t(R.string.s_video) : S.t(R.string.s_photo))
          + (it.mine ? "" : S.t(R.string.s_partage_par) + it.owner));
      invalidate();
    }

    @Override public String boundKey() {
      // Same key that MediaAdapter passes to images.load for this item.
      return item == null ? null : item.cacheKey("thumb");
    }

    @Override public void setBitmap(Bitmap b) {
      bmp = b;
      invalidate();
    }

    @Override
    protected void onMeasure(int wSpec, int hSpec) {
      int w = MeasureSpec.getSize(wSpec);
      setMeasuredDimension(w, w); // cellule carrée
    }

    @Override
    protected void onDraw(Canvas canvas) {
      float w = getWidth(), h = getHeight();
      if (bmp == null) {
        canvas.drawColor(0xFFE8EAED); // gris en attendant la miniature
      } else {
        int bw = bmp.getWidth(), bh = bmp.getHeight(), s = Math.min(bw, bh);
        src.set((bw - s) / 2, (bh - s) / 2, (bw + s) / 2, (bh + s) / 2);
        dst.set(0, 0, w, h);
        canvas.drawBitmap(bmp, src, dst, p);
      }
      if (item == null) return;

      // Videos get a white play triangle 9 dp wide and 10 dp tall near the top-right, with a
      // shadow that is cleared afterwards so later draws with the same Paint are unaffected.
      if (item.video()) {
        p.setColor(0xFFFFFFFF);
        p.setShadowLayer(3 * d, 0, 0, 0xAA000000);
        float left = w - 16 * d, top = 7 * d;
        path.reset();
        path.moveTo(left, top);
        path.lineTo(left + 9 * d, top + 5 * d);
        path.lineTo(left, top + 10 * d);
        path.close();
        canvas.drawPath(path, p);
        p.clearShadowLayer();
      }
      if (!item.mine) {
        // pastille « partagé » : silhouette blanche sur disque coloré
        float cx = 8 * d + 5 * d, cy = h - 8 * d - 5 * d, r = 8 * d;
        p.setColor(0xFFFFFFFF);
        canvas.drawCircle(cx, cy, r + 1.5f * d, p);
        p.setColor(0xFF0E7490);
        canvas.drawCircle(cx, cy, r, p);
        p.setColor(0xFFFFFFFF);
        canvas.drawCircle(cx, cy - 2.2f * d, 2.4f * d, p);                   // tête
        canvas.drawRect(cx - 4 * d, cy + 1.5f * d, cx + 4 * d, cy + 4.5f * d, p); // corps
      }
    }
  }
}
