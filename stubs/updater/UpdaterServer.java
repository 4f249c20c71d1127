// Stand-in for the alerts updater server at www.tickerwatch.example: not the real server. It serves
// POST /appupdater.aspx on 127.0.0.1, decodes the form body, keeps the registration by CID (RID and
// T1..T12) and answers 200 with one line saying what it kept; a SecCode other than its own gets 403.
// pointAppHere() sends the app's https requests for www.tickerwatch.example to this server; no
// other address is called.
package updater;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UpdaterServer {
    /** The registrations kept, by CID: RID and T1..T12. */
    public final Map<String, Map<String, String>> registrations = new ConcurrentHashMap<>();
    private final HttpServer server;

    public UpdaterServer(String secCode) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/appupdater.aspx", exchange -> {
            Map<String, String> form = new LinkedHashMap<>();
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                String[] kv = pair.split("=", 2);
                form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
            int status = 200;
            String reply;
            if (!secCode.equals(form.get("SecCode"))) {
                status = 403;
                reply = "Refused: wrong SecCode";
            } else {
                Map<String, String> kept = new LinkedHashMap<>();
                kept.put("RID", form.get("RID"));
                for (int i = 1; i <= 12; i++) {
                    kept.put("T" + i, form.getOrDefault("T" + i, ""));
                }
                registrations.put(form.get("CID"), kept);
                reply = "Kept " + form.get("CID") + ": " + kept;
            }
            byte[] body = (reply + "\n").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(body);
            }
        });
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Sends https requests for www.tickerwatch.example to http://127.0.0.1 at the port in the system
     * property updater.port, and refuses every other https host. The handler is set once per JVM.
     */
    public static synchronized void pointAppHere(int port) {
        System.setProperty("updater.port", String.valueOf(port));
        if (System.getProperty("updater.handler") != null) {
            return;
        }
        URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("https") ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL u) throws IOException {
                if (!u.getHost().equals("www.tickerwatch.example")) {
                    throw new IOException("Not called here: " + u);
                }
                return new URL("http", "127.0.0.1", Integer.getInteger("updater.port"), u.getFile()).openConnection();
            }
        });
        System.setProperty("updater.handler", "set");
    }
}
