/*
 * Hosts the store in two WebViews and lets the rest of the app drive them through local
 * broadcasts: web_main shows the site and gets the JavaScript bridge, and web_left shows the
 * notifications list. onCreate loads both pages, stores the device id, starts MyService, starts
 * RegistrationIntentService when the settings need checking, arms the alarm and registers the
 * receiver; onDestroy unregisters it. The static fields hold state shared with MyService and the
 * location listeners. A listener merges each fix into currentlocation, then broadcasts
 * get_device_lat_lng, and the receiver turns that into a javascript: call on web_main.
 */
package ro.galnofen.aplicatia13;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the store's pages: web_main the site, web_left the notifications list. Local broadcasts
 * from the services load urls and javascript into them.
 */
public class MainActivity extends Activity {

    /**
     * Name of the preferences file that the activity, the services and the tests all open with
     * MODE_PRIVATE.
     */
    public static String shared_set = "setari";
    // url din ultima notificare, incarcat o singura data la revenirea in aplicatie
    public static String tmp_url = "";
    public static String subdomain = "www";
    public static String actual_version = "1.0";

    public static boolean location_enabled = false;
    /**
     * The best fix so far, kept by the listeners through MyService.best_location and read by the
     * receiver when it sends coordinates to the page.
     */
    public static Location currentlocation = null;
    public static LocationListener locationListenerGps = null;
    public static LocationListener locationListenerNetwork = null;

    WebView web_main;
    WebView web_left;

    /**
     * Handles only the four actions added to the filter in onCreate, so the final else branch
     * serves get_device_lat_lng.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("ro.galnofen.aplicatia13.load_url".equals(action)){
                web_main.loadUrl(intent.getStringExtra("url"));
            }
            else if("ro.galnofen.aplicatia13.load_url_left".equals(action)){
                web_left.loadUrl(intent.getStringExtra("url"));
            }
            else if("ro.galnofen.aplicatia13.reload_messages".equals(action)){
                // This action carries its url in the extra "url_to_load", not "url".
                web_main.loadUrl(intent.getStringExtra("url_to_load"));
            }
            else{
                // get_device_lat_lng: trimit pozitia catre pagina
                web_main.loadUrl("javascript: get_device_lat_lng('"+intent.getStringExtra("div_id")+"', "+currentlocation.getLatitude()+", "+currentlocation.getLongitude()+")");
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        web_main = findViewById(R.id.web_main);
        web_left = findViewById(R.id.web_left);
        for(WebView web : new WebView[]{web_main, web_left}){
            web.getSettings().setJavaScriptEnabled(true);
            // linkurile raman in aplicatie
            web.setWebViewClient(new WebViewClient());
        }
        // The bridge is added to web_main only, so only pages loaded there can call
        // start_location, stop_location and set_user.
        web_main.addJavascriptInterface(new WebAppInterface(), "Android");
        web_main.loadUrl("https://"+subdomain+".storefront.example/");
        web_left.loadUrl("https://"+subdomain+".storefront.example/a1_notifications.php");

        SharedPreferences mSettings = getSharedPreferences(shared_set, MODE_PRIVATE);
        // Rewritten on every create, so DEVICE_ID always follows the current ANDROID_ID.
        mSettings.edit().putString("DEVICE_ID", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID)).commit();

        startService(new Intent(this, MyService.class));

        // inregistrare GCM daca setarile nu sunt verificate pentru versiunea actuala
        if(!mSettings.getBoolean("checked_settings", false) || !actual_version.equals(mSettings.getString("last_version", ""))){
            startService(new Intent(this, RegistrationIntentService.class));
        }

        MyService.SetAlarm(this);

        IntentFilter filter = new IntentFilter();
        filter.addAction("ro.galnofen.aplicatia13.load_url");
        filter.addAction("ro.galnofen.aplicatia13.load_url_left");
        filter.addAction("ro.galnofen.aplicatia13.reload_messages");
        filter.addAction("ro.galnofen.aplicatia13.get_device_lat_lng");
        // Uses the process-wide LocalBroadcastManager, so the services and listeners can reach
        // this receiver through any context until onDestroy unregisters it.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // tmp_url is cleared right after loading, so a later resume does not open the same
        // notification url again.
        if(!TextUtils.isEmpty(tmp_url)){
            web_main.loadUrl(tmp_url);
            tmp_url = "";
        }
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onDestroy();
    }

    /**
     * The page's bridge, named Android in web_main. Its calls come on a background thread and run
     * on the UI thread.
     */
    public class WebAppInterface {
        @JavascriptInterface
        public void start_location(final String div_id) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MyService.start_location(MainActivity.this, div_id);
                }
            });
        }

        @JavascriptInterface
        public void stop_location() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MyService.stop_location(MainActivity.this);
                }
            });
        }

        @JavascriptInterface
        public void set_user(final String user) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SharedPreferences mSettings = getSharedPreferences(shared_set, MODE_PRIVATE);
                    // A repeated call with the same user writes nothing and sends nothing; a new
                    // user sets to_send_settings before send_settings runs, so the flag marks an
                    // upload still owed.
                    if(!user.equals(mSettings.getString("actual_user", ""))){
                        mSettings.edit().putString("actual_user", user).putBoolean("to_send_settings", true).commit();
                        MyService.send_settings(getApplicationContext());
                    }
                }
            });
        }
    }

    /**
     * Makes the listeners only when missing, so the ones registered stay the ones that
     * disable_location removes.
     */
    public static void define_listeners(Context context){
        if(locationListenerGps==null)
            locationListenerGps = new_listener(context.getApplicationContext());
        if(locationListenerNetwork==null)
            locationListenerNetwork = new_listener(context.getApplicationContext());
    }

    /**
     * Only drops the static references and leaves LocationManager untouched, so the listeners must
     * be removed there first, while they can still be named.
     */
    public static void undefine_listeners(){
        locationListenerGps = null;
        locationListenerNetwork = null;
    }

    // pastreaza cea mai buna pozitie si anunta pagina, ca reset_gps_location
    private static LocationListener new_listener(final Context context){
        return new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // The first fix arrives with currentlocation null; later fixes replace it only
                // when best_location prefers them.
                currentlocation = MyService.best_location(currentlocation, location);
                Intent intent = new Intent("ro.galnofen.aplicatia13.get_device_lat_lng");
                // Targets the div that was last given to MyService through start_location.
                intent.putExtra("div_id", MyService.act_div_id);
                // Sends through the application context captured in define_listeners, not through
                // the activity.
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {}

            @Override
            public void onProviderEnabled(String provider) {}

            @Override
            public void onProviderDisabled(String provider) {}
        };
    }
}
