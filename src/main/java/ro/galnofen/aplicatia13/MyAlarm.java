/*
 * Runs on each alarm broadcast: it registers location listeners, re-reads stale fixes, saves the
 * current fix and arms the next alarm, so the alarm keeps rescheduling itself.
 */
package ro.galnofen.aplicatia13;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class MyAlarm extends BroadcastReceiver{
    @Override
    public void onReceive(Context context, Intent intent) {
        // listeners must exist before enable_location registers them, as in start_location
        MainActivity.define_listeners(context);
        MyService.enable_location(context);

        SharedPreferences mSettings = context.getSharedPreferences(MainActivity.shared_set, Context.MODE_PRIVATE);
        Long last_save_time = mSettings.getLong("last_save_time", 0);

        // Example: a save 31 min ago is 1,860,000 ms old, past the 1,800,000 ms limit, so both
        // providers are re-read; with no saved time (0), they always are.
        if(last_save_time < System.currentTimeMillis()-30*60*1000){
            MyService.reset_net_location(context);
            MyService.reset_gps_location(context);
        }

        MyService.get_location(context);
        MyService.SetAlarm(context);
    }

}
