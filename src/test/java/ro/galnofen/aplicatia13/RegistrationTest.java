/*
 * Tests registration and the settings upload against a SettingsServer, whose settings map holds
 * the last upload for each device id. register() runs RegistrationIntentService and, when the
 * registration toast starts with "G ", waits for the toast shown by the upload's answer. The cases
 * cover a good upload, a later user change through the bridge, no network, and a server that is
 * down and later retried.
 */
package ro.galnofen.aplicatia13;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Toast;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import stubs.server.SettingsServer;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
    Application app;
    SharedPreferences settings;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        settings = app.getSharedPreferences(MainActivity.shared_set, Context.MODE_PRIVATE);
        // The upload carries these two values, so the server stores them under "dev1".
        settings.edit().clear().putString("actual_user", "ion").putString("DEVICE_ID", "dev1").commit();
    }

    /** Waits, at most 20 s, until send_settings' answer has shown a toast after the given one. */
    static void wait_upload(Toast before) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        // Compares the toast object, not its text, so a repeated message still counts as new;
        // idling lets the answer's toast be posted.
        while (ShadowToast.getLatestToast() == before && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    void register() throws InterruptedException {
        Robolectric.buildIntentService(RegistrationIntentService.class).create().handleIntent();
        // Any other toast means registration ended without starting an upload, so there is nothing
        // to wait for.
        if (ShadowToast.getTextOfLatestToast().startsWith("G ")) {
            wait_upload(ShadowToast.getLatestToast());
        }
    }

    @Test
    public void registration_uploads_the_token_and_page_user() throws Exception {
        SettingsServer server = new SettingsServer();
        try {
            register();
            // The upload sends exactly these three fields, and google_id is the token that
            // registration stored.
            assertEquals(Map.of("actual_user", "ion", "device_id", "dev1", "google_id", settings.getString("google_id", "")), server.settings.get("dev1"));
            assertTrue(settings.getBoolean("checked_settings", false));
            assertFalse(settings.getBoolean("to_send_settings", true));
            assertEquals(MainActivity.actual_version, settings.getString("last_version", ""));
            assertEquals("Inregistrare cu succes in Google Cloud", ShadowToast.getTextOfLatestToast());

            // Launching the activity rewrites DEVICE_ID from ANDROID_ID, so ANDROID_ID is set to
            // "dev1" to keep the same server entry.
            Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "dev1");
            MainActivity activity = Robolectric.setupActivity(MainActivity.class);
            Toast before = ShadowToast.getLatestToast();
            ((MainActivity.WebAppInterface) shadowOf(activity.web_main).getJavascriptInterface("Android")).set_user("maria");
            wait_upload(before);
            assertEquals("maria", server.settings.get("dev1").get("actual_user"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void no_network_leaves_settings_unchecked() throws Exception {
        settings.edit().putBoolean("checked_settings", true).commit();
        // With no active network, getToken throws, so registration resets checked_settings even
        // though it was true.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        register();
        assertFalse(settings.getBoolean("checked_settings", true));
        assertEquals("Google Cloud indisponibil", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void server_down_keeps_to_send_settings_for_the_next_call() throws Exception {
        // No SettingsServer is running, so the upload fails and to_send_settings stays true.
        register();
        assertTrue(settings.getBoolean("to_send_settings", false));

        SettingsServer server = new SettingsServer();
        try {
            Toast before = ShadowToast.getLatestToast();
            // The retry finds the pending flag, uploads "ion" and clears the flag.
            MyService.send_settings(app);
            wait_upload(before);
            assertEquals("ion", server.settings.get("dev1").get("actual_user"));
            assertFalse(settings.getBoolean("to_send_settings", true));
        } finally {
            server.stop();
        }
    }
}
