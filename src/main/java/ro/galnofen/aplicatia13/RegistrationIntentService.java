/*
 * Fetches the cloud-messaging token in the background, stores it with to_send_settings set, and
 * calls MyService.send_settings to post it to the server. Any failure sets checked_settings false
 * and shows an error toast.
 */
package ro.galnofen.aplicatia13;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

//Desc Trimitere DEVICE GCM GOOGLE ID spre server

public class RegistrationIntentService extends IntentService {

    private static final String TAG = "RegIntentService";
    private static final String[] TOPICS = {"global"};

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Toast.makeText(getApplicationContext(),"inregistrare... ",Toast.LENGTH_SHORT).show();

        try {
            // Locks on the TAG constant so token fetch and storage run one at a time.
            synchronized (TAG) {
                String g_id = InstanceID.getInstance(this).getToken("YOUR_GCM_SENDER_ID", "GCM", null);

                SharedPreferences mSettings = getSharedPreferences(MainActivity.shared_set, MODE_PRIVATE);
                SharedPreferences.Editor editor = mSettings.edit();

                // Setting the flag before send_settings makes it post even if an earlier success
                // had cleared it.
                editor.putBoolean("to_send_settings", true);
                editor.putString("google_id", g_id);
                editor.commit();

                Toast.makeText(getApplicationContext(),"G "+g_id,Toast.LENGTH_SHORT).show();

                MyService.send_settings(getApplicationContext());
            }
        } catch (Exception e) {
            SharedPreferences mSettings = getSharedPreferences(MainActivity.shared_set, MODE_PRIVATE);
            SharedPreferences.Editor editor = mSettings.edit();
            editor.putBoolean("checked_settings", false);
            editor.commit();

            Toast.makeText(getApplicationContext(),"Google Cloud indisponibil",Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Subscribes the token to /topics/ plus each name in TOPICS.
     */
    private void subscribeTopics(String token) throws IOException {
        for (String topic : TOPICS) {
            GcmPubSub pubSub = GcmPubSub.getInstance(this);
            pubSub.subscribe(token, "/topics/" + topic, null);
        }
    }

}
