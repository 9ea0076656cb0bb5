/*
 * Stand-in for the public forecast API that WeatherRepository calls (JDK only). It answers
 * GET /v1/forecast?latitude=…&longitude=… with the current observation of the place nearest to
 * those coordinates in a data file of lines "name,latitude,longitude,temperature_2m,weather_code,is_day".
 * Start: java stubs/weatherstub/WeatherServer.java stubs/weather-observations.csv 8080
 */
package weatherstub;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class WeatherServer {

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Path.of(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        System.out.println("Weather stand-in: http://localhost:" + server.getAddress().getPort() + "/v1/forecast");
    }

    /** Serves the observations in data on port (0: any free port) of this machine. */
    public static HttpServer start(Path data, int port) throws IOException {
        List<String[]> places = new ArrayList<>();
        for (String line : Files.readAllLines(data)) {
            if (!line.isBlank() && !line.startsWith("#")) {
                places.add(line.split(","));
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/v1/forecast", exchange -> {
            int status = 200;
            String body;
            try {
                Map<String, String> query = new HashMap<>();
                for (String pair : exchange.getRequestURI().getQuery().split("&")) {
                    String[] keyValue = pair.split("=", 2);
                    query.put(keyValue[0], keyValue.length > 1 ? keyValue[1] : "");
                }
                double latitude = Double.parseDouble(query.get("latitude"));
                double longitude = Double.parseDouble(query.get("longitude"));
                String[] place = places.stream()
                        .min(Comparator.comparingDouble(p -> distance(latitude, longitude, p)))
                        .orElseThrow(() -> new IllegalStateException("no places in the data file"));
                // The reply always carries these three current values and the stored place's
                // coordinates, whatever else the query asks. The public API returns only the
                // variables its current parameter names, for a point near the one requested.
                body = String.format(Locale.US,
                        "{\"latitude\":%s,\"longitude\":%s,\"current\":{\"temperature_2m\":%s,\"weather_code\":%s,\"is_day\":%s}}",
                        place[1], place[2], place[3], place[4], place[5]);
            } catch (RuntimeException e) {
                status = 400;
                body = "{\"error\":true,\"reason\":\"" + e.getClass().getSimpleName() + "\"}";
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        return server;
    }

    /** Distance in degrees on an equirectangular projection, enough to pick the nearest place. */
    private static double distance(double latitude, double longitude, String[] place) {
        double placeLatitude = Double.parseDouble(place[1]);
        double dx = (Double.parseDouble(place[2]) - longitude) * Math.cos(Math.toRadians((latitude + placeLatitude) / 2));
        double dy = placeLatitude - latitude;
        return dx * dx + dy * dy;
    }

}
