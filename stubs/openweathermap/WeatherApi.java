// Stand-in for OpenWeatherMap's current-weather API (https://api.openweathermap.org/data/2.5/weather, the app's
// weather_api_endpoint_format string): served on the https front (stubs/https) for api.openweathermap.org. It refuses
// an appid other than the key held in stubs/server/data/content/weather.json (401, as the service does) and answers
// lat=/lon= with the held station nearest to them: id, name, weather[0] {id, icon, description} and main.temp, in
// Kelvin unless units=metric (Celsius) or units=imperial (Fahrenheit). For openweathermap.org, the host of the
// app's weather_image_link_format, it answers each /img/wn/ icon with a placeholder picture, a yellow disc.
package openweathermap;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import http.PlainHosts;
import https.SecureHosts;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

public final class WeatherApi {
    private WeatherApi() {
    }

    public static void start() throws IOException {
        SecureHosts.serve("api.openweathermap.org", WeatherApi::handle);
        SecureHosts.serve("openweathermap.org", WeatherApi::icon);
    }

    private static void icon(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestURI().getPath().matches("/img/wn/\\w+@2x\\.png")) {
            SecureHosts.send(exchange, 404, "{\"cod\":\"404\",\"message\":\"Not found\"}");
            return;
        }
        BufferedImage image = new BufferedImage(100, 100, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0xFDD835));
        g.fillOval(10, 10, 80, 80);
        g.dispose();
        PlainHosts.sendPng(exchange, image);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        JsonObject store = JsonParser.parseString(Files.readString(
                Paths.get("stubs/server/data/content/weather.json"))).getAsJsonObject();
        Map<String, String> params = SecureHosts.params(exchange.getRequestURI().getRawQuery());
        if (!store.get("appid").getAsString().equals(params.get("appid"))) {
            SecureHosts.send(exchange, 401, "{\"cod\":401,\"message\":\"Invalid API key.\"}");
            return;
        }
        // Only lat/lon are taken; the real service also finds a place by city name or id, which
        // gets 400 here.
        if (!exchange.getRequestURI().getPath().equals("/data/2.5/weather") || !params.containsKey("lat")
                || !params.containsKey("lon")) {
            SecureHosts.send(exchange, 400, "{\"cod\":\"400\",\"message\":\"Nothing to geocode\"}");
            return;
        }
        double lat = Double.parseDouble(params.get("lat"));
        double lon = Double.parseDouble(params.get("lon"));
        JsonObject nearest = null;
        double best = Double.MAX_VALUE;
        for (JsonElement element : store.getAsJsonArray("stations")) {
            JsonObject station = element.getAsJsonObject();
            double distance = Math.hypot(station.get("lat").getAsDouble() - lat, station.get("lon").getAsDouble() - lon);
            if (distance < best) {
                best = distance;
                nearest = station;
            }
        }
        double kelvin = nearest.get("temp").getAsDouble();
        String units = params.getOrDefault("units", "standard");
        JsonObject main = new JsonObject();
        main.addProperty("temp", units.equals("metric") ? kelvin - 273.15
                : units.equals("imperial") ? (kelvin - 273.15) * 9 / 5 + 32 : kelvin);
        JsonArray weather = new JsonArray();
        weather.add(nearest.get("weather"));
        // The real answer also carries coord, wind, sys and more; this one holds only id, name,
        // weather, main.temp and cod.
        JsonObject answer = new JsonObject();
        answer.add("id", nearest.get("id"));
        answer.add("name", nearest.get("name"));
        answer.add("weather", weather);
        answer.add("main", main);
        answer.addProperty("cod", 200);
        SecureHosts.send(exchange, 200, answer.toString());
    }
}
