/*
 * Supplies its base class WBase with the text and choices for a picker limited to the tap action.
 * It offers three click labels and no element list: the title and list are null, the empty text is
 * blank and the default element is 0. After a save, redraw refreshes every album widget rather
 * than only widgetId.
 */
package fr.ixtedor.album;

import android.app.PendingIntent;
import android.content.Context;

import java.util.List;

/** Configuration screen of the album widget: a small picker that lets the user
 * decide what tapping the widget does. It offers no element choice. */
public class WidgetConfigure extends WBase {

    static PendingIntent pending(Context c, int widgetId) {
        return pendingFor(c, WidgetConfigure.class, widgetId);
    }

    @Override protected String intro(String fallback) {
        return S.t(R.string.s_choisissez_ce_que_fait_le);
    }

    @Override protected String elementTitle(String fallback) { return null; }

    @Override protected String elementsEmpty(String fallback) { return ""; }

    /**
     * The label order is the order the base class shows the choices in.
     */
    @Override protected String[] clickLabels(String fallback) {
        return new String[] {
                S.t(R.string.s_ouvrir_l_application),
                S.t(R.string.s_lancer_la_sauvegarde_maintenant),
                S.t(R.string.s_ouvrir_la_connexion_et_les),
        };
    }

    @Override protected List<Object[]> elements(String fallback) { return null; }

    @Override protected long defaultElement(String fallback) { return 0L; }

    @Override protected void redraw(String fallback, int widgetId) {
        AlbumWidget.updateAll(this);
    }
}
