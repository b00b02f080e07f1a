// Stand-in for Instagram's legacy API (https://api.instagram.com/v1, hard-coded in feature/Instagram): answers
// users/search?q=, users/{id}/media/recent and tags/{tag}/media/recent from the accounts and media of
// stubs/server/data/social/instagram.json, and refuses a request without the access token or client id held there.
package instagram;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import https.SecureHosts;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class InstagramApi {
    private static final Pattern USER_MEDIA = Pattern.compile("^/v1/users/([^/]+)/media/recent$");
    private static final Pattern TAG_MEDIA = Pattern.compile("^/v1/tags/([^/]+)/media/recent$");

    private InstagramApi() {
    }

    public static void start() throws IOException {
        SecureHosts.serve("api.instagram.com", InstagramApi::handle);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        JsonObject store = JsonParser.parseString(Files.readString(
                Paths.get("stubs/server/data/social/instagram.json"))).getAsJsonObject();
        Map<String, String> params = SecureHosts.params(exchange.getRequestURI().getRawQuery());
        String path = exchange.getRequestURI().getPath();
        if (!store.get("access_token").getAsString().equals(params.get("access_token"))
                && !store.get("client_id").getAsString().equals(params.get("client_id"))) {
            SecureHosts.send(exchange, 400, "{\"meta\":{\"code\":400,\"error_type\":\"OAuthAccessTokenException\"}}");
            return;
        }
        JsonArray data = new JsonArray();
        Matcher userMedia = USER_MEDIA.matcher(path);
        Matcher tagMedia = TAG_MEDIA.matcher(path);
        if (path.equals("/v1/users/search")) {
            for (JsonElement user : store.getAsJsonArray("users")) {
                if (user.getAsJsonObject().get("username").getAsString().contains(params.getOrDefault("q", ""))) {
                    data.add(user);
                }
            }
        } else if (userMedia.matches() || tagMedia.matches()) {
            for (JsonElement item : store.getAsJsonArray("media")) {
                JsonObject media = item.getAsJsonObject();
                if (userMedia.matches() ? media.getAsJsonObject("user").get("id").getAsString().equals(userMedia.group(1))
                        : media.getAsJsonArray("tags").contains(new com.google.gson.JsonPrimitive(tagMedia.group(1)))) {
                    data.add(media);
                }
            }
        } else {
            SecureHosts.send(exchange, 404, "{\"meta\":{\"code\":404}}");
            return;
        }
        // The answer holds only data, without the meta code and pagination that Instagram's API
        // put beside it.
        JsonObject answer = new JsonObject();
        answer.add("data", data);
        SecureHosts.send(exchange, 200, answer.toString());
    }
}
