// Stand-in for Aptivada's user API (https://api.aptivada.com/, hard-coded in AptivadaClient; stubs/hosts points the
// host at this machine and stubs/https/SecureHosts serves it). It holds its members in memory, starting with those of
// stubs/server/data/login/aptivada.json, and refuses any call without that file's API key (x-api-key) and account id:
//   POST v1/users/signin         {account_id, email, password}      -> {success, user{id,email}, access_token}, 401 for a wrong password
//   POST v1/users/signup         {account_id, user{email, password, first_name, ...}} -> the same, 409 if the e-mail is taken
//   POST v1/users/reset-password {email, account_id}                -> {success}, 404 for an unknown e-mail
//   PUT  v1/users/me             Authorization: Bearer <access_token>, {account_id, custom{...}} -> {success}, 401 for an unknown token
// The access token is a JWT whose payload names the member ({"user":{"id":...}}), as the client reads it.
package aptivada;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import https.SecureHosts;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class AptivadaApi {
    /** email -> member {id, email, password, custom...} */
    private static final Map<String, JsonObject> MEMBERS = new ConcurrentHashMap<>();
    /** access token -> email */
    private static final Map<String, String> TOKENS = new ConcurrentHashMap<>();
    private static final AtomicInteger NEXT_ID = new AtomicInteger(70100);
    private static JsonObject _account;

    private AptivadaApi() {
    }

    public static synchronized void start() throws IOException {
        if (_account == null) {
            _account = JsonParser.parseString(Files.readString(Paths.get("stubs/server/data/login/aptivada.json"))).getAsJsonObject();
            _account.getAsJsonArray("members").forEach(m -> MEMBERS.put(m.getAsJsonObject().get("email").getAsString(), m.getAsJsonObject()));
            SecureHosts.serve("api.aptivada.com", AptivadaApi::handle);
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        JsonObject body = JsonParser.parseString(SecureHosts.body(exchange)).getAsJsonObject();
        if (!_account.get("api_key").getAsString().equals(exchange.getRequestHeaders().getFirst("x-api-key"))
                || !_account.get("account_id").equals(body.get("account_id"))) {
            SecureHosts.send(exchange, 403, failure("Invalid API key or account."));
        } else if (method.equals("POST") && path.equals("/v1/users/signin")) {
            JsonObject member = MEMBERS.get(string(body, "email"));
            if (member == null || !member.get("password").getAsString().equals(string(body, "password"))) {
                SecureHosts.send(exchange, 401, failure("Invalid email or password."));
            } else {
                SecureHosts.send(exchange, 200, signedIn(member));
            }
        } else if (method.equals("POST") && path.equals("/v1/users/signup")) {
            JsonObject member = body.getAsJsonObject("user").deepCopy();
            member.addProperty("id", String.valueOf(NEXT_ID.incrementAndGet()));
            if (MEMBERS.putIfAbsent(string(member, "email"), member) != null) {
                SecureHosts.send(exchange, 409, failure("This email is already registered."));
            } else {
                SecureHosts.send(exchange, 200, signedIn(member));
            }
        } else if (method.equals("POST") && path.equals("/v1/users/reset-password")) {
            boolean known = MEMBERS.containsKey(string(body, "email"));
            SecureHosts.send(exchange, known ? 200 : 404, known ? "{\"success\":true}" : failure("No member has this email."));
        } else if (method.equals("PUT") && path.equals("/v1/users/me")) {
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            String email = authorization == null ? null : TOKENS.get(authorization.replaceFirst("^Bearer ", ""));
            if (email == null) {
                SecureHosts.send(exchange, 401, failure("Invalid access token."));
            } else {
                MEMBERS.get(email).add("custom", body.get("custom"));
                SecureHosts.send(exchange, 200, "{\"success\":true}");
            }
        } else {
            SecureHosts.send(exchange, 404, failure("Not found."));
        }
    }

    private static String signedIn(JsonObject member) {
        String payload = "{\"user\":{\"id\":\"" + string(member, "id") + "\"}}";
        String token = base64("{\"alg\":\"HS256\",\"typ\":\"JWT\"}") + "." + base64(payload) + "." + base64(UUID.randomUUID().toString());
        TOKENS.put(token, string(member, "email"));
        JsonObject user = new JsonObject();
        user.addProperty("id", string(member, "id"));
        user.addProperty("email", string(member, "email"));
        JsonObject answer = new JsonObject();
        answer.addProperty("success", true);
        answer.add("user", user);
        answer.addProperty("access_token", token);
        return answer.toString();
    }

    private static String failure(String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("success", false);
        answer.addProperty("message", message);
        return answer.toString();
    }

    private static String string(JsonObject object, String name) {
        return object.has(name) && !object.get(name).isJsonNull() ? object.get(name).getAsString() : null;
    }

    private static String base64(String text) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }
}
