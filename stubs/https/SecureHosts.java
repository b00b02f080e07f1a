// Stand-in front for the https hosts that the social screens, sign-in clients and weather hard-code
// (graph.facebook.com, api.twitter.com, api.instagram.com, api.soundcloud.com, api.aptivada.com, accounts.us1.gigya.com,
// socialize.us1.gigya.com, api.openweathermap.org, openweathermap.org): stubs/hosts points those names at this
// machine, and this HTTPS server on localhost:443 (key stubs/https/server.p12, made by .ci/run) hands each request
// to the stand-in registered for its Host header (stubs/facebook, stubs/twitter, stubs/instagram, stubs/soundcloud,
// stubs/aptivada, stubs/gigya, stubs/openweathermap).
package https;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class SecureHosts {
    private static final Map<String, HttpHandler> HOSTS = new ConcurrentHashMap<>();
    private static HttpsServer _server;

    private SecureHosts() {
    }

    /** Serves host's requests with handler, starting the server once for this JVM. */
    public static synchronized void serve(String host, HttpHandler handler) throws IOException {
        HOSTS.put(host, handler);
        if (_server != null) {
            return;
        }
        try {
            KeyStore keys = KeyStore.getInstance("PKCS12", "SUN");
            try (InputStream in = new FileInputStream("stubs/https/server.p12")) {
                keys.load(in, "changeit".toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            kmf.init(keys, "changeit".toCharArray());
            SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
            tls.init(kmf.getKeyManagers(), null, null);
            // One key from server.p12 answers for every host name here, while each real host
            // presents its own publicly trusted certificate, so a client connects only if it
            // trusts this key.
            _server = HttpsServer.create(new InetSocketAddress("localhost", 443), 0);
            _server.setHttpsConfigurator(new HttpsConfigurator(tls));
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
        _server.createContext("/", exchange -> {
            String name = exchange.getRequestHeaders().getFirst("Host");
            HttpHandler target = name == null ? null : HOSTS.get(name.replaceFirst(":\\d+$", ""));
            if (target == null) {
                send(exchange, 404, "{\"error\":\"unknown host\"}");
            } else {
                try {
                    target.handle(exchange);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    send(exchange, 500, "{\"error\":\"" + e + "\"}");
                }
            }
        });
        _server.start();
    }

    /** The query string's (or a form body's) parameters, decoded. */
    public static Map<String, String> params(String query) {
        Map<String, String> result = new LinkedHashMap<>();
        if (query != null && !query.isEmpty()) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                result.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return result;
    }

    public static String body(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    public static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
