/*
 * The settings screen of one placed widget, built in code, for the widget id the launcher or the
 * widget's gear hands over in AppWidgetManager.EXTRA_APPWIDGET_ID. A subclass supplies the texts
 * and choices through the abstract hooks, each handed a fallback text; the screen offers the tap
 * action, an optional element list, the theme and the background transparency, each starting from
 * what WStyle holds for that widget. Saving writes WStyle, asks the subclass to redraw and ends
 * with RESULT_OK; any other way out leaves the RESULT_CANCELED set at start, as Android's widget
 * configuration expects.
 */
package fr.ixtedor.album;

import android.app.Activity;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.List;
import java.util.function.IntConsumer;

/** Écran de réglage d'un widget : action au toucher, élément, apparence et transparence. */
public abstract class WBase extends Activity {

    /** Texte de repli remis à chaque crochet de la sous-classe. */
    private static final String FALLBACK = "";

    private int widgetId;
    /** Choix en cours, partis de ce que WStyle garde pour ce widget. */
    private int click, theme, transparency;
    /** Élément choisi ; null sans liste d'éléments. */
    private Long element;

    /** Ouvre l'écran donné pour ce widget ; le code de requête le distingue des autres widgets. */
    static PendingIntent pendingFor(Context c, Class<? extends WBase> screen, int widgetId) {
        return PendingIntent.getActivity(c, widgetId,
                new Intent(c, screen).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /** Texte d'introduction sous le titre. */
    protected abstract String intro(String fallback);
    /** Titre de la liste d'éléments ; null : pas de liste. */
    protected abstract String elementTitle(String fallback);
    /** Texte affiché quand la liste d'éléments est vide. */
    protected abstract String elementsEmpty(String fallback);
    /** Libellés des actions au toucher ; l'index est la valeur enregistrée. */
    protected abstract String[] clickLabels(String fallback);
    /** Éléments proposés, chacun {id, libellé}. */
    protected abstract List<Object[]> elements(String fallback);
    /** Élément retenu quand aucun n'est enregistré. */
    protected abstract long defaultElement(String fallback);
    /** Redessine le widget après l'enregistrement. */
    protected abstract void redraw(String fallback, int widgetId);

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        widgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);
        // Quitter sans enregistrer annule la pose du widget.
        setResult(RESULT_CANCELED, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
        click = WStyle.click(this, widgetId);
        theme = WStyle.theme(this, widgetId);
        transparency = WStyle.transparency(this, widgetId);

        ScrollView scroll = new ScrollView(this);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(Ui.dp(this, 16), Ui.dp(this, 8), Ui.dp(this, 16), Ui.dp(this, 32));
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
        head.addView(Ui.text(this, S.t(R.string.s_regler_ce_widget), 22, -14671580, true));
        root.addView(head);
        TextView intro = Ui.text(this, intro(FALLBACK), 14, -10525848, false);
        intro.setPadding(0, Ui.dp(this, 8), 0, 0);
        root.addView(intro);

        root.addView(label(S.t(R.string.s_action_au_toucher)));
        root.addView(choices(clickLabels(FALLBACK), click, i -> click = i));

        String elementTitle = elementTitle(FALLBACK);
        if (elementTitle != null) {
            root.addView(label(elementTitle));
            element = WStyle.element(this, widgetId, defaultElement(FALLBACK));
            List<Object[]> all = elements(FALLBACK);
            if (all == null || all.isEmpty()) {
                root.addView(Ui.text(this, elementsEmpty(FALLBACK), 14, -10525848, false));
            } else {
                String[] labels = new String[all.size()];
                int checked = -1;
                for (int i = 0; i < labels.length; i++) {
                    labels[i] = String.valueOf(all.get(i)[1]);
                    if (((Number) all.get(i)[0]).longValue() == element) checked = i;
                }
                root.addView(choices(labels, checked, i -> element = ((Number) all.get(i)[0]).longValue()));
            }
        }

        // Les choix suivent l'ordre WStyle.AUTO, LIGHT, DARK, ANTHRACITE.
        root.addView(label(S.t(R.string.s_apparence)));
        root.addView(choices(new String[] {
                S.t(R.string.s_auto_clair_sombre_selon_le), S.t(R.string.s_clair),
                S.t(R.string.s_sombre), S.t(R.string.s_anthracite_pro),
        }, theme, i -> theme = i));

        TextView transpLabel = label("");
        root.addView(transpLabel);
        SeekBar seek = new SeekBar(this);
        seek.setMax(100);
        seek.setProgress(transparency);
        transpLabel.setText(S.t(R.string.s_transparence_du_fond) + " : " + transparency + " %");
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar s, int p, boolean fromUser) {
                transparency = p;
                transpLabel.setText(S.t(R.string.s_transparence_du_fond) + " : " + p + " %");
            }
            @Override public void onStartTrackingTouch(SeekBar s) {}
            @Override public void onStopTrackingTouch(SeekBar s) {}
        });
        root.addView(seek);

        View save = Ui.button(this, S.t(R.string.s_enregistrer), true);
        save.setOnClickListener(v -> save());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = Ui.dp(this, 20);
        root.addView(save, lp);

        setContentView(scroll);
    }

    /** Enregistre les choix, redessine et rend le widget au lanceur. */
    private void save() {
        WStyle.save(this, widgetId, click, theme, transparency, element);
        redraw(FALLBACK, widgetId);
        setResult(RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
        finish();
    }

    private TextView label(String s) {
        TextView t = Ui.text(this, s, 13, -10525848, true);
        t.setPadding(0, Ui.dp(this, 16), 0, Ui.dp(this, 4));
        return t;
    }

    /** Un choix parmi des libellés ; {@code pick} reçoit l'index choisi. */
    private RadioGroup choices(String[] labels, int checked, IntConsumer pick) {
        RadioGroup g = new RadioGroup(this);
        for (int i = 0; i < labels.length; i++) {
            RadioButton r = new RadioButton(this);
            r.setText(labels[i]);
            r.setTextSize(15);
            r.setMinHeight(Ui.dp(this, 44));
            r.setId(View.generateViewId());
            g.addView(r);
            if (i == checked) r.setChecked(true);
            int index = i;
            r.setOnCheckedChangeListener((v, on) -> { if (on) pick.accept(index); });
        }
        return g;
    }
}
