// Stand-in for the TuneGenie API (http://api.tunegenie.com, hard-coded in MediaService's TuneGenieRequest; a stream's
// "tune_genie" URL points at its now-playing call). stubs/hosts points the name here, stubs/http serves it on port 80.
// A brand b is held in stubs/tunegenie/<b>.json (its apiid, base_url and plays, newest first); a wrong apiid is
// refused with 401. v1/brand/nowplaying/?apiid&b answers the brand's plays with their slugs (sslg, aslg) and song
// links; v1/music/track/?apiid&b&sslg&aslg answers the play with those slugs and its artwork link, and
// artwork/<b>/<aslg>/<sslg>.png is that artwork.
package tunegenie;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import http.PlainHosts;
import https.SecureHosts;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;
import java.util.Map;

public final class TuneGenieApi {
    public static final String HOST = "api.tunegenie.com";

    private TuneGenieApi() {
    }

    public static void start() throws IOException {
        PlainHosts.serve(HOST, TuneGenieApi::handle);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = SecureHosts.params(exchange.getRequestURI().getRawQuery());
        String[] art = path.split("/");
        JsonObject brand = brand(path.startsWith("/artwork/") && art.length == 5 ? art[2] : params.get("b"));
        if (brand == null) {
            SecureHosts.send(exchange, 404, "{\"error\":\"unknown brand\"}");
        } else if (path.startsWith("/artwork/")) {
            JsonObject play = play(brand, art[4].replaceFirst("\\.png$", ""), art[3]);
            if (play == null) {
                SecureHosts.send(exchange, 404, "{\"error\":\"no artwork\"}");
            } else {
                PlainHosts.sendPng(exchange, 300, 300, play.hashCode());
            }
        } else if (!brand.get("apiid").getAsString().equals(params.get("apiid"))) {
            SecureHosts.send(exchange, 401, "{\"error\":\"invalid apiid\"}");
        } else if (path.equals("/v1/brand/nowplaying/")) {
            // The plays are the fixed list held in the brand's file, read anew on each request, so
            // now-playing gives the same songs on every call instead of following what a station
            // is airing.
            JsonArray plays = new JsonArray();
            for (JsonElement play : brand.getAsJsonArray("plays")) {
                plays.add(withSlugs(play.getAsJsonObject()));
            }
            JsonObject meta = new JsonObject();
            meta.add("base_url", brand.get("base_url"));
            JsonObject answer = new JsonObject();
            answer.add("response", plays);
            answer.add("meta", meta);
            SecureHosts.send(exchange, 200, answer.toString());
        } else if (path.equals("/v1/music/track/") && play(brand, params.get("sslg"), params.get("aslg")) != null) {
            JsonObject track = withSlugs(play(brand, params.get("sslg"), params.get("aslg")));
            track.addProperty("artwork", "http://" + HOST + "/artwork/" + params.get("b") + "/"
                    + track.get("aslg").getAsString() + "/" + track.get("sslg").getAsString() + ".png");
            JsonObject answer = new JsonObject();
            answer.add("response", track);
            SecureHosts.send(exchange, 200, answer.toString());
        } else {
            SecureHosts.send(exchange, 404, "{\"error\":\"not found\"}");
        }
    }

    private static JsonObject brand(String name) throws IOException {
        Path file = Paths.get("stubs/tunegenie", name + ".json");
        return name != null && name.matches("\\w+") && Files.isRegularFile(file)
                ? JsonParser.parseString(Files.readString(file)).getAsJsonObject() : null;
    }

    private static JsonObject play(JsonObject brand, String sslg, String aslg) {
        for (JsonElement play : brand.getAsJsonArray("plays")) {
            JsonObject slugged = withSlugs(play.getAsJsonObject());
            if (slugged.get("sslg").getAsString().equals(sslg) && slugged.get("aslg").getAsString().equals(aslg)) {
                return slugged;
            }
        }
        return null;
    }

    private static JsonObject withSlugs(JsonObject play) {
        JsonObject result = play.deepCopy();
        String sslg = slug(play.get("song").getAsString());
        String aslg = slug(play.get("artist").getAsString());
        result.addProperty("sslg", sslg);
        result.addProperty("aslg", aslg);
        result.addProperty("songlink", "/music/" + aslg + "/_/" + sslg + "/");
        return result;
    }

    private static String slug(String name) {
        return name.toLowerCase(Locale.US).replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
    }
}
