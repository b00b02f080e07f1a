// Stand-in front for the plain-http hosts that the player and the location directory hard-code
// (ax.phobos.apple.com.edgesuite.net for the iTunes search, api.tunegenie.com, maps.googleapis.com): stubs/hosts
// points those names at this machine, and this HTTP server on localhost:80 hands each request to the stand-in
// registered for its Host header (stubs/itunes, stubs/tunegenie, stubs/geocoder).
package http;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import https.SecureHosts;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public final class PlainHosts {
    private static final Map<String, HttpHandler> HOSTS = new ConcurrentHashMap<>();
    private static HttpServer _server;

    private PlainHosts() {
    }

    /** Serves host's requests with handler, starting the server once for this JVM. */
    public static synchronized void serve(String host, HttpHandler handler) throws IOException {
        HOSTS.put(host, handler);
        if (_server != null) {
            return;
        }
        _server = HttpServer.create(new InetSocketAddress("localhost", 80), 0);
        _server.createContext("/", exchange -> {
            String name = exchange.getRequestHeaders().getFirst("Host");
            HttpHandler target = name == null ? null : HOSTS.get(name.replaceFirst(":\\d+$", ""));
            if (target == null) {
                SecureHosts.send(exchange, 404, "{\"error\":\"unknown host\"}");
            } else {
                try {
                    target.handle(exchange);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    SecureHosts.send(exchange, 500, "{\"error\":\"" + e + "\"}");
                }
            }
        });
        _server.setExecutor(Executors.newCachedThreadPool());
        _server.start();
    }

    /** Sends a PNG picture of width x height in one colour (the stand-ins' album art). */
    public static void sendPng(HttpExchange exchange, int width, int height, int rgb) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = image.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, width, height);
        g.dispose();
        sendPng(exchange, image);
    }

    /** Sends the picture as a PNG (the stand-ins' album art and weather icons). */
    public static void sendPng(HttpExchange exchange, BufferedImage image) throws IOException {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        exchange.sendResponseHeaders(200, png.size());
        try (OutputStream out = exchange.getResponseBody()) {
            png.writeTo(out);
        }
    }
}
