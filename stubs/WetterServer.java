/*
 * Stand-in for the OpenWeatherMap service, for a machine that can't reach it. It answers only what
 * WetterHolen asks: GET /data/2.5/weather?q=CITY&lang=..&appid=.. from its own small table of cities,
 * and GET /img/w/ICON.png, a disc in the icon's own colour.
 * Alone: java stubs/WetterServer.java [port]; the app then runs with -Dwetter.server=http://localhost:PORT
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import javax.imageio.ImageIO;

public class WetterServer {

    /** A city as the service spells it, with its temperature in Kelvin, humidity in % and pressure in hPa. */
    private record Stadt(String name, String description, String icon, double temp, int humidity, int pressure) { }

    private static final Map<String, Stadt> STAEDTE = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private static final Map<String, Color> ICONS = Map.of("01d", Color.ORANGE, "03d", Color.GRAY,
            "10d", Color.BLUE, "13d", Color.CYAN);

    static {
        for (Stadt stadt : new Stadt[] {
                new Stadt("Berlin", "Klarer Himmel", "01d", 284.6, 62, 1021),
                new Stadt("München", "Leichter Regen", "10d", 280.05, 87, 1009),
                new Stadt("Hamburg", "Bedeckt", "03d", 277.4, 93, 998),
                new Stadt("Zugspitze", "Schnee", "13d", 263.7, 75, 701)}) {
            STAEDTE.put(stadt.name(), stadt);
        }
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("WetterServer on http://localhost:" + server.getAddress().getPort());
    }

    /** Starts the stand-in on the loopback address; port 0 takes a free one. */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/data/2.5/weather", WetterServer::wetter);
        server.createContext("/img/w/", WetterServer::bild);
        server.start();
        return server;
    }

    private static void wetter(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        String q = query.getOrDefault("q", "");
        Stadt s = STAEDTE.get(q);
        // Only the presence of appid is checked, so any key such as "x" passes, whereas
        // OpenWeatherMap answers 401 for an invalid key.
        int status = !query.containsKey("appid") ? 401 : q.isEmpty() ? 400 : s == null ? 404 : 200;
        // The lang parameter is never read: descriptions stay German whatever language is asked
        // for, unlike OpenWeatherMap, which translates them.
        String body = status != 200 ? "{\"cod\":\"" + status + "\",\"message\":\"" + (status == 401 ? "Invalid API key"
                : status == 400 ? "Nothing to geocode" : "city not found") + "\"}"
                : String.format(Locale.ROOT, "{\"weather\":[{\"description\":\"%s\",\"icon\":\"%s\"}],"
                + "\"main\":{\"temp\":%.2f,\"humidity\":%d,\"pressure\":%d},\"name\":\"%s\",\"cod\":200}",
                s.description(), s.icon(), s.temp(), s.humidity(), s.pressure(), s.name());
        antworte(exchange, status, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void bild(HttpExchange exchange) throws IOException {
        String datei = exchange.getRequestURI().getPath().substring("/img/w/".length());
        Color farbe = datei.endsWith(".png") ? ICONS.get(datei.substring(0, datei.length() - 4)) : null;
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        if (farbe != null) {
            BufferedImage image = new BufferedImage(50, 50, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = image.createGraphics();
            g.setColor(farbe);
            g.fillOval(5, 5, 40, 40);
            g.dispose();
            ImageIO.write(image, "png", png);
        }
        antworte(exchange, farbe == null ? 404 : 200, "image/png", png.toByteArray());
    }

    private static void antworte(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
