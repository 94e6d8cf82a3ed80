/*
 * Prefs' first-run and new-only rules: the first run backs up only what is new from today's
 * midnight until a choice is made; turning new-only on starts now unless a threshold exists, off
 * means the full history; the first connection moves a default threshold to the current day once.
 */
package fr.ixtedor.album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrefsTest {

    @Test public void firstRunIsNewOnlyFromMidnightUntilAChoiceIsMade() {
        Prefs p = new Prefs(Phone.setUp());
        p.applyFirstRunDefault();
        assertTrue(p.newOnly());
        assertEquals(midnight(), p.sinceMs());
        p.setNewOnly(false);
        p.applyFirstRunDefault();
        assertFalse(p.newOnly());
        assertEquals(0, p.sinceMs());
    }

    @Test public void newOnlyStartsNowUnlessAThresholdExists() {
        Prefs p = new Prefs(Phone.setUp());
        p.applyFirstRunDefault();
        p.setNewOnly(true);
        assertEquals(midnight(), p.sinceMs());
        p.setNewOnly(false);
        long before = System.currentTimeMillis();
        p.setNewOnly(true);
        assertTrue(p.sinceMs() >= before && p.sinceMs() <= System.currentTimeMillis());
    }

    @Test public void firstConnectionMovesADefaultThresholdToTodayOnce() {
        TimeZone tz = TimeZone.getDefault();
        try {
            Prefs p = new Prefs(Phone.setUp());
            TimeZone.setDefault(TimeZone.getTimeZone("Pacific/Kiritimati"));   // installée un autre jour
            p.applyFirstRunDefault();
            long installed = p.sinceMs();
            TimeZone.setDefault(TimeZone.getTimeZone("Pacific/Pago_Pago"));
            p.refreshFirstRunSince();
            assertNotEquals(installed, p.sinceMs());
            assertEquals(midnight(), p.sinceMs());
            TimeZone.setDefault(TimeZone.getTimeZone("Pacific/Kiritimati"));
            p.refreshFirstRunSince();
            assertNotEquals(installed, p.sinceMs());
        } finally {
            TimeZone.setDefault(tz);
        }
    }

    private static long midnight() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }
}
