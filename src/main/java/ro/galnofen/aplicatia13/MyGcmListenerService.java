/*
 * Handles incoming cloud messages by reading the payload fields, updating the shared tmp_url and
 * posting a notification through MyService.create_b_notif. Messages with id "1" are new
 * conversations. They also send local broadcasts to reload the conversation and refresh
 * notifications in the app's web views, and they mute the sound when they arrive soon after the
 * previous one. Other ids, and messages without an id, only trigger a notifications refresh and a
 * notification.
 */
package ro.galnofen.aplicatia13;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.gcm.GcmListenerService;

import java.util.Date;

public class MyGcmListenerService extends GcmListenerService {

    @Override
    public void onMessageReceived(String from, Bundle data) {
        // All fields are optional strings, so any of them can be null here.
        String message = data.getString("message");
        String title = data.getString("title");
        String url = data.getString("url");

        String id = data.getString("id");
        String is_sound = data.getString("is_sound");
        String is_vib = data.getString("is_vib");
        String tip = data.getString("tip");

        // DATE PENTRU CONVERSATIE NOUA
        String conversatie_id = data.getString("conversatie_id");
        String from_user = data.getString("from_user");
        String from_user_id = data.getString("from_user_id");
        String from_user_name = data.getString("from_user_name");
        String from_user_fullmsg = data.getString("from_user_fullmsg");

        // update tmp_url
        if(url != null && !"".equals(url)){
            // A shared static field; it is only overwritten by a non-empty url, so an earlier
            // value survives messages without one.
            MainActivity.tmp_url = url;
        }

        if(id != null && !"".equals(id)){
            if("1".equals(id)){
                SharedPreferences mSettings = this.getSharedPreferences(MainActivity.shared_set, MODE_PRIVATE);

                // ce se intampla daca se afiseaza deja in alta fereastra ecranul cu conversatia noua in enunt
                Intent intent = new Intent("ro.galnofen.aplicatia13.reload_messages");
                // Each value goes through js_escape, so quotes or line breaks in names or message
                // text cannot end the single-quoted javascript arguments early.
                intent.putExtra("url_to_load", "javascript: reload_messages('"+js_escape(conversatie_id)+"','"+js_escape(from_user)+"','"+js_escape(from_user_id)+"','"+js_escape(from_user_name)+"','"+js_escape(from_user_fullmsg)+"')");
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

                // daca sunt notificari deschise, atunci automat va fi notificarea noua si dam un update
                intent = new Intent("ro.galnofen.aplicatia13.load_url_left");
                intent.putExtra("url", "javascript: notifications_refresh()");
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

                // daca am navigat la un alt ecran
                intent = new Intent("ro.galnofen.aplicatia13.load_url");
                intent.putExtra("url", "javascript: notifications_refresh()");
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

                // citesc timpul ultimei conversatii
                // daca ultima conversatie a fost acum sub 2 minute, dezactivez sunetul sa nu se repete aberant
                long last_cnv_time = mSettings.getLong("last_cnv_time", 0);
                if(!"".equals(last_cnv_time)){
                    long mil = new Date().getTime();

                    // A conversation within 2 minutes (120,000 ms) of the stored last_cnv_time
                    // gets is_sound "-1", which turns the sound off. For example, one 90 s later is affected.
                    if(mil - last_cnv_time < 2*60*1000){
                        is_sound = "-1";
                    }
                    // The time is saved on every id "1" message, even a silenced one, so each
                    // message is compared with the one before it; at 0 s, 90 s and 180 s, the
                    // second and third are both silent.
                    mSettings.edit().putLong("last_cnv_time", mil).commit();
                }

                // Id "1" is also the notification id, so each new-conversation notification
                // replaces the previous one.
                MyService.create_b_notif(this, id, message, title, message, tip, is_sound, is_vib);
            }
            else{
                // The id here is non-empty and not "1"; create_b_notif parses it as an int, so it
                // must be numeric.
                Intent intent = new Intent("ro.galnofen.aplicatia13.load_url_left");
                intent.putExtra("url", "javascript: notifications_refresh()");
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

                MyService.create_b_notif(this, id, message, title, message, tip, is_sound, is_vib);
            }
        }
        else{
            Intent intent = new Intent("ro.galnofen.aplicatia13.load_url_left");
            intent.putExtra("url", "javascript: notifications_refresh()");
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

            // Without an id, "0" is used so Integer.parseInt in create_b_notif has a number; these
            // notifications replace one another under id 0.
            MyService.create_b_notif(this, "0", message, title, message, tip, is_sound, is_vib);
        }
    }

    // escapes a value placed inside a single-quoted javascript string literal
    private static String js_escape(String s) {
        if (s == null) {
            return null;
        }
        // Backslashes are doubled first; otherwise the backslashes added for quotes would be
        // doubled again. Example: it's becomes it\'s. A null input returns null, and string
        // concatenation then inserts the text null.
        return s.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }

    /**
     * Posts a notification with a fixed title and the default sound that opens MainActivity when
     * tapped; the fixed id 0 makes each one replace the last.
     */
    private void sendNotification(String message) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setContentTitle("GCM Message")
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(0, notificationBuilder.build());
    }
}
