// Stand-in for the iTunes Search API that AlbumArtLinkRequest (com.quavaren.media.volley and
// com.quavaren.wallaby.volley) hard-codes: http://ax.phobos.apple.com.edgesuite.net/WebObjects/MZStoreServices.woa/wa/wsSearch
// (stubs/hosts points the name here, stubs/http serves it on port 80). wsSearch?term=...&entity=song&limit=N answers
// the songs of the small catalogue stubs/itunes/catalogue.tsv (artist, track, album, track id a line) whose artist,
// track and album hold every word of the term, at most N, as iTunes' JSON (results[].artistName, trackName,
// artworkUrl100); image/<track id>/<W>x<H>bb.png is that song's album art, drawn at the size asked for.
package itunes;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import http.PlainHosts;
import https.SecureHosts;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ITunesSearch {
    public static final String HOST = "ax.phobos.apple.com.edgesuite.net";
    private static final Pattern IMAGE = Pattern.compile("^/image/(\\d+)/(\\d+)x(\\d+)bb\\.png$");

    private ITunesSearch() {
    }

    public static void start() throws IOException {
        PlainHosts.serve(HOST, ITunesSearch::handle);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Matcher image = IMAGE.matcher(path);
        if (path.equals("/WebObjects/MZStoreServices.woa/wa/wsSearch")) {
            Map<String, String> params = SecureHosts.params(exchange.getRequestURI().getRawQuery());
            String[] words = params.getOrDefault("term", "").toLowerCase(Locale.US).trim().split("\\s+");
            // The real Search API accepts a limit of at most 200; this stub takes any number, with
            // the same default of 50.
            int limit = Integer.parseInt(params.getOrDefault("limit", "50"));
            JsonArray results = new JsonArray();
            // Any entity other than song gives zero results here, while iTunes answers albums,
            // artists and other kinds for those entities.
            if ("song".equals(params.getOrDefault("entity", "song"))) {
                for (String line : Files.readAllLines(Paths.get("stubs/itunes/catalogue.tsv"), StandardCharsets.UTF_8)) {
                    String[] song = line.split("\t");
                    String text = String.join(" ", song[0], song[1], song[2]).toLowerCase(Locale.US);
                    boolean found = words.length > 0 && !words[0].isEmpty();
                    for (String word : words) {
                        found &= text.contains(word);
                    }
                    if (found && results.size() < limit) {
                        // Real results carry many more fields, such as collectionId, artworkUrl30,
                        // artworkUrl60, previewUrl and prices; only these are given here.
                        JsonObject result = new JsonObject();
                        result.addProperty("wrapperType", "track");
                        result.addProperty("kind", "song");
                        result.addProperty("artistName", song[0]);
                        result.addProperty("trackName", song[1]);
                        result.addProperty("trackCensoredName", song[1]);
                        result.addProperty("collectionName", song[2]);
                        result.addProperty("trackId", Long.parseLong(song[3]));
                        result.addProperty("artworkUrl100", "http://" + HOST + "/image/" + song[3] + "/100x100bb.png");
                        results.add(result);
                    }
                }
            }
            JsonObject answer = new JsonObject();
            answer.addProperty("resultCount", results.size());
            answer.add("results", results);
            SecureHosts.send(exchange, 200, answer.toString());
        } else if (image.matches() && Files.readString(Paths.get("stubs/itunes/catalogue.tsv")).contains("\t" + image.group(1) + "\n")) {
            PlainHosts.sendPng(exchange, Integer.parseInt(image.group(2)), Integer.parseInt(image.group(3)),
                    Integer.parseInt(image.group(1)) * 0x2f3b51);
        } else {
            SecureHosts.send(exchange, 404, "{\"errorMessage\":\"not found\"}");
        }
    }
}
