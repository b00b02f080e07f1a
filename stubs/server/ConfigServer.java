// Stand-in for the maker's config server (not reachable here): a small HTTP server on localhost that answers
// the app-config path of wallaby_appconfig_endpoint_format with the config stored for that package in
// stubs/server/appconfig/<package>.json, after checking the request's JAAuth Authorization header the way
// com.quavaren.volley.AuthRequest computes it (client key and secret from stubs/server/server.properties),
// and serves every other path from the files of stubs/server/data.
// It also stands in for a Shoutcast/Icecast radio stream: a file F with a sidecar F.icy (one "Artist - Title" a
// line), asked for with "Icy-MetaData: 1", is sent over and over as an endless live stream with an icy-metaint
// header and an ICY metadata block (StreamTitle='...';) every ICY_METAINT bytes, the titles taken in turn.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class ConfigServer {
    private static final Path ROOT = Paths.get("stubs", "server");
    private static final Pattern CONFIG_PATH = Pattern.compile("^/v[^/]+/appconfig/([^/]+)/\\d+$");
    private static final int ICY_METAINT = 16000;
    private static final Pattern AUTH_FIELD = Pattern.compile("(\\w+)=\"([^\"]*)\"");
    private static HttpServer _server;
    private static String _appConfigFile;
    private static String _expectedSecret;

    private final String _clientKey;
    private final String _clientSecret;

    private ConfigServer(Properties settings) {
        _clientKey = settings.getProperty("client_key");
        _clientSecret = settings.getProperty("client_secret");
    }

    /** Starts the server once for this JVM and returns its port. */
    public static synchronized int start() throws IOException {
        if (_server == null) {
            Properties settings = new Properties();
            try (InputStream in = new FileInputStream(ROOT.resolve("server.properties").toFile())) {
                settings.load(in);
            }
            ConfigServer handler = new ConfigServer(settings);
            _server = HttpServer.create(new InetSocketAddress("localhost",
                    Integer.parseInt(settings.getProperty("port"))), 0);
            _server.createContext("/", handler::handle);
            _server.setExecutor(Executors.newCachedThreadPool());
            _server.start();
        }
        return _server.getAddress().getPort();
    }

    /** Stops the server (as if it went down); start() brings it back. */
    public static synchronized void stop() {
        if (_server != null) {
            _server.stop(0);
            _server = null;
        }
    }

    /** Serves appconfig/NAME in place of the package's own config (null: the package's own again). */
    public static void useAppConfig(String name) {
        _appConfigFile = name;
    }

    /** Expects SECRET in place of the client secret of server.properties (null: that one again). */
    public static void expectSecret(String secret) {
        _expectedSecret = secret;
    }

    public static void main(String[] args) throws IOException {
        System.out.println("config server stand-in on http://localhost:" + start() + "/");
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String path = exchange.getRequestURI().getRawPath();
        Matcher config = CONFIG_PATH.matcher(path);
        if (config.matches()) {
            if (!authorized(exchange, body)) {
                send(exchange, 401, "application/json", "{\"error\":\"unauthorized\"}".getBytes(StandardCharsets.UTF_8));
                return;
            }
            sendFile(exchange, ROOT.resolve("appconfig").resolve(_appConfigFile != null ? _appConfigFile : config.group(1) + ".json"));
        } else {
            Path file = ROOT.resolve("data").resolve(path.substring(1)).normalize();
            Path titles = file.resolveSibling(file.getFileName() + ".icy");
            if ("1".equals(exchange.getRequestHeaders().getFirst("Icy-MetaData")) && file.startsWith(ROOT)
                    && Files.isRegularFile(titles)) {
                sendIcyStream(exchange, Files.readAllBytes(file), Files.readAllLines(titles, StandardCharsets.UTF_8));
            } else {
                sendFile(exchange, file);
            }
        }
    }

    /** Sends the audio endlessly, with a metadata block after every ICY_METAINT bytes, until the client hangs up. */
    private static void sendIcyStream(HttpExchange exchange, byte[] audio, List<String> titles) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.getResponseHeaders().set("icy-metaint", String.valueOf(ICY_METAINT));
        exchange.getResponseHeaders().set("icy-name", "Stand-in radio");
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            for (long sent = 0, block = 0; ; block++) {
                for (int i = 0; i < ICY_METAINT; i++, sent++) {
                    out.write(audio[(int) (sent % audio.length)]);
                }
                byte[] text = ("StreamTitle='" + titles.get((int) (block % titles.size())) + "';")
                        .getBytes(StandardCharsets.UTF_8);
                byte[] meta = new byte[1 + (text.length + 15) / 16 * 16];
                meta[0] = (byte) ((meta.length - 1) / 16);
                System.arraycopy(text, 0, meta, 1, text.length);
                out.write(meta);
                out.flush();
            }
        } catch (IOException hungUp) {
            // the player stopped listening
        }
    }

    /** The JAAuth header: client_id, device_id, bodyhash and the HMAC-SHA1 of the normalized request. */
    boolean authorized(HttpExchange exchange, byte[] body) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("JAAuth ")) {
            return false;
        }
        Map<String, String> fields = new HashMap<>();
        Matcher matcher = AUTH_FIELD.matcher(header);
        while (matcher.find()) {
            fields.put(matcher.group(1), matcher.group(2));
        }
        String bodyHash = Base64.getEncoder().encodeToString(digest(body));
        if (!_clientKey.equals(fields.get("client_id")) || !bodyHash.equals(fields.get("bodyhash"))) {
            return false;
        }
        String host = exchange.getRequestHeaders().getFirst("Host");
        String query = exchange.getRequestURI().getRawQuery();
        String normalized = _clientKey + "\n" + fields.get("device_id") + "\n" + exchange.getRequestMethod() + "\n"
                + exchange.getRequestURI().getRawPath() + (query != null ? "?" + query : "") + "\n"
                + host.replaceFirst(":\\d+$", "").toLowerCase(Locale.US) + "\n"
                + (host.matches(".*:\\d+$") ? host.replaceFirst("^.*:", "") : "80") + "\n" + bodyHash + "\n";
        return Base64.getEncoder().encodeToString(hmac(normalized)).equals(fields.get("mac"));
    }

    private static byte[] digest(byte[] body) {
        try {
            return MessageDigest.getInstance("SHA-1").digest(body);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private byte[] hmac(String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            String secret = _expectedSecret != null ? _expectedSecret : _clientSecret;
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void sendFile(HttpExchange exchange, Path file) throws IOException {
        if (!file.startsWith(ROOT) || !Files.isRegularFile(file)) {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String type = Files.probeContentType(file);
        send(exchange, 200, type != null ? type : "application/octet-stream", Files.readAllBytes(file));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] content) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, content.length == 0 ? -1 : content.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(content);
        }
    }
}
