// Stand-in for Gigya's accounts REST API (https://accounts.<data_center>.gigya.com/<method>, built by GigyaClient from
// the GIGYA api's data_center; stubs/hosts points accounts.us1.gigya.com at this machine and stubs/https/SecureHosts
// serves it). It holds its members in memory, starting with those of stubs/server/data/login/gigya.json. Like Gigya
// it answers every form POST with HTTP 200 and a JSON body whose errorCode is 0 on success:
//   accounts.login              loginID, password            -> UID, loginProvider, profile; 403042 for a wrong password
//   accounts.initRegistration                                -> regToken
//   accounts.register           regToken, email, password, profile -> as login; 400003 if the e-mail is taken
//   accounts.resetPassword      loginID                      -> 0, or 403047 for an unknown e-mail
//   accounts.logout             UID                          -> 0
// A call without the file's apiKey is refused (400093).
package gigya;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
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
    /** email -> member {UID, email, password, profile} */
    private static final Map<String, JsonObject> MEMBERS = new ConcurrentHashMap<>();
    private static final Set<String> REG_TOKENS = ConcurrentHashMap.newKeySet();
    private static String _apiKey;

    private GigyaApi() {
    }

    public static synchronized void start() throws IOException {
        if (_apiKey == null) {
            JsonObject site = JsonParser.parseString(Files.readString(Paths.get("stubs/server/data/login/gigya.json"))).getAsJsonObject();
            site.getAsJsonArray("members").forEach(m -> MEMBERS.put(m.getAsJsonObject().get("email").getAsString(), m.getAsJsonObject()));
            _apiKey = site.get("api_key").getAsString();
            SecureHosts.serve("accounts.us1.gigya.com", GigyaApi::handle);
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
            answer = member == null || !member.get("password").getAsString().equals(form.get("password"))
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
            answer = "{\"errorCode\":0,\"statusCode\":200}";
        } else {
            answer = error(400096, 400, "Not supported");
        }
        SecureHosts.send(exchange, 200, answer);
    }

    private static String loggedIn(JsonObject member) {
        JsonObject answer = new JsonObject();
        answer.addProperty("errorCode", 0);
        answer.addProperty("statusCode", 200);
        answer.addProperty("UID", member.get("UID").getAsString());
        answer.addProperty("loginProvider", "site");
        answer.add("profile", member.get("profile"));
        return answer.toString();
    }

    private static String error(int code, int status, String message) {
        return "{\"errorCode\":" + code + ",\"statusCode\":" + status + ",\"errorMessage\":\"" + message + "\"}";
    }
}
