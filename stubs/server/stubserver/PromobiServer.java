package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Stand-in for the ad server (promobi.hostname), an ad service that cannot be had. From
 * promobi.json (stubs/server/data) it answers, in the Django serializer format:
 * GET /api/2.0/campaigns/banners/ and /api/2.0/campaigns/interstitials/ every media of the kind,
 * wherever the device is, or none after setEmptyInventory(true);
 * GET /sponsors/api/1.0/info/{partition}/ the sponsors info of the data's one zone (Paris), wherever
 * the device is;
 * GET /sponsors/api/1.0/zone/{zone}/ its sponsors and GET /sponsors/api/1.0/page/{id}/ one of them;
 * GET /api/1.0/apps/apps/ the app list. The images the data names are solid PNGs of the size and
 * colour the data gives (GET /img/{name}). The device keychain is EssenceServer's:
 * POST /api/1.0/keychain/login/ (form api_key, device_id) gives a token to a device of the known
 * consumer, GET /api/1.0/keychain/ping/ answers 2xx only when an OAuth 1.0a header signs it with a
 * token given. It records what it is sent: POST /api/2.0/campaigns/media/{id}/interaction/ and
 * POST /sponsors/api/1.0/page/{id}/interaction/ (form interaction_type, device),
 * POST /api/1.0/apps/installs/ (form installed, uninstalled) and
 * POST /api/2.0/device-tracking/device/info/ (form operating_system, version, model).
 * Unknown zone and sponsor ids answer 404. Start it with PromobiServer.start(port) (the
 * development port is 8000) and stop it with stop().
 */
public class PromobiServer {
    /**
     * The consumer key and secret of the app in development (EssenceMotardsEntryPoint).
     */
    private static final Map<String, String> CONSUMERS = Map.of("YOUR_PROMOBI_TEST_API_KEY", "YOUR_PROMOBI_TEST_API_SECRET");
    private static final Pattern INFO = Pattern.compile("/sponsors/api/1\\.0/info/[^/]+/");
    private static final Pattern ZONE = Pattern.compile("/sponsors/api/1\\.0/zone/([^/]+)/");
    private static final Pattern PAGE = Pattern.compile("/sponsors/api/1\\.0/page/([^/]+)/(interaction/)?");
    private static final Pattern MEDIA_INTERACTION = Pattern.compile("/api/2\\.0/campaigns/media/([^/]+)/interaction/");

    private final HttpServer server;
    private final JSONObject data;
    private volatile boolean emptyInventory = false;
    /**
     * Token secrets by token key.
     */
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final List<String> interactions = new CopyOnWriteArrayList<>();
    private final List<Map<String, String>> installs = new CopyOnWriteArrayList<>();
    private final List<Map<String, String>> deviceInfos = new CopyOnWriteArrayList<>();

