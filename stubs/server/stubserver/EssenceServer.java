package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the app's own server (em.hostname), which cannot be had. It answers the station
 * lists of the essence API in the Django serializer format, from the stations of
 * essence-stations.txt (stubs/server/data), a price's date being today (UTC) less its age in days:
 * GET /api/1.0/knn/?latitude=&longitude=&limit= gives the nearest stations by great-circle distance
 * (those without a location last), GET /api/1.0/bbox/?min_lat=&max_lat=&min_lng=&max_lng=&limit=
 * the stations inside the box; at most limit stations. Bad parameters answer 400. A list request
 * may be signed like the ping below: a bad signature answers 401, a good one records its token
 * (getLastToken).
 * The device keychain: POST /api/1.0/keychain/login/ (form api_key, device_id) gives a new token key
 * and secret to a device of a known consumer; GET /api/1.0/keychain/ping/ answers 2xx only to a
 * request that an OAuth 1.0a Authorization header signs (HMAC-SHA1) with a token it gave, else 401.
 * PUT /api/1.0/accounts/me/, so signed, keeps the profile form it is sent for that token (getProfile).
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
     * The consumer key and secret of the app in development (EssenceMotardsEnvironment).
     */
    private static final Map<String, String> CONSUMERS = Map.of("YOUR_EM_TEST_API_KEY", "YOUR_EM_TEST_API_SECRET");
    private static final String[] PROFILE_FIELDS = {"gas_type", "biker_type", "bike_type", "genre"};
    /**
     * Token secrets and profiles by token key.
     */
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Map<String, Map<String, String>> profiles = new ConcurrentHashMap<>();
    private volatile String lastToken = null;

    /**
     * Answers a request, given its query and form parameters, with a JSON body, or throws
     * IllegalArgumentException (400) or SecurityException (401).
     */
    private interface Endpoint {
        String answer(HttpExchange exchange, Map<String, String> params);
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
        route("/api/1.0/keychain/login/", (exchange, params) -> login(params, CONSUMERS, tokens));
        route("/api/1.0/keychain/ping/", (exchange, params) -> "{\"token_key\": " + quote(token(exchange, params, CONSUMERS, tokens)) + "}");
        route("/api/1.0/accounts/me/", this::accountsMe);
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

    /**
     * The token of the last signed request, or null.
     */
    public String getLastToken() {
        return lastToken;
    }

    /**
     * The profile last sent for the token, or null.
     */
    public Map<String, String> getProfile(String tokenKey) {
        return profiles.get(tokenKey);
    }

    private void route(String path, Endpoint endpoint) {
        server.createContext(path, exchange -> {
            int status = 200;
            String body;
            try {
                Map<String, String> params = params(exchange.getRequestURI().getRawQuery());
                String type = exchange.getRequestHeaders().getFirst("Content-Type");
                if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                    params.putAll(params(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
                }
                body = endpoint.answer(exchange, params);
            } catch (IllegalArgumentException | SecurityException e) {
                status = e instanceof SecurityException ? 401 : 400;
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

    private String knn(HttpExchange exchange, Map<String, String> params) {
        checkSignature(exchange, params);
        double latitude = number(params, "latitude");
        double longitude = number(params, "longitude");
        int limit = limit(params);
        List<String[]> nearest = new ArrayList<>(stations);
        nearest.sort(Comparator.comparingDouble(station -> distance(station, latitude, longitude)));
        return json(nearest.subList(0, Math.min(limit, nearest.size())));
    }

    private String bbox(HttpExchange exchange, Map<String, String> params) {
        checkSignature(exchange, params);
        double minLatitude = number(params, "min_lat");
        double maxLatitude = number(params, "max_lat");
        double minLongitude = number(params, "min_lng");
        double maxLongitude = number(params, "max_lng");
        int limit = limit(params);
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

    static String login(Map<String, String> params, Map<String, String> consumers, Map<String, String> tokens) {
        if (!consumers.containsKey(params.get("api_key"))) {
            throw new SecurityException("unknown api_key");
        }
        String key = UUID.randomUUID().toString().replace("-", "");
        String secret = UUID.randomUUID().toString().replace("-", "");
        tokens.put(key, secret);
        return "{\"token_key\": " + quote(key) + ", \"token_secret\": " + quote(secret) + "}";
    }

    private String accountsMe(HttpExchange exchange, Map<String, String> params) {
        String token = token(exchange, params, CONSUMERS, tokens);
        Map<String, String> profile = new HashMap<>();
        StringBuilder json = new StringBuilder("{");
        for (String field : PROFILE_FIELDS) {
            if (params.get(field) == null) {
                throw new IllegalArgumentException(field + " is required");
            }
            profile.put(field, params.get(field));
            json.append(json.length() > 1 ? ", " : "").append(quote(field)).append(": ").append(quote(params.get(field)));
        }
        profiles.put(token, profile);
        return json.append("}").toString();
    }

    private void checkSignature(HttpExchange exchange, Map<String, String> params) {
        if (exchange.getRequestHeaders().containsKey("Authorization")) {
            lastToken = token(exchange, params, CONSUMERS, tokens);
        }
    }

    /**
     * The token key of a request signed by the OAuth Authorization header with one of the consumers
     * (secrets by key) and one of the tokens (secrets by key); else SecurityException.
     */
    static String token(HttpExchange exchange, Map<String, String> params, Map<String, String> consumers, Map<String, String> tokens) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("OAuth ")) {
            throw new SecurityException("Authentication credentials were not provided.");
        }
        Map<String, String> oauth = new HashMap<>();
        Matcher matcher = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(header);
        while (matcher.find()) {
            oauth.put(matcher.group(1), URLDecoder.decode(matcher.group(2), StandardCharsets.UTF_8));
        }
        String consumerSecret = consumers.get(oauth.get("oauth_consumer_key"));
        String tokenSecret = tokens.get(String.valueOf(oauth.get("oauth_token")));
        if (consumerSecret == null || tokenSecret == null) {
            throw new SecurityException("Invalid token.");
        }
        // RFC 5849 3.4: the method, the URL and the sorted, encoded parameters, signed with both secrets
        List<String[]> pairs = new ArrayList<>();
        Map<String, String> signed = new HashMap<>(params);
        signed.putAll(oauth);
        signed.remove("oauth_signature");
        signed.remove("realm");
        for (Map.Entry<String, String> pair : signed.entrySet()) {
            pairs.add(new String[]{encode(pair.getKey()), encode(pair.getValue())});
        }
        pairs.sort(Comparator.<String[], String>comparing(pair -> pair[0]).thenComparing(pair -> pair[1]));
        StringBuilder normalized = new StringBuilder();
        for (String[] pair : pairs) {
            normalized.append(normalized.length() > 0 ? "&" : "").append(pair[0]).append('=').append(pair[1]);
        }
        String url = "http://" + exchange.getRequestHeaders().getFirst("Host").toLowerCase() + exchange.getRequestURI().getRawPath();
        String base = exchange.getRequestMethod() + "&" + encode(url) + "&" + encode(normalized.toString());
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec((encode(consumerSecret) + "&" + encode(tokenSecret)).getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            String signature = Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes(StandardCharsets.UTF_8)));
            if (!signature.equals(oauth.get("oauth_signature"))) {
                throw new SecurityException("Invalid signature.");
            }
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        return oauth.get("oauth_token");
    }

    private static String encode(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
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

    static Map<String, String> params(String rawQuery) {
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
     * The parameter as a number.
     */
    private static double number(Map<String, String> params, String name) {
        try {
            return Double.parseDouble(params.get(name));
        } catch (NullPointerException | NumberFormatException e) {
            throw new IllegalArgumentException(name + ": a number is required");
        }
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

    static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
