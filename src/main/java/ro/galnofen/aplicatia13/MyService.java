/*
 * Static helpers used by the alarm receiver, the cloud-message listener and the registration
 * service: posting notifications, sending stored registration settings to the server, arming or
 * cancelling a 15-minute alarm, and tracking location. Location state lives in MainActivity's
 * static fields: location_enabled, the two listeners and currentlocation. enable_location
 * registers the listeners, the reset_* methods merge each provider's last-known fix into
 * currentlocation through isBetterLocation and broadcast get_device_lat_lng, and get_location
 * saves that fix to shared preferences. MainActivity.define_listeners must run before
 * enable_location, as start_location and MyAlarm ensure; the service itself only stays sticky.
 */
package ro.galnofen.aplicatia13;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;

public class MyService extends Service {

    /**
     * Set by start_location and sent as div_id in every get_device_lat_lng broadcast, so it tags
     * later updates with the last requested target.
     */
    public static String act_div_id = "";

    public MyService() {

    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to restart the service after it is killed; the service
        // holds no work of its own.
        return START_STICKY;
    }

    /**
     * Order matters: listeners are defined before enable_location registers them, and both
     * last-known fixes are merged before get_location saves the result.
     */
    public static void start_location(Context context, String div_id) {
        act_div_id = div_id;

        MainActivity.define_listeners(context);

        enable_location(context);

        reset_net_location(context);
        reset_gps_location(context);
        get_location(context);
    }

    public static void stop_location(Context context) {
        disable_location(context);
        MainActivity.undefine_listeners();
    }

    @Override
    public void onDestroy() {
    }

    /**
     * Posts the stored user, device id and cloud id only while to_send_settings is true, so
     * repeated calls after one success send nothing.
     */
    public static void send_settings(final Context f_context){
        SharedPreferences mSettings = f_context.getSharedPreferences(MainActivity.shared_set, Context.MODE_PRIVATE);
        String actual_user = mSettings.getString("actual_user", "");
        String google_id = mSettings.getString("google_id", "");
        Boolean to_send_settings = mSettings.getBoolean("to_send_settings", true);
        String device_id = mSettings.getString("DEVICE_ID", "");

        if(to_send_settings){// HTTPS

            // Built with fixNoHttpResponse false and ports 80 and 443.
            AsyncHttpClient settings_client = new AsyncHttpClient(false, 80, 443);
            RequestParams params = new RequestParams();
            params.put("actual_user", actual_user);
            params.put("device_id", device_id);
            params.put("google_id", google_id);

            settings_client.post("https://"+ MainActivity.subdomain +".storefront.example/a1_save_settings.php", params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    // Clearing to_send_settings here stops further posts, and recording
                    // last_version notes the version that succeeded.
                    SharedPreferences mSettings = f_context.getSharedPreferences(MainActivity.shared_set, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = mSettings.edit();
                    editor.putBoolean("checked_settings", true);
                    editor.putBoolean("to_send_settings", false);
                    editor.putString("last_version", MainActivity.actual_version);
                    editor.commit();

                    Toast.makeText(f_context, "Inregistrare cu succes in Google Cloud", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                    // The flags are left unchanged, so to_send_settings stays true and the next
                    // call posts again.
                    Toast.makeText(f_context, e.toString(), Toast.LENGTH_SHORT).show();

                }

                @Override
                public void onRetry(int retryNo) {}

            });}
    }


