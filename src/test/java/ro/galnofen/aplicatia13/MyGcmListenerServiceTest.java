/*
 * Tests of push handling and of the two notification builders. Each push is an intent whose extras
 * are the message data; starting MyGcmListenerService with it hands the data to onMessageReceived.
 * setUp registers a receiver that records each page-refresh broadcast as "action-tail url", so the
 * tests can check both what was sent and in what order.
 */
package ro.galnofen.aplicatia13;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MyGcmListenerServiceTest {
    Application app;
    NotificationManager nm;
    final List<String> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences(MainActivity.shared_set, Context.MODE_PRIVATE).edit().clear().commit();
        nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        IntentFilter filter = new IntentFilter("ro.galnofen.aplicatia13.reload_messages");
        filter.addAction("ro.galnofen.aplicatia13.load_url_left");
        filter.addAction("ro.galnofen.aplicatia13.load_url");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // substring(24) drops the 24 characters of "ro.galnofen.aplicatia13.", leaving
                // e.g. "reload_messages"; the url comes from "url", or from "url_to_load" when
                // "url" is absent.
                broadcasts.add(intent.getAction().substring(24) + " " + intent.getStringExtra(intent.hasExtra("url") ? "url" : "url_to_load"));
            }
        }, filter);
        MainActivity.tmp_url = "";
    }

    // the push host starts the listener with the message's data as the intent's extras
    void push(String id, String url) {
        // A conversation message: conversatie_id 9 from user ana (id 3) with the name "Ana's" and
        // the text "a\nb", with sound and vibration requested.
        Intent intent = new Intent(app, MyGcmListenerService.class).putExtra("from", "1234").putExtra("id", id).putExtra("url", url)
                .putExtra("message", "Salut").putExtra("title", "Mesaj nou").putExtra("tip", "mesaj").putExtra("is_sound", "1").putExtra("is_vib", "1")
                .putExtra("conversatie_id", "9").putExtra("from_user", "ana").putExtra("from_user_id", "3").putExtra("from_user_name", "Ana's")
                .putExtra("from_user_fullmsg", "a\nb");
        // startCommand runs onMessageReceived; idling the looper then delivers the broadcasts it
        // sent.
        Robolectric.buildService(MyGcmListenerService.class, intent).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void conversation_refreshes_pages_and_a_second_within_2_minutes_is_silent() {
        push("1", "");
        // Id "1" refreshes the conversation, then the left and main notification lists; the
        // apostrophe and the newline reach the call escaped as \' and \n, so the javascript:
        // string stays valid.
        assertEquals(List.of("reload_messages javascript: reload_messages('9','ana','3','Ana\\'s','a\\nb')",
                "load_url_left javascript: notifications_refresh()", "load_url javascript: notifications_refresh()"), broadcasts);
        Notification n = shadowOf(nm).getNotification(1);
        assertEquals("Mesaj nou", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Salut", n.extras.getString(Notification.EXTRA_TEXT));
        assertNotNull(n.sound);

        // The same conversation again right away replaces notification 1 without sound.
        push("1", "");
        assertNull(shadowOf(nm).getNotification(1).sound);
    }

    @Test
    public void other_ids_refresh_the_left_page_and_post_under_their_id() {
        push("7", "https://www.storefront.example/comanda.php");
        // Any other id refreshes only the left list, posts under that id and leaves its url in
        // tmp_url for MainActivity.onResume.
        assertEquals(List.of("load_url_left javascript: notifications_refresh()"), broadcasts);
        assertNotNull(shadowOf(nm).getNotification(7));
        assertEquals("https://www.storefront.example/comanda.php", MainActivity.tmp_url);

        push(null, "");
        push("", "");
        // A null id and an empty id both post under 0, the second replacing the first, so only 7
        // and 0 remain.
        assertNotNull(shadowOf(nm).getNotification(0));
        assertEquals(2, shadowOf(nm).size());
    }

    @Test
    public void b_notif_preferences_and_minus_one_turn_sound_and_vibration_off() {
        // Sound "1" and vibration "1" give a sound and a vibration pattern of {1000, 1000}.
        MyService.create_b_notif(app, "2", "t", "T", "x", "mesaj", "1", "1");
        assertNotNull(shadowOf(nm).getNotification(2).sound);
        assertArrayEquals(new long[]{1000, 1000}, shadowOf(nm).getNotification(2).vibrate);

        // "-1" turns off sound and vibration whatever the preferences say.
        MyService.create_b_notif(app, "2", "t", "T", "x", "mesaj", "-1", "-1");
        assertNull(shadowOf(nm).getNotification(2).sound);
        assertNull(shadowOf(nm).getNotification(2).vibrate);

        // Preferences named from the type, here mesaj_sound and mesaj_vib, turn them off even when
        // the message asks for "1".
        app.getSharedPreferences(MainActivity.shared_set, Context.MODE_PRIVATE).edit().putBoolean("mesaj_sound", false).putBoolean("mesaj_vib", false).commit();
        MyService.create_b_notif(app, "2", "t", "T", "x", "mesaj", "1", "1");
        assertNull(shadowOf(nm).getNotification(2).sound);
        assertNull(shadowOf(nm).getNotification(2).vibrate);
    }

    @Test
    public void z_notif_posts_nothing_when_sound_and_vibration_are_off() {
        // With sound and vibration both "-1", the z variant posts nothing at all.
        MyService.create_z_notif(app, "5", "sub", "T", "x", "mesaj", "-1", "-1");
        assertEquals(0, shadowOf(nm).size());

        MyService.create_z_notif(app, "5", "sub", "T", "x", "mesaj", "-1", "1");
        Notification n = shadowOf(nm).getNotification(5);
        assertEquals("sub", n.extras.getString(Notification.EXTRA_SUB_TEXT));
        // Vibration only: the defaults combine DEFAULT_VIBRATE and DEFAULT_LIGHTS, with no sound.
        assertEquals(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS, n.defaults);
    }
}
