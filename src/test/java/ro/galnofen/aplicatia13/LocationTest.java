/*
 * Robolectric tests of the location path. One test checks that the page, through the bridge, gets
 * the last known fix and then each better fix until stop_location. Another tabulates which fix
 * isBetterLocation prefers. A third checks that the alarm stores the best fix and re-arms itself.
 * setUp resets MainActivity's static location state, since static fields outlive each test.
 */
package ro.galnofen.aplicatia13;

import static android.location.LocationManager.GPS_PROVIDER;
import static android.location.LocationManager.NETWORK_PROVIDER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {
    /**
     * Fixed base time for the isBetterLocation cases, so their results do not depend on the clock.
     */
    static final long T = 1_800_000_000_000L;
    Application app;
    LocationManager lm;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        MainActivity.currentlocation = null;
        MainActivity.location_enabled = false;
        MainActivity.undefine_listeners();
        // Only the network provider is enabled here; GPS fixes come from setLastKnownLocation and
        // simulateLocation.
        shadowOf(lm).setProviderEnabled(NETWORK_PROVIDER, true);
    }

    static Location fix(String provider, long time, float accuracy, double lat) {
        Location location = new Location(provider);
        location.setTime(time);
        location.setAccuracy(accuracy);
        location.setLatitude(lat);
        location.setLongitude(26.1);
        return location;
    }

    @Test
    public void page_gets_the_fix_until_stop_location() {
        long now = System.currentTimeMillis();
        // The fix is stamped with the current time, so start_location can send it to the page
        // before any update arrives.
        shadowOf(lm).setLastKnownLocation(GPS_PROVIDER, fix(GPS_PROVIDER, now, 20, 44.4));
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        MainActivity.WebAppInterface bridge = (MainActivity.WebAppInterface) shadowOf(activity.web_main).getJavascriptInterface("Android");

        bridge.start_location("div7");
        // Runs the posted bridge runnable and delivers the local broadcast that loads the
        // javascript: call.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript: get_device_lat_lng('div7', 44.4, 26.1)", shadowOf(activity.web_main).getLastLoadedUrl());

        // Sixty seconds newer and more accurate (5 against 20), so it replaces 44.4 in
        // currentlocation.
        shadowOf(lm).simulateLocation(fix(GPS_PROVIDER, now + 60000, 5, 44.5));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript: get_device_lat_lng('div7', 44.5, 26.1)", shadowOf(activity.web_main).getLastLoadedUrl());

        bridge.stop_location();
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
        assertNull(MainActivity.locationListenerGps);
    }

    @Test
    public void is_better_location_rules() {
        Location current = fix(GPS_PROVIDER, T, 50, 0);
        // Against a GPS fix at T with accuracy 50: a fix newer by 121000 ms wins even at accuracy
        // 900, one older by 121000 ms loses even at accuracy 1, and a fix older by 60000 ms still
        // wins at accuracy 10. Newer by 60000 ms, a GPS fix loses at accuracy 300 and wins at 150,
        // but a network fix at 150 loses.
        assertTrue(MyService.isBetterLocation(fix(GPS_PROVIDER, T + 121000, 900, 0), current));
        assertFalse(MyService.isBetterLocation(fix(GPS_PROVIDER, T - 121000, 1, 0), current));
        assertTrue(MyService.isBetterLocation(fix(NETWORK_PROVIDER, T - 60000, 10, 0), current));
        assertFalse(MyService.isBetterLocation(fix(GPS_PROVIDER, T + 60000, 300, 0), current));
        assertTrue(MyService.isBetterLocation(fix(GPS_PROVIDER, T + 60000, 150, 0), current));
        assertFalse(MyService.isBetterLocation(fix(NETWORK_PROVIDER, T + 60000, 150, 0), current));
    }

    @Test
    public void alarm_stores_the_best_fix_and_rearms() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        long now = System.currentTimeMillis();
        MyService.SetAlarm(app);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        // The alarm is compared with the time taken before SetAlarm, allowing 5000 ms.
        assertEquals(now + AlarmManager.INTERVAL_FIFTEEN_MINUTES, alarm.triggerAtTime, 5000);

        shadowOf(lm).setLastKnownLocation(GPS_PROVIDER, fix(GPS_PROVIDER, now - 600000, 100, 44.4));
        // The network fix is newer and more accurate (30 against 100, 600000 ms later), so its
        // latitude "45.0" is the one stored.
        shadowOf(lm).setLastKnownLocation(NETWORK_PROVIDER, fix(NETWORK_PROVIDER, now, 30, 45.0));
        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        SharedPreferences settings = app.getSharedPreferences(MainActivity.shared_set, Context.MODE_PRIVATE);
        assertEquals("45.0", settings.getString("lat", ""));
        assertEquals(now, settings.getLong("last_save_time", 0), 5000);
        // Firing the alarm leaves exactly one alarm scheduled, the re-armed one.
        assertEquals(1, alarms.getScheduledAlarms().size());

        MyService.CancelAlarm(app);
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        MyService.stop_location(app);
        // The receiver runs after stop_location has cleared the listeners; the test passes only if
        // this call throws nothing.
        new MyAlarm().onReceive(app, new Intent(app, MyAlarm.class));
    }
}
