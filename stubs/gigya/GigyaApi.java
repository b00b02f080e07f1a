// Stand-in for Gigya's accounts REST API (https://accounts.<data_center>.gigya.com/<method>, built by GigyaClient from
// the GIGYA api's data_center) and its social login page (https://socialize.<data_center>.gigya.com/socialize.login,
// which GigyaClient opens in a Custom Tab); stubs/hosts points accounts.us1.gigya.com and socialize.us1.gigya.com at
// this machine and stubs/https/SecureHosts serves them. It holds its members in memory, starting with those of
// stubs/server/data/login/gigya.json, whose "providers" are the profiles each social provider gives for the one who
// signs in there. Like Gigya it answers every form POST with HTTP 200 and a JSON body whose errorCode is 0 on success:
//   accounts.login              loginID, password            -> UID, loginProvider, profile; 403042 for a wrong password
//   accounts.initRegistration                                -> regToken
//   accounts.register           regToken, email, password, profile -> as login; 400003 if the e-mail is taken
//   accounts.resetPassword      loginID                      -> 0, or 403047 for an unknown e-mail
//   accounts.logout             UID, secret                  -> 0, or 403005 for a UID not logged in or another secret
//   accounts.getAccountInfo     oauth_token                  -> as login, for the member the social login issued it to
//                               regToken                     -> profile of that pending social registration
//   accounts.setAccountInfo     regToken, profile            -> 0; the pending registration takes the profile
//   accounts.finalizeRegistration regToken                   -> as login; 400003 if the profile's e-mail is taken
// A call without the file's apiKey is refused (400093), one with a token it did not issue gets 403005 or 400006.
//   GET socialize.login  client_id, x_provider, redirect_uri -> 302 to redirect_uri#status=ok&access_token=... for the
//                        member who signed up with that provider's profile, else to redirect_uri?x_regToken=...
package gigya;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;

