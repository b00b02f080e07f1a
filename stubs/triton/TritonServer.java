// Stand-in for Triton Loyalty's Subscriptions service (https://api.enticent.com/Subscriptions.svc/, hard-coded in
// TritonClient; stubs/hosts points the host at this machine): an HTTPS server on localhost:443 holding its members
// in memory, starting with stubs/triton/members.properties (email=password,points), and its station's info in
// stubs/triton/station.properties. Every call is checked against the partner's MD5 token (MD5 of the fields +
// secret, uppercase hex):
//   GET  GetStationInfo/{site}/{partner}/{token}                       -> siteName, LoginDomain
//   GET  VerifyMemberCredentials/?username&pw&siteID&partnerName&token -> memberID, TotalPoints, or SynchError
//                                                                         for a wrong password
//   POST CreateUpdateMember (XML member)                               -> Status SUCCESS + MemberID, or FAIL + Message
// Its TLS key for api.enticent.com is made on first start with the JDK's keytool in target/stubs-tls.p12 (password
// "changeit"); a test trusts it (javax.net.ssl.trustStore). The JDK's own providers are named: under Robolectric,
// Conscrypt comes first.
package triton;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class TritonServer {
    public static final String PARTNER = "ktuz-partner";
    public static final String SITE = "1234";
    public static final String SECRET = "ktuz-md5-secret";
    public static final File TLS_STORE = new File("target/stubs-tls.p12");
    private static Process _process;
    /** email -> {password, member id, points} */
    private static final Map<String, String[]> MEMBERS = new ConcurrentHashMap<>();
    private static final Properties STATION = new Properties();
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1000);

    /**
     * Starts the server in its own JVM (under Robolectric the JDK's TLS server does not complete its handshakes),
     * once; it ends with this JVM.
     */
    public static synchronized void start() throws Exception {
        if (_process == null) {
            trustStore("SUN");
            _process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                    "target/classes",
                    TritonServer.class.getName()).inheritIO().start();
            Runtime.getRuntime().addShutdownHook(new Thread(_process::destroy));
            for (int i = 0; i < 100; i++) {
                try (Socket socket = new Socket("127.0.0.1", 443)) {
                    return;
                } catch (IOException notYet) {
                    Thread.sleep(100);
                }
            }
            throw new IOException("the Triton stand-in did not start");
        }
    }

    public static void main(String[] args) throws Exception {
        Properties members = new Properties();
        try (FileInputStream in = new FileInputStream("stubs/triton/members.properties")) {
            members.load(in);
        }
        members.forEach((email, entry) -> {
            String[] passwordAndPoints = ((String) entry).split(",");
            addMember((String) email, passwordAndPoints[0], passwordAndPoints[1]);
        });
        try (FileInputStream in = new FileInputStream("stubs/triton/station.properties")) {
            STATION.load(in);
        }
        KeyStore store = trustStore("SUN");
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        keys.init(store, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
        tls.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/Subscriptions.svc/", TritonServer::handle);
        server.start();
    }

    /** The stand-ins' TLS key store (made with keytool on first use). */
    public static synchronized KeyStore trustStore(String provider) throws Exception {
        if (!TLS_STORE.exists()) {
            TLS_STORE.getParentFile().mkdirs();
            // The key pair made here is self-signed, not issued by a public certificate authority
            // as the real host's certificate is, so a client accepts this server only through a
            // trust store that holds this file.
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "stubs",
                    "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=api.enticent.com",
                    "-ext", "san=dns:api.enticent.com,dns:localhost", "-storetype", "PKCS12",
                    "-keystore", TLS_STORE.getPath(), "-storepass", "changeit", "-keypass", "changeit").inheritIO().start();
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool failed");
            }
        }
        KeyStore store = KeyStore.getInstance("PKCS12", provider);
        try (FileInputStream in = new FileInputStream(TLS_STORE)) {
            store.load(in, "changeit".toCharArray());
        }
        return store;
    }

    /**
     * Members live only in this process's memory and are seeded again from members.properties at
     * each start, so accounts made through CreateUpdateMember are gone once the process ends,
     * while the real service keeps the accounts it registers.
     */
    private static void addMember(String email, String password, String points) {
        MEMBERS.putIfAbsent(email, new String[] {password, String.valueOf(NEXT_ID.incrementAndGet()), points});
    }

    private static void handle(HttpExchange e) throws IOException {
        String call = e.getRequestURI().getRawPath().substring("/Subscriptions.svc/".length());
        Map<String, String> query = parse(e.getRequestURI().getRawQuery());
        String body = new String(e.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String[] parts = call.split("/");
        if (parts[0].equals("GetStationInfo") && parts.length == 4 && parts[1].equals(SITE) && parts[2].equals(PARTNER)
                && parts[3].equals(token(SITE))) {
            send(e, "<GetStationInfoResult xmlns=\"http://www.tritonloyalty.com/ISubscriptions\"><siteName>" + STATION.getProperty("siteName")
                    + "</siteName><LoginDomain>" + STATION.getProperty("LoginDomain") + "</LoginDomain></GetStationInfoResult>");
        } else if (parts[0].equals("VerifyMemberCredentials") && SITE.equals(query.get("siteID")) && PARTNER.equals(query.get("partnerName"))
                && token(query.get("username") + query.get("pw") + SITE).equals(query.get("token"))) {
            String[] member = MEMBERS.get(query.get("username"));
            send(e, member != null && member[0].equals(query.get("pw"))
                    ? "<VerifyMemberCredentialsResult><memberID>" + member[1] + "</memberID><TotalPoints>" + member[2] + "</TotalPoints></VerifyMemberCredentialsResult>"
                    : error("The username or password is incorrect."));
        } else if (parts[0].equals("CreateUpdateMember") && "POST".equals(e.getRequestMethod())) {
            String user = tag(body, "a:UserName");
            String password = tag(body, "a:Password");
            if (!PARTNER.equals(tag(body, "partnerCode")) || !token(SITE + user + user + password + tag(body, "timestamp")).equals(tag(body, "token"))) {
                send(e, error("Invalid token."));
            } else if (MEMBERS.containsKey(user)) {
                send(e, "<CreateUpdateMemberResult><Status>FAIL</Status><Message>This email is already registered.</Message></CreateUpdateMemberResult>");
            } else {
                addMember(user, password, "0");
                send(e, "<CreateUpdateMemberResult><Status>SUCCESS</Status><MemberID>" + MEMBERS.get(user)[1] + "</MemberID></CreateUpdateMemberResult>");
            }
        } else {
            send(e, error("Invalid request or token."));
        }
    }

    private static String error(String message) {
        return "<SynchError xmlns=\"http://www.tritonloyalty.com/ISubscriptions\"><messageText>" + message + "</messageText></SynchError>";
    }

    private static String tag(String xml, String name) {
        Matcher m = Pattern.compile("<" + name + ">([^<]*)</" + name + ">").matcher(xml);
        return m.find() ? m.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&") : null;
    }

    private static String token(String data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest((data + SECRET).getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    private static Map<String, String> parse(String query) {
        Map<String, String> map = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return map;
    }

    private static void send(HttpExchange e, String xml) throws IOException {
        byte[] bytes = ("<?xml version=\"1.0\" encoding=\"utf-8\"?>" + xml).getBytes(StandardCharsets.UTF_8);
        e.getResponseHeaders().add("Content-Type", "text/xml; charset=utf-8");
        e.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = e.getResponseBody()) {
            out.write(bytes);
        }
    }
}
