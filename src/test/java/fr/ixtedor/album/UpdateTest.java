/*
 * The app update, against the stub server announcing version 1.20.0 (code 120) in ping's
 * `app`: a connection test in SettingsActivity keeps it, the settings' update card shows it,
 * "Mettre à jour" downloads and checks it, and the installer intent carries ApkProvider's URI,
 * which ApkProvider opens read-only. Then a file whose SHA-256 differs from the announced one is
 * refused and removed, and AutoUpdate notifies a newer version once.
 */
package fr.ixtedor.album;

import static fr.ixtedor.album.Screen.find;
import static fr.ixtedor.album.Screen.sha256;
import static fr.ixtedor.album.Screen.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import java.io.InputStream;

import org.json.JSONObject;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * The ClassRule starts one stub server for the whole class, so every test here shares it and
     * whatever state it keeps between tests.
     */
    @ClassRule public static final StubServer STUB = new StubServer();

    @Test public void announcedVersionIsDownloadedCheckedAndOpenedByTheInstaller() throws Exception {
        Application app = Phone.setUp();
        SettingsActivity first = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        find(first, EditText.class, null).setText("ABCD-2345");
        find(first, TextView.class, S.t(R.string.s_tester_la_connexion)).performClick();
        TextView result = find(first, TextView.class, S.t(R.string.s_connexion_a));
        // The connection result is set asynchronously, so until polls the label rather than
        // asserting at once; the connected prefix marks a successful ping.
        until(() -> result.getText().toString().startsWith(S.t(R.string.s_connecte_au_compte_de)));

        // A second SettingsActivity is built so that its update card is drawn after the ping's
        // announcement has been stored.
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Each label is found by its prefix text; the full text is that prefix followed directly
        // by the version, here 1.19.0 installed and 1.20.0 announced.
        assertEquals(S.t(R.string.au_installed) + "1.19.0", find(a, TextView.class, S.t(R.string.au_installed)).getText().toString());
        assertEquals(S.t(R.string.s_nouvelle_version) + "1.20.0", find(a, TextView.class, S.t(R.string.s_nouvelle_version)).getText().toString());

        // With checkActivities(true), Robolectric makes startActivity throw unless some activity
        // resolves the intent. So a fake installer is registered with a filter matching
        // ACTION_VIEW, the APK MIME type, the default category and the content scheme. Install
        // requests are allowed as well.
        shadowOf(app).checkActivities(true);
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        ComponentName installer = new ComponentName("com.android.packageinstaller", "InstallStart");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(installer);
        IntentFilter apk = new IntentFilter(Intent.ACTION_VIEW, "application/vnd.android.package-archive");
        apk.addCategory(Intent.CATEGORY_DEFAULT);
        apk.addDataScheme("content");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(installer, apk);
        find(a, TextView.class, S.t(R.string.s_mettre_a_jour)).performClick();
        // Waits for the download and hash check to finish; peek leaves the recorded intent for
        // getNextStartedActivity below.
        until(() -> shadowOf(a).peekNextStartedActivity() != null);

        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        // The file name carries the announced code 120 under ApkProvider's authority.
        assertEquals(Uri.parse("content://fr.ixtedor.album.apk/ixtedor-album-120.apk"), i.getData());
        // Without this grant the installer could not read the provider's URI.
        assertTrue((i.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Registers ApkProvider under its authority so the content resolver can reach it in this
        // test.
        Robolectric.setupContentProvider(ApkProvider.class, "fr.ixtedor.album.apk");
        byte[] got;
        try (InputStream in = app.getContentResolver().openInputStream(i.getData())) { got = in.readAllBytes(); }
        // The served bytes must hash to the stored announcement's sha256; the empty default would
        // never equal a real digest.
        assertEquals(Updates.sp(app).getString("sha256", ""), sha256(got));
        // Write access is refused: mode "rw" must throw.
        assertThrows(SecurityException.class, () -> app.getContentResolver().openFileDescriptor(i.getData(), "rw"));
    }

    @Test public void fileNotMatchingItsSha256IsRefusedAndRemoved() throws Exception {
        Application app = Phone.setUp();
        // The announced hash is that of an empty byte array, so any non-empty download fails the
        // check.
        Updates.store(app, new JSONObject().put("version", "1.20.0").put("code", 120).put("sha256", sha256(new byte[0]))
                .put("url", "https://photos.example/medias/file.php?id=app&kind=download&v=120"));
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        find(a, TextView.class, S.t(R.string.s_mettre_a_jour)).performClick();
        // ProgressDialog is itself an AlertDialog, so the wait skips the download's progress
        // dialog and stops at the next dialog, the error.
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        assertEquals(S.t(R.string.upd_invalid), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The rejected file must be deleted, leaving the download directory empty.
        assertArrayEquals(new String[0], Installer.dir(app).list());
        assertEquals(null, shadowOf(a).getNextStartedActivity());
    }

    @Test public void newerVersionIsNotifiedOnceOpeningTheSettings() throws Exception {
        Application app = Phone.setUp();
        // Only version and code are stored, with no hash or URL, since a notification needs no
        // download.
        Updates.store(app, new JSONObject().put("version", "1.20.0").put("code", 120));
        AutoUpdate.init(app);
        // The second init must not post again; the count of 1 below proves it.
        AutoUpdate.init(app);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        // contentIntent is a PendingIntent; its shadow returns the wrapped intent, which must open
        // SettingsActivity.
        Intent open = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals(SettingsActivity.class.getName(), open.getComponent().getClassName());
    }
}
