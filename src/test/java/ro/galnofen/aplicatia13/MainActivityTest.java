/*
 * Robolectric tests of MainActivity. They check that onCreate loads both pages and starts the
 * services, that RegistrationIntentService is skipped once the settings are checked for the
 * current version, and that each broadcast action loads into the right WebView. They also check
 * that tmp_url is loaded on resume only once. setUp clears the preferences and the static fields,
 * because they persist between tests.
 */
package ro.galnofen.aplicatia13;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Clearing the preferences makes checked_settings false, so the first launch in each test
        // also starts RegistrationIntentService.
        app.getSharedPreferences(MainActivity.shared_set, Context.MODE_PRIVATE).edit().clear().commit();
        MainActivity.tmp_url = "";
        MainActivity.currentlocation = null;
    }

    static String loaded(android.webkit.WebView web) {
        return shadowOf(web).getLastLoadedUrl();
    }

    @Test
    public void start_loads_pages_and_starts_services() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals("https://www.storefront.example/", loaded(activity.web_main));
        assertEquals("https://www.storefront.example/a1_notifications.php", loaded(activity.web_left));
        // The services are started in this order: MyService, then RegistrationIntentService.
        assertEquals(MyService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(RegistrationIntentService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // Both starts from the first launch were taken off the queue above, so only the second
        // launch's starts remain to check.
        app.getSharedPreferences(MainActivity.shared_set, Context.MODE_PRIVATE).edit()
                .putBoolean("checked_settings", true).putString("last_version", MainActivity.actual_version).commit();
        Robolectric.setupActivity(MainActivity.class);
        assertEquals(MyService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void broadcasts_load_into_the_right_web_view() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(app);
        lbm.sendBroadcast(new Intent("ro.galnofen.aplicatia13.load_url").putExtra("url", "javascript: a()"));
        lbm.sendBroadcast(new Intent("ro.galnofen.aplicatia13.load_url_left").putExtra("url", "javascript: b()"));
        // LocalBroadcastManager delivers on the main looper, so the loads happen only after idling
        // it.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript: a()", loaded(activity.web_main));
        assertEquals("javascript: b()", loaded(activity.web_left));

        lbm.sendBroadcast(new Intent("ro.galnofen.aplicatia13.reload_messages").putExtra("url_to_load", "javascript: c()"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript: c()", loaded(activity.web_main));

        Location fix = new Location("gps");
        fix.setLatitude(44.5);
        fix.setLongitude(26.25);
        // The receiver reads MainActivity.currentlocation, so it is set directly here.
        MainActivity.currentlocation = fix;
        lbm.sendBroadcast(new Intent("ro.galnofen.aplicatia13.get_device_lat_lng").putExtra("div_id", "d1"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript: get_device_lat_lng('d1', 44.5, 26.25)", loaded(activity.web_main));
        // Coordinates go only to web_main; web_left keeps its last url.
        assertEquals("javascript: b()", loaded(activity.web_left));
    }

    @Test
    public void tmp_url_is_loaded_once_on_resume() {
        MainActivity.tmp_url = "https://www.storefront.example/mesaj.php?id=5";
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // onResume runs after onCreate's start page, so tmp_url is the last url loaded.
        assertEquals("https://www.storefront.example/mesaj.php?id=5", loaded(controller.get().web_main));
        assertEquals("", MainActivity.tmp_url);

        controller.get().web_main.loadUrl("about:blank");
        // tmp_url is now empty, so the second resume loads nothing.
        controller.pause().resume();
        assertEquals("about:blank", loaded(controller.get().web_main));
    }
}
