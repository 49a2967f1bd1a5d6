// Stand-in for the weather and published-version web services: a small local HTTP server that answers from
// a data file. GET /version returns the file's "version" line; GET /weather?lat=..&lon=.. returns the weather
// of the file's place nearest to the coordinates asked for.
// Run: java -cp target/classes standin.LocalServices stubs/services.txt 8089
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LocalServices {
    private final List<String[]> places = new ArrayList<String[]>();
    private String version = "{}";
    private HttpServer server;

    /** Lines: "version JSON" and "weather LATITUDE LONGITUDE CONDITION TEMPERATURE DESCRIPTION...". */
    public LocalServices(List<String> data) {
        for (String line : data) {
            line = line.trim();
            if (line.startsWith("version ")) version = line.substring(8).trim();
            if (line.startsWith("weather ")) places.add(line.substring(8).trim().split("\\s+", 5));
        }
    }

    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/version", exchange -> answer(exchange, version));
        server.createContext("/weather", exchange -> answer(exchange, weather(exchange.getRequestURI().getQuery())));
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private String weather(String query) {
        double lat = 0, lon = 0;
        for (String pair : (query == null ? "" : query).split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2 && kv[0].equals("lat")) lat = Double.parseDouble(kv[1]);
            if (kv.length == 2 && kv[0].equals("lon")) lon = Double.parseDouble(kv[1]);
        }
        String[] nearest = null;
        double best = Double.MAX_VALUE;
        for (String[] place : places) {
            double d = Math.pow(Double.parseDouble(place[0]) - lat, 2) + Math.pow(Double.parseDouble(place[1]) - lon, 2);
            if (d < best) {
                best = d;
                nearest = place;
            }
        }
        if (nearest == null) return "{}";
        return String.format(Locale.ROOT, "{\"condition\":\"%s\",\"temperature\":\"%s\",\"description\":\"%s\",\"lat\":%s,\"lon\":%s}",
                nearest[2], nearest[3], nearest.length > 4 ? nearest[4] : "", lat, lon);
    }

    private static void answer(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = new LocalServices(Files.readAllLines(Paths.get(args[0]))).start(args.length > 1 ? Integer.parseInt(args[1]) : 8089);
        System.out.println("Weather and version stand-in on http://127.0.0.1:" + port);
    }
}
