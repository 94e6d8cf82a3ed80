/*
 * Connecting the account, through SettingsActivity's first card against the stub server:
 * a pairing code saves a pbm_ token and shows the account and its quota; an empty field with no
 * saved token asks for the access code; an unknown code shows the server's message.
 */
package fr.ixtedor.album;

import static fr.ixtedor.album.Screen.find;
import static fr.ixtedor.album.Screen.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    @ClassRule public static final StubServer STUB = new StubServer();

    @Test public void pairingCodeSavesTokenAndShowsAccountAndQuota() throws Exception {
        SettingsActivity a = settings();
        String shown = test(a, "ABCD-2345");
        assertTrue(shown, shown.startsWith(S.t(R.string.s_connecte_au_compte_de) + "Camille ("));
        assertTrue(shown, shown.endsWith(" / 2 " + S.t(R.string.s_unit_gb) + ")"));
        assertTrue(new Prefs(a).token().startsWith("pbm_"));
        assertTrue(find(a, TextView.class, S.t(R.string.s_jeton_enregistre)).getText().toString()
                .endsWith(S.t(R.string.s_compte) + "Camille"));
    }

    @Test public void emptyFieldWithoutTokenAsksForTheCode() throws Exception {
        assertEquals("✗ " + S.t(R.string.s_saisissez_le_code_d_acces), test(settings(), ""));
    }

    @Test public void unknownCodeShowsTheServerMessage() throws Exception {
        assertEquals("✗ Code d'accès inconnu : créez-en un sur Ixtedor.", test(settings(), "ZZZZ-2222"));
    }

    private static SettingsActivity settings() {
        Phone.setUp();
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    /** Saisit le texte, presse « Tester la connexion » et attend le résultat affiché. */
    private static String test(SettingsActivity a, String typed) throws InterruptedException {
        find(a, EditText.class, null).setText(typed);
        find(a, TextView.class, S.t(R.string.s_tester_la_connexion)).performClick();
        TextView result = find(a, TextView.class, S.t(R.string.s_connexion_a));
        String waiting = result.getText().toString();
        until(() -> !result.getText().toString().equals(waiting));
        return result.getText().toString();
    }
}
