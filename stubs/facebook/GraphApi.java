// Stand-in for Facebook's Graph API (https://graph.facebook.com, the SDK's and FacebookPostListFragment's host):
// oauth/access_token hands out the app token for the app id and secret of stubs/server/data/social/facebook.json,
// and a batch (the SDK's POST of "batch") or single GET of /{page} (name, can_post) or /{page}/posts (newest first,
// up to "limit") answers from that file's pages. A request without the app's token is refused (OAuthException).
package facebook;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import https.SecureHosts;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class GraphApi {
    private static final Pattern PART = Pattern.compile("name=\"([^\"]+)\"\\r\\n(?:[^\\r\\n]+\\r\\n)*\\r\\n(.*?)\\r\\n--", Pattern.DOTALL);
    private static final String REFUSED = "{\"error\":{\"message\":\"Invalid OAuth access token.\",\"type\":\"OAuthException\",\"code\":190}}";

    private GraphApi() {
    }

    public static void start() throws IOException {
        SecureHosts.serve("graph.facebook.com", GraphApi::handle);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        JsonObject store = JsonParser.parseString(Files.readString(
                Paths.get("stubs/server/data/social/facebook.json"))).getAsJsonObject();
        String appId = store.get("app_id").getAsString();
        String token = appId + "|" + store.get("client_token").getAsString();
        Map<String, String> params = new HashMap<>(SecureHosts.params(exchange.getRequestURI().getRawQuery()));
        String body = SecureHosts.body(exchange);
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.contains("multipart/form-data")) {
            Matcher part = PART.matcher(body);
            while (part.find()) {
                params.put(part.group(1), part.group(2));
            }
        } else {
            params.putAll(SecureHosts.params(body));
        }
        String path = exchange.getRequestURI().getPath().replaceFirst("^/v[0-9.]+", "");
        if (path.equals("/oauth/access_token")) {
            // grant_type is not read here, while the Graph API expects client_credentials for an
            // app token.
            boolean known = appId.equals(params.get("client_id")) && store.get("app_secret").getAsString().equals(params.get("client_secret"));
            SecureHosts.send(exchange, known ? 200 : 400, known ? "{\"access_token\":\"" + token + "\",\"token_type\":\"bearer\"}" : REFUSED);
        } else if (params.containsKey("batch")) {
            JsonArray answers = new JsonArray();
            for (JsonElement request : JsonParser.parseString(params.get("batch")).getAsJsonArray()) {
                String[] relative = request.getAsJsonObject().get("relative_url").getAsString().split("\\?", 2);
                Map<String, String> requestParams = SecureHosts.params(relative.length > 1 ? relative[1] : null);
                requestParams.putIfAbsent("access_token", params.get("access_token"));
                String relativePath = ("/" + relative[0]).replaceAll("/+", "/").replaceFirst("^/v[0-9.]+", "");
                String[] answer = answer(store, token, relativePath, requestParams);
                JsonObject item = new JsonObject();
                // Each batch item carries only code and body; the Graph API also returns a headers
                // array for each item.
                item.addProperty("code", Integer.parseInt(answer[0]));
                item.addProperty("body", answer[1]);
                answers.add(item);
            }
            SecureHosts.send(exchange, 200, answers.toString());
        } else {
            String[] answer = answer(store, token, path, params);
            SecureHosts.send(exchange, Integer.parseInt(answer[0]), answer[1]);
        }
    }

    private static String[] answer(JsonObject store, String token, String path, Map<String, String> params) {
        // Only the one token built from the file passes; the Graph API also accepts user and page
        // tokens.
        if (!token.equals(params.get("access_token"))) {
            return new String[] {"400", REFUSED};
        }
        String[] segments = path.substring(1).split("/");
        JsonObject page = store.getAsJsonObject("pages").getAsJsonObject(segments[0]);
        if (page == null || segments.length > 2 || (segments.length == 2 && !segments[1].equals("posts"))) {
            return new String[] {"404", "{\"error\":{\"message\":\"Unknown path\",\"type\":\"GraphMethodException\",\"code\":100}}"};
        }
        JsonObject result = new JsonObject();
        // The fields parameter is ignored, so a page always answers with id, name and can_post;
        // the Graph API returns only id and name unless fields asks for more.
        if (segments.length == 1) {
            result.add("id", page.get("id"));
            result.add("name", page.get("name"));
            result.add("can_post", page.get("can_post"));
        } else {
            List<JsonElement> posts = new ArrayList<>();
            page.getAsJsonArray("posts").forEach(posts::add);
            posts.sort(Comparator.comparing((JsonElement p) -> p.getAsJsonObject().get("created_time").getAsString()).reversed());
            int limit = Integer.parseInt(params.getOrDefault("limit", "25"));
            JsonArray data = new JsonArray();
            posts.stream().limit(limit).forEach(data::add);
            result.add("data", data);
        }
        return new String[] {"200", result.toString()};
    }
}
