package ro.galnofen.aplicatia13;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The start, as the README runs it (mvn -B -q test -Dtest=Start): Android's part under Robolectric.
 * Launches MainActivity, runs the services that it started, waits for the settings upload and
 * prints what the two WebViews loaded and the stored settings. With -Dpush.id=... and the other
 * fields of a push message, it then hands that message to MyGcmListenerService and prints the notification.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the device's id, which Android gives each device
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5a17c0de13e00001");
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            Class<?> service = Class.forName(started.getComponent().getClassName());
            System.out.println("serviciu pornit: " + service.getSimpleName());
            if (IntentService.class.isAssignableFrom(service)) {
                Robolectric.buildIntentService(service.asSubclass(IntentService.class), started).create().handleIntent();
            } else {
                Robolectric.buildService(service.asSubclass(Service.class), started).create().startCommand(0, 1);
            }
        }
        if (String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("G ")) {
            RegistrationTest.wait_upload(ShadowToast.getLatestToast());
        }

        // a push message, as the push host hands it over: each -Dpush.NAME=VALUE is a field of its data
        Intent push = new Intent(app, MyGcmListenerService.class);
        for (String name : System.getProperties().stringPropertyNames()) {
            if (name.startsWith("push.")) {
                push.putExtra(name.substring(5), System.getProperty(name));
            }
        }
        if (push.getExtras() != null) {
            Robolectric.buildService(MyGcmListenerService.class, push).create().startCommand(0, 1);
            shadowOf(Looper.getMainLooper()).idle();
            for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
                System.out.println("notificare: " + n.extras.get(Notification.EXTRA_TITLE) + " / " + n.extras.get(Notification.EXTRA_TEXT)
                        + ", sunet: " + (n.sound != null) + ", vibratie: " + (n.vibrate != null));
            }
        }

        System.out.println("web_main: " + shadowOf(activity.web_main).getLastLoadedUrl());
        System.out.println("web_left: " + shadowOf(activity.web_left).getLastLoadedUrl());
        System.out.println("ultimul mesaj: " + ShadowToast.getTextOfLatestToast());
        System.out.println(MainActivity.shared_set + ": " + app.getSharedPreferences(MainActivity.shared_set, Context.MODE_PRIVATE).getAll());
    }
}