import https.SecureHosts;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class GigyaApi {
    /** email -> member {UID, email, password or loginProvider, profile} */
    private static final Map<String, JsonObject> MEMBERS = new ConcurrentHashMap<>();
    private static final Set<String> REG_TOKENS = ConcurrentHashMap.newKeySet();
    /** regToken -> social member whose registration is pending {UID, loginProvider, profile} */
    private static final Map<String, JsonObject> PENDING = new ConcurrentHashMap<>();
    /** access token -> member */
    private static final Map<String, JsonObject> ACCESS_TOKENS = new ConcurrentHashMap<>();
    /** UIDs of the members logged in */
    private static final Set<String> SESSIONS = ConcurrentHashMap.newKeySet();
    private static JsonObject _providers;
    private static String _apiKey;
    private static String _secret;

    private GigyaApi() {
    }

    public static synchronized void start() throws IOException {
        if (_apiKey == null) {
            JsonObject site = JsonParser.parseString(Files.readString(Paths.get("stubs/server/data/login/gigya.json"))).getAsJsonObject();
            site.getAsJsonArray("members").forEach(m -> MEMBERS.put(m.getAsJsonObject().get("email").getAsString(), m.getAsJsonObject()));
            _apiKey = site.get("api_key").getAsString();
            _secret = site.get("secret").getAsString();
            _providers = site.getAsJsonObject("providers");
            SecureHosts.serve("accounts.us1.gigya.com", GigyaApi::handle);
            SecureHosts.serve("socialize.us1.gigya.com", GigyaApi::socialLogin);
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestURI().getPath().substring(1);
        Map<String, String> form = SecureHosts.params(SecureHosts.body(exchange));
        String answer;
        if (!_apiKey.equals(form.get("apiKey"))) {
            answer = error(400093, 400, "Invalid ApiKey parameter");
        } else if (method.equals("accounts.login")) {
            JsonObject member = MEMBERS.get(String.valueOf(form.get("loginID")));
            answer = member == null || !member.has("password") || !member.get("password").getAsString().equals(form.get("password"))
                    ? error(403042, 403, "Invalid LoginID") : loggedIn(member);
        } else if (method.equals("accounts.initRegistration")) {
            String regToken = UUID.randomUUID().toString();
            REG_TOKENS.add(regToken);
            answer = "{\"errorCode\":0,\"statusCode\":200,\"regToken\":\"" + regToken + "\"}";
        } else if (method.equals("accounts.register")) {
            if (!REG_TOKENS.remove(String.valueOf(form.get("regToken")))) {
                answer = error(400006, 400, "Invalid parameter value");
            } else {
                JsonObject member = new JsonObject();
                member.addProperty("UID", UUID.randomUUID().toString().replace("-", ""));
                member.addProperty("email", form.get("email"));
                member.addProperty("password", form.get("password"));
                member.add("profile", JsonParser.parseString(form.get("profile")));
                answer = MEMBERS.putIfAbsent(String.valueOf(form.get("email")), member) != null
                        ? error(400003, 409, "Login identifier exists") : loggedIn(member);
            }
        } else if (method.equals("accounts.resetPassword")) {
            answer = MEMBERS.containsKey(String.valueOf(form.get("loginID")))
                    ? "{\"errorCode\":0,\"statusCode\":200}" : error(403047, 403, "Login ID does not exist");
        } else if (method.equals("accounts.logout")) {
            answer = _secret.equals(form.get("secret")) && SESSIONS.remove(String.valueOf(form.get("UID")))
                    ? "{\"errorCode\":0,\"statusCode\":200}" : error(403005, 403, "Unauthorized user");
        } else if (method.equals("accounts.getAccountInfo") && form.containsKey("oauth_token")) {
            JsonObject member = ACCESS_TOKENS.get(form.get("oauth_token"));
            answer = member == null ? error(403005, 403, "Unauthorized user") : loggedIn(member);
        } else if (method.equals("accounts.getAccountInfo") || method.equals("accounts.setAccountInfo")
                || method.equals("accounts.finalizeRegistration")) {
            answer = pendingRegistration(method, String.valueOf(form.get("regToken")), form.get("profile"));
        } else {
            answer = error(400096, 400, "Not supported");
        }
        SecureHosts.send(exchange, 200, answer);
    }

    /** The social login page: the provider's profile is a member's, or begins a registration. */
    private static void socialLogin(HttpExchange exchange) throws IOException {
        Map<String, String> query = SecureHosts.params(exchange.getRequestURI().getRawQuery());
        String provider = String.valueOf(query.get("x_provider"));
        String redirect = query.get("redirect_uri");
        if (!exchange.getRequestURI().getPath().equals("/socialize.login") || !_apiKey.equals(query.get("client_id"))
                || redirect == null || !_providers.has(provider)) {
            SecureHosts.send(exchange, 400, error(400006, 400, "Invalid parameter value"));
            return;
        }
        JsonObject profile = _providers.getAsJsonObject(provider);
        JsonObject member = MEMBERS.get(profile.get("email").getAsString());
        String token = UUID.randomUUID().toString();
        if (member != null && member.has("loginProvider") && provider.equals(member.get("loginProvider").getAsString())) {
            ACCESS_TOKENS.put(token, member);
            redirect += "#status=ok&access_token=" + token;
        } else {
            member = new JsonObject();
            member.addProperty("UID", UUID.randomUUID().toString().replace("-", ""));
            member.addProperty("loginProvider", provider);
            member.add("profile", profile.deepCopy());
            PENDING.put(token, member);
            redirect += "?x_regToken=" + token;
        }
        exchange.getResponseHeaders().set("Location", redirect);
        SecureHosts.send(exchange, 302, "");
    }

    /** The account calls on a pending social registration: its profile, a new profile, or its end as a member. */
    private static String pendingRegistration(String method, String regToken, String profile) {
        JsonObject member = PENDING.get(regToken);
        if (member == null) {
            return error(400006, 400, "Invalid parameter value");
        } else if (method.equals("accounts.getAccountInfo")) {
            return "{\"errorCode\":0,\"statusCode\":200,\"profile\":" + member.get("profile") + "}";
        } else if (method.equals("accounts.setAccountInfo")) {
            member.add("profile", JsonParser.parseString(profile));
            return "{\"errorCode\":0,\"statusCode\":200}";
        }
        String email = member.getAsJsonObject("profile").get("email").getAsString();
        member.addProperty("email", email);
        if (MEMBERS.putIfAbsent(email, member) != null) {
            return error(400003, 409, "Login identifier exists");
        }
        PENDING.remove(regToken);
        return loggedIn(member);
    }

    private static String loggedIn(JsonObject member) {
        SESSIONS.add(member.get("UID").getAsString());
        JsonObject answer = new JsonObject();
        answer.addProperty("errorCode", 0);
        answer.addProperty("statusCode", 200);
        answer.addProperty("UID", member.get("UID").getAsString());
        answer.add("loginProvider", member.has("loginProvider") ? member.get("loginProvider") : new JsonPrimitive("site"));
        answer.add("profile", member.get("profile"));
        return answer.toString();
    }

    private static String error(int code, int status, String message) {
        return "{\"errorCode\":" + code + ",\"statusCode\":" + status + ",\"errorMessage\":\"" + message + "\"}";
    }
}
