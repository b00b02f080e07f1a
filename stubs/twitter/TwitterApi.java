// Stand-in for Twitter's REST API 1.1 (https://api.twitter.com, twitter4j's default host, used by TweetLoader):
// oauth2/token hands out the bearer token of stubs/server/data/social/twitter.json for that file's consumer key and
// secret (HTTP Basic, as twitter4j sends them), and 1.1/statuses/user_timeline.json (screen_name) and
// 1.1/search/tweets.json (q: a #hashtag or words) answer from that file's tweets, newest first, honouring count,
// since_id and max_id. Wrong consumer credentials (403) or a missing bearer token (401) are refused.
package twitter;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import https.SecureHosts;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public final class TwitterApi {
    private TwitterApi() {
    }

    public static void start() throws IOException {
        SecureHosts.serve("api.twitter.com", TwitterApi::handle);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        JsonObject store = JsonParser.parseString(Files.readString(
                Paths.get("stubs/server/data/social/twitter.json"))).getAsJsonObject();
        String bearer = store.get("bearer_token").getAsString();
        String auth = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = SecureHosts.params(exchange.getRequestURI().getRawQuery());
        if (path.equals("/oauth2/token")) {
            String consumer = URLEncoder.encode(store.get("consumer_key").getAsString(), StandardCharsets.UTF_8) + ":"
                    + URLEncoder.encode(store.get("consumer_secret").getAsString(), StandardCharsets.UTF_8);
            boolean known = auth.equals("Basic " + Base64.getEncoder().encodeToString(consumer.getBytes(StandardCharsets.UTF_8)))
                    && "client_credentials".equals(SecureHosts.params(SecureHosts.body(exchange)).get("grant_type"));
            SecureHosts.send(exchange, known ? 200 : 403, known ? "{\"token_type\":\"bearer\",\"access_token\":\"" + bearer + "\"}"
                    : "{\"errors\":[{\"code\":99,\"label\":\"authenticity_token_error\",\"message\":\"Unable to verify your credentials\"}]}");
        } else if (!auth.equals("Bearer " + bearer)) {
            SecureHosts.send(exchange, 401, "{\"errors\":[{\"code\":89,\"message\":\"Invalid or expired token.\"}]}");
        } else if (path.equals("/1.1/statuses/user_timeline.json")) {
            // Twitter also accepts user_id in place of screen_name; this stub reads only
            // screen_name.
            String name = params.getOrDefault("screen_name", "");
            SecureHosts.send(exchange, 200, tweets(store, params, t -> name.equalsIgnoreCase(
                    t.getAsJsonObject("user").get("screen_name").getAsString())).toString());
        } else if (path.equals("/1.1/search/tweets.json")) {
            String q = params.getOrDefault("q", "").trim();
            JsonObject result = new JsonObject();
            JsonArray statuses = tweets(store, params, t -> matches(t, q));
            result.add("statuses", statuses);
            JsonObject metadata = new JsonObject();
            metadata.addProperty("completed_in", 0.01);
            metadata.addProperty("max_id", statuses.size() == 0 ? 0 : statuses.get(0).getAsJsonObject().get("id").getAsLong());
            metadata.addProperty("since_id", Long.parseLong(params.getOrDefault("since_id", "0")));
            metadata.addProperty("count", statuses.size());
            metadata.addProperty("query", q);
            result.add("search_metadata", metadata);
            SecureHosts.send(exchange, 200, result.toString());
        } else {
            SecureHosts.send(exchange, 404, "{\"errors\":[{\"code\":34,\"message\":\"Sorry, that page does not exist.\"}]}");
        }
    }

    /** The tweets that match, newest first, from since_id (exclusive) to max_id (inclusive), at most count. */
    private static JsonArray tweets(JsonObject store, Map<String, String> params, Predicate<JsonObject> match) {
        long since = Long.parseLong(params.getOrDefault("since_id", "0"));
        long max = Long.parseLong(params.getOrDefault("max_id", String.valueOf(Long.MAX_VALUE)));
        // Twitter's search defaults count to 15 and caps it at 100, and user_timeline caps it at
        // 200; this stub uses 20 for both and caps neither.
        int count = Integer.parseInt(params.getOrDefault("count", "20"));
        boolean extended = "extended".equals(params.get("tweet_mode"));
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement element : store.getAsJsonArray("tweets")) {
            JsonObject tweet = element.getAsJsonObject();
            long id = tweet.get("id").getAsLong();
            if (id > since && id <= max && match.test(tweet)) {
                found.add(tweet.deepCopy());
            }
        }
        found.sort(Comparator.comparingLong((JsonObject t) -> t.get("id").getAsLong()).reversed());
        JsonArray result = new JsonArray();
        for (JsonObject tweet : found.subList(0, Math.min(count, found.size()))) {
            tweet.addProperty("id_str", tweet.get("id").getAsString());
            // Without tweet_mode=extended Twitter truncates text to 140 characters and sets
            // truncated; here the full text is moved over whole.
            if (!extended) {
                tweet.add("text", tweet.remove("full_text"));
            }
            result.add(tweet);
        }
        return result;
    }

    /** A "#tag" query matches the tweets carrying that hashtag; other words must all be in the text. */
    private static boolean matches(JsonObject tweet, String q) {
        if (q.startsWith("#")) {
            for (JsonElement tag : tweet.getAsJsonObject("entities").getAsJsonArray("hashtags")) {
                if (tag.getAsJsonObject().get("text").getAsString().equalsIgnoreCase(q.substring(1))) {
                    return true;
                }
            }
            return false;
        }
        String text = tweet.get("full_text").getAsString().toLowerCase();
        // Search operators such as OR, quotes or from: are not understood here, unlike Twitter;
        // each word is matched as a plain substring.
        for (String word : q.toLowerCase().split("\\s+")) {
            if (!text.contains(word)) {
                return false;
            }
        }
        return !q.isEmpty();
    }
}
