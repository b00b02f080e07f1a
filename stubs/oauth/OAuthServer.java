// Stand-in for an OAuth 2 identity provider (the authorization and token endpoints that the OAUTH api's
// auth_endpoint / token_endpoint name): a small HTTP server on localhost:8093 holding its members in memory.
//   POST /oauth/register   username, password            -> 200, or 409 if the member exists
//   GET  /oauth/authorize  the app's authorization query (what the app opens in the browser)
//                          -> an HTML sign-in form that posts username, password to the same address
//   POST /oauth/authorize  the app's authorization query + username, password (what the login page submits)
//                          -> 302 to redirect_uri?code=... , or ?error=access_denied for a wrong password,
//                             with the request's state, if any
//   POST /oauth/token      authorization_code (+ PKCE S256 code_verifier) or refresh_token grant
//                          -> {"refresh_token":...,"access_token":...}, or 400 {"error":"invalid_grant"}
package oauth;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Members, codes and refresh tokens are kept in static maps shared by all requests, and the server
 * starts only on the first start call. authorize reads the query and any form body together, so
 * the sign-in form's POST to the same address still carries the app's parameters; a correct
 * password stores a code with its redirect_uri, challenge and user. token removes the code or
 * refresh token before checking it, so each works once, even after a failed try, and every success
 * replaces the refresh token. Unlike a real provider, the returned access token is never recorded,
 * so nothing here can check it, and no expiry is sent.
 */
public class OAuthServer {
    public static final int PORT = 8093;
    public static final String CLIENT_ID = "ktuz-app";
    private static HttpServer _server;
    private static final Map<String, String> MEMBERS = new ConcurrentHashMap<>();
    /** code -> {redirect_uri, code_challenge, username} */
    private static final Map<String, String[]> CODES = new ConcurrentHashMap<>();
    private static final Map<String, String> REFRESH_TOKENS = new ConcurrentHashMap<>();

    public static synchronized void start() throws IOException {
        if (_server == null) {
            _server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
            _server.createContext("/oauth/register", e -> {
                Map<String, String> form = parse(body(e));
                boolean added = MEMBERS.putIfAbsent(form.get("username"), form.get("password")) == null;
                send(e, added ? 200 : 409, "{}");
            });
            _server.createContext("/oauth/authorize", OAuthServer::authorize);
            _server.createContext("/oauth/token", OAuthServer::token);
            _server.start();
        }
    }

    private static void authorize(HttpExchange e) throws IOException {
        Map<String, String> query = parse(e.getRequestURI().getRawQuery());
        query.putAll(parse(body(e)));
        String redirect = query.get("redirect_uri");
        if (!CLIENT_ID.equals(query.get("client_id")) || redirect == null || !"code".equals(query.get("response_type"))) {
            send(e, 400, "{\"error\":\"invalid_request\"}");
            return;
        }
        if ("GET".equals(e.getRequestMethod())) {
            send(e, 200, "<!DOCTYPE html><title>Sign in</title><form method=\"post\"><input name=\"username\">"
                    + "<input name=\"password\" type=\"password\"><button>Sign in</button></form>");
            return;
        }
        String password = MEMBERS.get(query.get("username"));
        String location;
        if (password == null || !password.equals(query.get("password"))) {
            location = redirect + "?error=access_denied";
        } else {
            String code = UUID.randomUUID().toString();
            CODES.put(code, new String[] {redirect, query.get("code_challenge"), query.get("username")});
            location = redirect + "?code=" + URLEncoder.encode(code, "UTF-8");
        }
        if (query.get("state") != null) {
            location += "&state=" + URLEncoder.encode(query.get("state"), "UTF-8");
        }
        e.getResponseHeaders().add("Location", location);
        send(e, 302, "");
    }

    private static void token(HttpExchange e) throws IOException {
        Map<String, String> form = parse(body(e));
        String user = null;
        if ("authorization_code".equals(form.get("grant_type")) && CLIENT_ID.equals(form.get("client_id"))) {
            String[] grant = CODES.remove(String.valueOf(form.get("code")));
            if (grant != null && grant[0].equals(form.get("redirect_uri"))
                    && (grant[1] == null || grant[1].equals(challenge(form.get("code_verifier"))))) {
                user = grant[2];
            }
        } else if ("refresh_token".equals(form.get("grant_type")) && CLIENT_ID.equals(form.get("client_id"))) {
            user = REFRESH_TOKENS.remove(String.valueOf(form.get("refresh_token")));
        }
        if (user == null) {
            send(e, 400, "{\"error\":\"invalid_grant\"}");
            return;
        }
        String refresh = UUID.randomUUID().toString();
        REFRESH_TOKENS.put(refresh, user);
        send(e, 200, "{\"access_token\":\"" + UUID.randomUUID() + "\",\"token_type\":\"Bearer\",\"refresh_token\":\"" + refresh + "\"}");
    }

    /** The S256 code challenge of a PKCE code verifier (RFC 7636 §4.2). */
    public static String challenge(String verifier) {
        if (verifier == null) {
            return null;
        }
        try {
            return Base64.getUrlEncoder().withoutPadding().encodeToString(
                    MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII)));
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException(ex);
        }
    }

    private static String body(HttpExchange e) throws IOException {
        return new String(e.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static Map<String, String> parse(String form) {
        Map<String, String> map = new HashMap<>();
        if (form != null && !form.isEmpty()) {
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    private static void send(HttpExchange e, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        e.getResponseHeaders().add("Content-Type", body.startsWith("<") ? "text/html; charset=utf-8" : "application/json");
        e.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = e.getResponseBody()) {
            out.write(bytes);
        }
    }
}