    private PromobiServer(int port) throws IOException, JSONException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        try (InputStream in = PromobiServer.class.getResourceAsStream("/promobi.json")) {
            // the data names its images by path: they are served here
            data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)
                    .replace("\"/img/", "\"http://localhost:" + server.getAddress().getPort() + "/img/"));
        }
        server.createContext("/", this::handle);
        server.start();
    }

    public static PromobiServer start(int port) throws IOException, JSONException {
        return new PromobiServer(port);
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * With true, the banner and interstitial lists are empty.
     */
    public void setEmptyInventory(boolean emptyInventory) {
        this.emptyInventory = emptyInventory;
    }

    /**
     * Each interaction reported, in order: "media m-101 print", "sponsor s-7 clic_to_call".
     */
    public List<String> getInteractions() {
        return interactions;
    }

    /**
     * The forms of the installs reports, in order.
     */
    public List<Map<String, String>> getInstalls() {
        return installs;
    }

    /**
     * The forms of the device infos posts, in order.
     */
    public List<Map<String, String>> getDeviceInfos() {
        return deviceInfos;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        boolean post = "POST".equals(exchange.getRequestMethod());
        Map<String, String> params = EssenceServer.params(exchange.getRequestURI().getRawQuery());
        if (post) {
            params.putAll(EssenceServer.params(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        }
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] body;
        try {
            Matcher matcher;
            String json;
            if (!post && path.startsWith("/img/") && data.getJSONObject("images").has(path.substring(5))) {
                body = png(data.getJSONObject("images").getJSONArray(path.substring(5)));
                type = "image/png";
            } else {
                if (post && path.equals("/api/1.0/keychain/login/")) {
                    json = EssenceServer.login(params, CONSUMERS, tokens);
                } else if (!post && path.equals("/api/1.0/keychain/ping/")) {
                    json = "{\"token_key\": " + EssenceServer.quote(EssenceServer.token(exchange, params, CONSUMERS, tokens)) + "}";
                } else if (!post && path.equals("/api/2.0/campaigns/banners/")) {
                    json = medias("banners");
                } else if (!post && path.equals("/api/2.0/campaigns/interstitials/")) {
                    json = medias("interstitials");
                } else if (!post && INFO.matcher(path).matches()) {
                    json = data.getJSONArray("sponsors_info").toString();
                } else if (!post && (matcher = ZONE.matcher(path)).matches() && data.getJSONObject("zones").has(matcher.group(1))) {
                    json = data.getJSONObject("zones").getJSONArray(matcher.group(1)).toString();
                } else if ((matcher = PAGE.matcher(path)).matches() && post == (matcher.group(2) != null) && sponsor(matcher.group(1)) != null) {
                    json = post ? interaction("sponsor " + matcher.group(1), params) : new JSONArray().put(sponsor(matcher.group(1))).toString();
                } else if (post && (matcher = MEDIA_INTERACTION.matcher(path)).matches()) {
                    json = interaction("media " + matcher.group(1), params);
                } else if (!post && path.equals("/api/1.0/apps/apps/")) {
                    json = data.getJSONArray("apps").toString();
                } else if (post && path.equals("/api/1.0/apps/installs/")) {
                    installs.add(params);
                    json = "{\"status\": \"ok\"}";
                } else if (post && path.equals("/api/2.0/device-tracking/device/info/")) {
                    deviceInfos.add(params);
                    json = "{\"status\": \"ok\"}";
                } else {
                    status = 404;
                    json = "{\"detail\": \"Not found.\"}";
                }
                body = json.getBytes(StandardCharsets.UTF_8);
            }
        } catch (IllegalArgumentException | SecurityException | JSONException e) {
            status = e instanceof SecurityException ? 401 : 400;
            body = ("{\"detail\": " + EssenceServer.quote(String.valueOf(e.getMessage())) + "}").getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String medias(String kind) throws JSONException {
        return emptyInventory ? "[]" : data.getJSONArray(kind).toString();
    }

    private String interaction(String target, Map<String, String> params) {
        interactions.add(target + " " + params.get("interaction_type"));
        return "{\"status\": \"ok\"}";
    }

    /**
     * The sponsor page of that id in any zone, or null.
     */
    private JSONObject sponsor(String id) throws JSONException {
        JSONObject zones = data.getJSONObject("zones");
        for (Iterator<String> zone = zones.keys(); zone.hasNext(); ) {
            JSONArray sponsors = zones.getJSONArray(zone.next());
            for (int i = 0; i < sponsors.length(); i++) {
                if (sponsors.getJSONObject(i).getString("pk").equals(id)) {
                    return sponsors.getJSONObject(i);
                }
            }
        }
        return null;
    }

    /**
     * A PNG of one colour, from [width, height, "#RRGGBB"].
     */
    private static byte[] png(JSONArray spec) throws JSONException, IOException {
        BufferedImage image = new BufferedImage(spec.getInt(0), spec.getInt(1), BufferedImage.TYPE_INT_RGB);
        int[] pixels = new int[spec.getInt(0) * spec.getInt(1)];
        Arrays.fill(pixels, Color.decode(spec.getString(2)).getRGB());
        image.setRGB(0, 0, spec.getInt(0), spec.getInt(1), pixels, 0, spec.getInt(0));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
