package fr.ixtedor.album;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;

import java.util.List;

/** Écran de réglage d'un widget. */
public abstract class WBase extends Activity {
    static PendingIntent pendingFor(Context c, Class<? extends WBase> screen, int widgetId) { return null; }
    protected abstract String intro(String fallback);
    protected abstract String elementTitle(String fallback);
    protected abstract String elementsEmpty(String fallback);
    protected abstract String[] clickLabels(String fallback);
    protected abstract List<Object[]> elements(String fallback);
    protected abstract long defaultElement(String fallback);
    protected abstract void redraw(String fallback, int widgetId);
}