    /**
     * Per-type preferences give the defaults, e.g. tip "msg" reads msg_sound and msg_vib (true if
     * unset). A payload value of "-1" overrides each one to off. Unlike create_z_notif, a
     * notification is posted even when both are off.
     */
    public static void create_b_notif(Context context, String id, String tickerT, String title, String text, String tip, String n_sound, String n_vib){
        SharedPreferences dSettings = context.getSharedPreferences(MainActivity.shared_set, Context.MODE_PRIVATE);
        Boolean sound = dSettings.getBoolean(tip+"_sound", true);
        Boolean vib = dSettings.getBoolean(tip+"_vib", true);

        if(n_sound.equals("-1"))
            sound = false;
        if(n_vib.equals("-1"))
            vib = false;

        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_ONE_SHOT: the tap intent can fire only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0 /* Request code */, intent,  PendingIntent.FLAG_ONE_SHOT);
        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);
        notificationBuilder.setContentTitle(title);
        notificationBuilder.setContentText(text);
        notificationBuilder.setAutoCancel(true);

        if(vib){
            // Pattern: wait 1000 ms, then vibrate 1000 ms.
            notificationBuilder.setVibrate(new long[] { 1000, 1000});
        }
        if(sound){
            notificationBuilder.setSound(defaultSoundUri);
        }

        notificationBuilder.setSmallIcon(R.drawable.notify);
        notificationBuilder.setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // The parsed id is the notification id, so equal ids replace each other; a non-numeric id
        // throws NumberFormatException.
        notificationManager.notify(Integer.parseInt(id), notificationBuilder.build());
    }

    /**
     * Same sound and vibration rules as create_b_notif, but nothing is posted when both are off,
     * and the system default sound, vibration and lights are used. tickerT is shown as subtext.
     */
    public static void create_z_notif(Context context, String id, String tickerT, String title, String text, String tip, String n_sound, String n_vib){
        SharedPreferences dSettings = context.getSharedPreferences(MainActivity.shared_set, Context.MODE_PRIVATE);
        Boolean sound = dSettings.getBoolean(tip+"_sound", true);
        Boolean vib = dSettings.getBoolean(tip+"_vib", true);

        if(n_sound.equals("-1"))
            sound = false;
        if(n_vib.equals("-1"))
            vib = false;

        if(sound || vib){
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            builder.setSmallIcon(R.drawable.notify);

            Intent notificationIntent = new Intent(context, MainActivity.class);

            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
            builder.setContentIntent(contentIntent);


            builder.setContentTitle(title);
            builder.setContentText(text);
            builder.setSubText(tickerT);

            if(sound && vib){
                builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
            }
            else if(sound){
                builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);
            }
            else if(vib){
                builder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
            }

            builder.setAutoCancel(true);

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            notificationManager.notify(Integer.parseInt(id), builder.build());
        }
    }


    /**
     * The location_enabled flag keeps repeated calls from registering the listeners twice. It is
     * set even when no provider is on, so updates stay off until disable_location clears it. GPS
     * updates need 20 s and 10 m between them; network updates need 30 s and 30 m.
     */
    public static void enable_location(Context context){
        boolean gps_enabled=false;
        boolean network_enabled=false;

        if(!MainActivity.location_enabled){
            MainActivity.location_enabled = true;

            LocationManager mgr = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);

            gps_enabled=mgr.isProviderEnabled(LocationManager.GPS_PROVIDER);
            network_enabled=mgr.isProviderEnabled(LocationManager.NETWORK_PROVIDER);


            if(gps_enabled)
                mgr.requestLocationUpdates(LocationManager.GPS_PROVIDER, 20000, 10.0f, MainActivity.locationListenerGps);

            if(network_enabled)
                mgr.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 30000, 30.0f, MainActivity.locationListenerNetwork);
        }
    }

    public static void disable_location(Context context){
        // Removes both listeners only if enable_location set the flag, then clears it so the next
        // enable registers again.
        if(MainActivity.location_enabled){
            LocationManager mgr = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
            mgr.removeUpdates(MainActivity.locationListenerGps);
            mgr.removeUpdates(MainActivity.locationListenerNetwork);

            MainActivity.location_enabled = false;
        }
    }

    /**
     * A one-shot wakeup alarm 15 minutes ahead. Re-arming with the same PendingIntent (MyAlarm,
     * request code 41441, flags 0) replaces the pending alarm, and MyAlarm calls this again on
     * each run.
     */
    public static void SetAlarm(Context context){
        // The same PendingIntent (MyAlarm, request code 41441, flags 0) that CancelAlarm cancels.
        Intent intent = new Intent(context, MyAlarm.class);
        PendingIntent sender = PendingIntent.getBroadcast(context, 41441, intent, 0);
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + AlarmManager.INTERVAL_FIFTEEN_MINUTES, sender);
    }

    public static void CancelAlarm(Context context){
        Intent intent = new Intent(context, MyAlarm.class);
        // The intent and request code must match SetAlarm's exactly for cancel to find the alarm
        // and break the chain.
        PendingIntent sender = PendingIntent.getBroadcast(context, 41441, intent, 0);
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(sender);
    }


    public static void update_shared_location(Context context){
        // Expects currentlocation to be non-null, as get_location checks. Coordinates are stored
        // as strings, and last_save_time is what MyAlarm uses to judge staleness.
        SharedPreferences mSettings = context.getSharedPreferences(MainActivity.shared_set, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mSettings.edit();
        editor.putString("lat", String.valueOf(MainActivity.currentlocation.getLatitude()));
        editor.putString("lng", String.valueOf(MainActivity.currentlocation.getLongitude()));
        editor.putLong("last_save_time", System.currentTimeMillis());
        editor.commit();
    }

    /**
     * Keeps the current fix unless the new one is better; with no current fix, the new one is
     * returned, even if null; a null new fix leaves the current one.
     */
    public static Location best_location(Location currentlocation, Location newlocation){
        if(currentlocation!=null){
            if(newlocation!=null){
                if(isBetterLocation(newlocation, currentlocation)){
                    return newlocation;
                }
            }
        }
        else{
            return newlocation;
        }
        return currentlocation;
    }

    /**
     * Example: a fix 60 s newer with accuracy 50 m against 20 m is newer, less accurate by 30 and
     * not more than 200 worse, so it wins only from the same provider. Fixes more than 120 s apart
     * are decided by time alone. The accuracy difference is cut to an int, so a gain under 1 m
     * counts as equal.
     */
    public static boolean isBetterLocation(Location location, Location currentBestLocation) {
        boolean ret = false;
        if (currentBestLocation == null) {
            // A new location is always better than no location
            ret= true;
        }
        else{
            // Check whether the new location fix is newer or older
            long timeDelta = location.getTime() - currentBestLocation.getTime();
            boolean isSignificantlyNewer = timeDelta > 2*60 * 1000;
            boolean isSignificantlyOlder = timeDelta < -2*60 * 1000;
            boolean isNewer = timeDelta > 0;

            // If it's been more than two minutes since the current location, use the new location
            // because the user has likely moved
            if (isSignificantlyNewer) {
                ret = true;
                // If the new location is more than two minutes older, it must be worse
            } else if (isSignificantlyOlder) {
                ret = false;
            } else {
                // Check whether the new location fix is more or less accurate
                int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
                boolean isLessAccurate = accuracyDelta > 0;
                boolean isMoreAccurate = accuracyDelta < 0;
                boolean isSignificantlyLessAccurate = accuracyDelta > 200;

                // Check if the old and new location are from the same provider
                boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());

                // Determine location quality using a combination of timeliness and accuracy
                if (isMoreAccurate) {
                    ret = true;
                }
                else if (isNewer && !isLessAccurate) {
                    ret = true;
                }
                else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
                    ret = true;
                }
            }
        }
        return ret;
    }

    /**
     * Two null providers count as the same; one null does not.
     */
    public static boolean isSameProvider(String provider1, String provider2) {
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }

    public static void reset_gps_location(Context context){
        LocationManager mgr = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        if(mgr.isProviderEnabled(LocationManager.GPS_PROVIDER)){
            // getLastKnownLocation can return null, and best_location then keeps the current fix.
            MainActivity.currentlocation = best_location(MainActivity.currentlocation, mgr.getLastKnownLocation(LocationManager.GPS_PROVIDER));
        }

        // Broadcasts whenever any fix exists, even if this call did not change it.
        if(MainActivity.currentlocation!=null){
            // notific activitatea
            Intent intent = new Intent("ro.galnofen.aplicatia13.get_device_lat_lng");
            intent.putExtra("div_id", act_div_id);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }
    public static void reset_net_location(Context context){
        LocationManager mgr = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        if(mgr.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){
            // Same merge as reset_gps_location, using the network provider's last fix.
            MainActivity.currentlocation = best_location(MainActivity.currentlocation, mgr.getLastKnownLocation(LocationManager.NETWORK_PROVIDER));
        }

        if(MainActivity.currentlocation!=null){
            // notific activitatea
            Intent intent = new Intent("ro.galnofen.aplicatia13.get_device_lat_lng");
            intent.putExtra("div_id", act_div_id);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    /**
     * Only saves the already merged fix; it does not request a new one.
     */
    public static void get_location(Context context){
        if(MainActivity.currentlocation!=null){
            update_shared_location(context);
        }
    }

}
