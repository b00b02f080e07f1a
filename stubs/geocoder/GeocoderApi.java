// Stand-in for Google's geocoding API (http://maps.googleapis.com/maps/api/geocode/json, hard-coded in
// wallaby/volley/GeocoderRequest): stubs/hosts points the host at this machine, and the plain-http front (stubs/http,
// localhost:80) hands its requests here. It answers the request's address= query with the place of
// stubs/server/data/content/geocode.json whose "query" the address names (status OK, one result with locality/state
// components and geometry.location), else ZERO_RESULTS.
package geocoder;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import http.PlainHosts;
import https.SecureHosts;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Locale;

public final class GeocoderApi {
    private GeocoderApi() {
    }

    public static void start() throws IOException {
        PlainHosts.serve("maps.googleapis.com", GeocoderApi::handle);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        // No key parameter is read; Google's geocoder refuses a request without an API key with
        // REQUEST_DENIED.
        String address = SecureHosts.params(exchange.getRequestURI().getRawQuery()).getOrDefault("address", "")
                .trim().toLowerCase(Locale.US);
        JsonArray results = new JsonArray();
        for (JsonElement element : JsonParser.parseString(Files.readString(
                Paths.get("stubs/server/data/content/geocode.json"))).getAsJsonArray()) {
            JsonObject place = element.getAsJsonObject();
            if (!address.isEmpty() && address.contains(place.get("query").getAsString())) {
                results.add(result(place));
            }
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("status", results.size() > 0 ? "OK" : "ZERO_RESULTS");
        answer.add("results", results);
        SecureHosts.send(exchange, 200, answer.toString());
    }

    private static JsonObject result(JsonObject place) {
        JsonArray components = new JsonArray();
        components.add(component(place.get("locality").getAsString(), place.get("locality").getAsString(), "locality"));
        components.add(component(place.get("state_long").getAsString(), place.get("state").getAsString(),
                "administrative_area_level_1"));
        JsonObject location = new JsonObject();
        location.add("lat", place.get("lat"));
        location.add("lng", place.get("lng"));
        JsonObject geometry = new JsonObject();
        geometry.add("location", location);
        // A result has only address_components and geometry.location; Google's also carry
        // formatted_address, place_id, types, and geometry's location_type and viewport.
        JsonObject result = new JsonObject();
        result.add("address_components", components);
        result.add("geometry", geometry);
        return result;
    }

    private static JsonObject component(String longName, String shortName, String type) {
        JsonObject component = new JsonObject();
        component.addProperty("long_name", longName);
        component.addProperty("short_name", shortName);
        JsonArray types = new JsonArray();
        types.add(type);
        types.add("political");
        component.add("types", types);
        return component;
    }
}
