// Stand-in for the store's server: a1_save_settings.php over HTTPS on 127.0.0.1:443, with the
// self-signed certificate for *.storefront.example in stubs/server.p12. It keeps the settings of
// each device_id and prints one line per save. Run by hand from the project's folder:
//   java stubs/server/SettingsServer.java
package stubs.server;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class SettingsServer {
    /** The last settings saved, by device_id. */
    public final Map<String, Map<String, String>> settings = new ConcurrentHashMap<>();
    private final HttpsServer server;

    public SettingsServer() throws Exception {
        char[] password = "storefront".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("stubs/server.p12")) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/a1_save_settings.php", exchange -> {
            int status = 405;
            if ("POST".equals(exchange.getRequestMethod())) {
                Map<String, String> form = new HashMap<>();
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                for (String pair : body.split("&")) {
                    String[] kv = pair.split("=", 2);
                    form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
                }
                status = form.containsKey("device_id") ? 200 : 400;
                if (status == 200) {
                    settings.put(form.get("device_id"), form);
                    System.out.println("a1_save_settings.php: device_id=" + form.get("device_id") + " actual_user=" + form.get("actual_user") + " google_id=" + form.get("google_id"));
                }
            }
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        new SettingsServer();
        System.out.println("SettingsServer: https://www.storefront.example/ on 127.0.0.1:443");
    }
}
