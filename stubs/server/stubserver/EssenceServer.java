package stubserver;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the app's own server (em.hostname), which cannot be had. It answers the station
 * lists of the essence API in the Django serializer format, from the stations of
 * essence-stations.txt (stubs/server/data), a price's date being today (UTC) less its age in days:
 * GET /api/1.0/knn/?latitude=&longitude=&limit= gives the nearest stations by great-circle distance
 * (those without a location last), GET /api/1.0/bbox/?min_lat=&max_lat=&min_lng=&max_lng=&limit=
 * the stations inside the box; at most limit stations. Bad parameters answer 400.
 * Start it with EssenceServer.start(port) (the development port is 8001; 0 takes a free port, see
 * getPort()) and stop it with stop().
 */
public class EssenceServer {
    private static final double EARTH_RADIUS_KM = 6371.0;

    private final HttpServer server;
    /**
     * Each station is the columns of its line in the data file.
     */
    private final List<String[]> stations = new ArrayList<>();

    /**
     * Answers the query parameters of a request with a JSON body, or throws IllegalArgumentException.
     */
    private interface Endpoint {
        String answer(Map<String, String> params);
    }

    private EssenceServer(int port) throws IOException {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                EssenceServer.class.getResourceAsStream("/essence-stations.txt"), StandardCharsets.UTF_8))) {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                if (!line.startsWith("#") && !line.isEmpty()) {
                    stations.add(line.split("\\|", -1));
                }
            }
        }
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        route("/api/1.0/knn/", this::knn);
        route("/api/1.0/bbox/", this::bbox);
        server.start();
    }

    public static EssenceServer start(int port) throws IOException {
        return new EssenceServer(port);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void route(String path, Endpoint endpoint) {
        server.createContext(path, exchange -> {
            int status = 200;
            String body;
            try {
                if (!path.equals(exchange.getRequestURI().getPath())) {
                    status = 404;
                    body = "{\"detail\": \"Not found.\"}";
                } else {
                    body = endpoint.answer(params(exchange.getRequestURI().getRawQuery()));
                }
            } catch (IllegalArgumentException e) {
                status = 400;
                body = "{\"detail\": " + quote(e.getMessage()) + "}";
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
    }

    private String knn(Map<String, String> params) {
        double latitude = number(params, "latitude", 90);
        double longitude = number(params, "longitude", 180);
        int limit = limit(params);
        List<String[]> nearest = new ArrayList<>(stations);
        nearest.sort(Comparator.comparingDouble(station -> distance(station, latitude, longitude)));
        return json(nearest.subList(0, Math.min(limit, nearest.size())));
    }

    private String bbox(Map<String, String> params) {
        double minLatitude = number(params, "min_lat", 90);
        double maxLatitude = number(params, "max_lat", 90);
        double minLongitude = number(params, "min_lng", 180);
        double maxLongitude = number(params, "max_lng", 180);
        int limit = limit(params);
        if (minLatitude > maxLatitude || minLongitude > maxLongitude) {
            throw new IllegalArgumentException("the box's minimums must not exceed its maximums");
        }
        List<String[]> inside = new ArrayList<>();
        for (String[] station : stations) {
            double[] location = location(station);
            if (location != null && inside.size() < limit
                    && location[0] >= minLatitude && location[0] <= maxLatitude
                    && location[1] >= minLongitude && location[1] <= maxLongitude) {
                inside.add(station);
            }
        }
        return json(inside);
    }

    /**
     * Great-circle distance in km; infinite for a station without location.
     */
    private static double distance(String[] station, double latitude, double longitude) {
        double[] location = location(station);
        if (location == null) {
            return Double.POSITIVE_INFINITY;
        }
        double dLat = Math.toRadians(location[0] - latitude);
        double dLng = Math.toRadians(location[1] - longitude);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(latitude)) * Math.cos(Math.toRadians(location[0])) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * EARTH_RADIUS_KM * Math.asin(Math.sqrt(a));
    }

    /**
     * {latitude, longitude}, or null.
     */
    private static double[] location(String[] station) {
        if (station[6].isEmpty()) {
            return null;
        }
        String[] latLng = station[6].split(",");
        return new double[]{Double.parseDouble(latLng[0]), Double.parseDouble(latLng[1])};
    }

    private static String json(List<String[]> stations) {
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        StringBuilder json = new StringBuilder("[");
        for (String[] s : stations) {
            double[] location = location(s);
            json.append(json.length() > 1 ? ", " : "")
                    .append("{\"model\": \"essence.station\", \"pk\": ").append(s[0])
                    .append(", \"fields\": {\"name\": ").append(quote(s[1]))
                    .append(", \"city\": ").append(quote(s[2]))
                    .append(", \"address\": ").append(quote(s[3]))
                    .append(", \"brand\": ").append(quote(s[4]))
                    .append(", \"highway\": ").append(Boolean.parseBoolean(s[5]))
                    .append(", \"location\": ").append(location == null ? "null"
                            : "{\"type\": \"Point\", \"coordinates\": [" + location[1] + ", " + location[0] + "]}")
                    .append(", \"services\": [");
            String[] services = s[7].isEmpty() ? new String[0] : s[7].split(",");
            for (int i = 0; i < services.length; i++) {
                json.append(i > 0 ? ", " : "").append(quote(services[i]));
            }
            json.append("], \"gasprice_set\": [");
            String[] prices = s[8].isEmpty() ? new String[0] : s[8].split(" ");
            for (int i = 0; i < prices.length; i++) {
                String[] p = prices[i].split(":");
                json.append(i > 0 ? ", " : "")
                        .append("{\"model\": \"essence.gasprice\", \"pk\": ").append(p[0])
                        .append(", \"fields\": {\"station\": ").append(s[0])
                        .append(", \"price\": ").append(quote(p[2]))
                        .append(", \"gas_type\": ").append(quote(p[1]))
                        .append(", \"validation_count\": ").append(p[3])
                        .append(", \"date\": ").append(quote(today.minusDays(Integer.parseInt(p[4])).toString()))
                        .append("}}");
            }
            json.append("]}}");
        }
        return json.append("]").toString();
    }

    private static Map<String, String> params(String rawQuery) {
        Map<String, String> params = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    params.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return params;
    }

    /**
     * The parameter as a number within [-bound, bound].
     */
    private static double number(Map<String, String> params, String name, double bound) {
        try {
            double value = Double.parseDouble(params.get(name));
            if (Math.abs(value) <= bound) {
                return value;
            }
        } catch (NullPointerException | NumberFormatException e) {
            // reported below
        }
        throw new IllegalArgumentException(name + ": a number between -" + (int) bound + " and " + (int) bound + " is required");
    }

    private static int limit(Map<String, String> params) {
        try {
            int limit = Integer.parseInt(params.get("limit"));
            if (limit > 0) {
                return limit;
            }
        } catch (NumberFormatException e) {
            // reported below
        }
        throw new IllegalArgumentException("limit: a positive integer is required");
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
