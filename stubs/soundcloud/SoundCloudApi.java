// Stand-in for the SoundCloud API (https://api.soundcloud.com, hard-coded in the app's strings and SoundCloudUtil):
// resolve.json?url=<permalink> answers the playlist of that permalink held in stubs/server/data/social/soundcloud.json,
// oauth2/token hands out a token for that file's client id and secret, and PUT me/favorites/<id> needs that token.
// tracks/<id>/stream (with the client id) sends the audio stubs/server/data/social/track.mp3 for a track with a stream_url.
// A wrong client id, secret or token is refused with 401.
package soundcloud;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import https.SecureHosts;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

public final class SoundCloudApi {
    private SoundCloudApi() {
    }

    public static void start() throws IOException {
        SecureHosts.serve("api.soundcloud.com", SoundCloudApi::handle);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        JsonObject store = JsonParser.parseString(Files.readString(
                Paths.get("stubs/server/data/social/soundcloud.json"))).getAsJsonObject();
        String clientId = store.get("client_id").getAsString();
        String token = store.get("access_token").getAsString();
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = SecureHosts.params(exchange.getRequestURI().getRawQuery());
        if (path.equals("/oauth2/token")) {
            Map<String, String> form = SecureHosts.params(SecureHosts.body(exchange));
            if (clientId.equals(form.get("client_id")) && store.get("client_secret").getAsString().equals(form.get("client_secret"))) {
                // The form's grant_type is never looked at, though an OAuth 2.0 token endpoint
                // requires one, and every accepted call gets the same held token; its expires_in
                // of 3600 is only reported, because nothing here ever refuses the token for its
                // age.
                SecureHosts.send(exchange, 200, "{\"access_token\":\"" + token + "\",\"scope\":\"*\",\"expires_in\":3600}");
            } else {
                SecureHosts.send(exchange, 401, "{\"error\":\"invalid_client\"}");
            }
        } else if (path.startsWith("/me/favorites/")) {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            boolean known = store.getAsJsonObject("tracks").has(path.substring("/me/favorites/".length()));
            SecureHosts.send(exchange, !("OAuth " + token).equals(auth) && !token.equals(params.get("oauth_token")) ? 401
                    : known ? 201 : 404, "{}");
        } else if (!clientId.equals(params.get("client_id"))) {
            SecureHosts.send(exchange, 401, "{\"errors\":[{\"error_message\":\"401 - Unauthorized\"}]}");
        } else if (path.equals("/resolve.json") && store.getAsJsonObject("playlists").has(params.get("url"))) {
            JsonObject playlist = store.getAsJsonObject("playlists").getAsJsonObject(params.get("url")).deepCopy();
            com.google.gson.JsonArray tracks = new com.google.gson.JsonArray();
            for (JsonElement id : playlist.remove("track_ids").getAsJsonArray()) {
                tracks.add(store.getAsJsonObject("tracks").get(id.getAsString()));
            }
            playlist.add("tracks", tracks);
            SecureHosts.send(exchange, 200, playlist.toString());
        } else if (path.matches("/tracks/\\d+/stream") && store.getAsJsonObject("tracks").has(path.split("/")[2])
                && store.getAsJsonObject("tracks").getAsJsonObject(path.split("/")[2]).has("stream_url")) {
            byte[] audio = Files.readAllBytes(Paths.get("stubs/server/data/social/track.mp3"));
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, audio.length);
            try (java.io.OutputStream out = exchange.getResponseBody()) {
                out.write(audio);
            }
        } else {
            SecureHosts.send(exchange, 404, "{\"errors\":[{\"error_message\":\"404 - Not Found\"}]}");
        }
    }
}
