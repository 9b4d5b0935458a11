/*
 * Serves the geofencing SDK's calls from one handler under /gfsdk/v1/, which first checks the
 * X-Api-Key and X-Package headers against API_KEYS (a 401 otherwise), reads the POST body as JSON
 * and picks the answer by the rest of the path, with a 404 for an unknown one. Most answers list
 * {"name","value"} parts, and "status":"ok" is added only after the switch succeeds. GPS points
 * come from joining AppEndpoints.KOKOCHIRA to AppEndpoints.SHOPS by shop id and are grouped into
 * 0.1 degree meshes, so that a page id is "gps_" plus the mesh or "ib_" plus a genre id. A page's
 * size is its point count times 64, and its checksum is the hex hash of its id. client/register
 * keeps a common id per client id in a concurrent map that client/common_id reads back, and
 * log/send appends to logs while holding that list's lock.
 */
package stubserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Part of the stand-in server (not the product's code): the geofencing SDK's server under
 * /gfsdk/v1/ (the SDK's base URL setting). JSON POSTs, checked against the API keys below; list
 * answers are {"status":"ok","parts":[{"name","value"}]}. The GPS points are the app's kokochira
 * geo points at their shops (AppEndpoints), grouped in meshes of 0.1 degree; each mesh, genre and
 * Wi-Fi access point has one page. Registered clients and sent logs are kept in memory.
 */
public class GeofencingEndpoints implements StubServer.Endpoints {

    private static final String BASE = "/gfsdk/v1/";
    private static final ObjectMapper JSON = new ObjectMapper();

    /** API key -> package allowed to use it */
    static final String[][] API_KEYS = {{"shufoo-geofencing-key", "com.welterel.shufoo.android"}};

    /** genre id, name, point types, category of the shops whose GPS points are the genre's */
    static final String[][] GENRES = {
            {"g1", "Supermarkets", "gps ibeacon", "101"},
            {"g2", "Drugstores", "ibeacon", "107"},
    };

    /** point id, genre id, name, uuid, major, minor */
    static final String[][] BEACONS = {
            {"7001", "g1", "Green Mart Shinjuku entrance", "B9407F30-F5F8-466E-AFF9-25556B57FE6D", "1", "1"},
            {"7002", "g2", "Sun Drug Shibuya counter", "B9407F30-F5F8-466E-AFF9-25556B57FE6D", "2", "7"},
    };

    /** ssid, bssid: access points known to the server (no Wi-Fi points yet) */
    static final String[][] WIFI = {{"GreenMart_Free", "00:11:22:33:44:55"}};

    static final float RADIUS = 200f;

    private final Map<String, String> commonIds = new ConcurrentHashMap<>();
    final List<JsonNode> logs = new ArrayList<>();

    @Override
    public void register(StubServer s) {
        s.handle(BASE, ex -> {
            ObjectNode out = JSON.createObjectNode();
            if (!authorized(ex)) {
                StubServer.send(ex, 401, "application/json", "{\"status\":\"fail\",\"error\":\"auth\"}");
                return;
            }
            JsonNode in = JSON.readTree(StubServer.body(ex));
            String path = ex.getRequestURI().getPath().substring(BASE.length());
            switch (path) {
                case "genre/list": parts(out, genreList(in)); break;
                case "genre/meta": parts(out, genreMeta(in)); break;
                case "gps/meta": parts(out, gpsMeta(in)); break;
                case "page/meta": parts(out, pageMeta(in.path("type").asText())); break;
                case "page/points": parts(out, pagePoints(in)); break;
                case "wifi/meta": out.putObject("value").set("value", wifiPages(in)); break;
                case "client/register":
                    String id = in.path("client_id").asText();
                    commonIds.put(id, "CID-" + Integer.toHexString(id.hashCode()));
                    out.putObject("value").put("common_id", commonIds.get(id));
                    break;
                case "client/common_id":
                    String cid = commonIds.get(in.path("client_id").asText());
                    if (cid == null) {
                        fail(ex, "invalid");
                        return;
                    }
                    out.putObject("value").put("common_id", cid);
                    break;
                case "log/send":
                    if (!in.path("logs").isArray()) {
                        fail(ex, "invalid");
                        return;
                    }
                    synchronized (logs) {
                        in.path("logs").forEach(logs::add);
                    }
                    out.putObject("value").put("count", in.path("logs").size());
                    break;
                default:
                    StubServer.send(ex, 404, "application/json", "{\"status\":\"fail\",\"error\":\"invalid\"}");
                    return;
            }
            out.put("status", "ok");
            StubServer.send(ex, 200, "application/json", JSON.writeValueAsString(out));
        });
    }

    private static boolean authorized(HttpExchange ex) {
        String key = ex.getRequestHeaders().getFirst("X-Api-Key");
        String pkg = ex.getRequestHeaders().getFirst("X-Package");
        for (String[] k : API_KEYS) {
            if (k[0].equals(key) && k[1].equals(pkg)) {
                return true;
            }
        }
        return false;
    }

    private static void fail(HttpExchange ex, String error) throws IOException {
        StubServer.send(ex, 400, "application/json", "{\"status\":\"fail\",\"error\":\"" + error + "\"}");
    }

    private static void parts(ObjectNode out, List<ObjectNode> parts) {
        ArrayNode array = out.putArray("parts");
        parts.forEach(array::add);
    }

    private static ObjectNode part(String name, JsonNode value) {
        ObjectNode part = JSON.createObjectNode();
        part.put("name", name);
        part.set("value", value);
        return part;
    }

    private static ObjectNode page(String id, String type, int points) {
        ObjectNode page = JSON.createObjectNode();
        page.put("id", id).put("type", type).put("size", points * 64).put("checksum", Integer.toHexString(id.hashCode()));
        return page;
    }

    /** GPS points: the kokochira geo points at their shops: {id, name, lat, lng, shop category} */
    static List<String[]> gpsPoints() {
        List<String[]> points = new ArrayList<>();
        for (String[] k : AppEndpoints.KOKOCHIRA) {
            for (String[] shop : AppEndpoints.SHOPS) {
                if (shop[0].equals(k[2])) {
                    points.add(new String[]{k[0], shop[1], shop[10], shop[11], shop[2]});
                }
            }
        }
        return points;
    }

    /** The mesh (0.1 degree square) of a location, e.g. 35.69,139.70 -> "m356_1397". */
    static String meshOf(double lat, double lng) {
        return "m" + (int) Math.floor(lat * 10) + "_" + (int) Math.floor(lng * 10);
    }

    /** The number of GPS points in a mesh, which sizes its page. */
    static int pointsIn(String mesh) {
        int count = 0;
        for (String[] p : gpsPoints()) {
            count += meshOf(Double.parseDouble(p[2]), Double.parseDouble(p[3])).equals(mesh) ? 1 : 0;
        }
        return count;
    }

    private List<ObjectNode> genreList(JsonNode in) {
        List<ObjectNode> parts = new ArrayList<>();
        for (String[] g : GENRES) {
            for (JsonNode type : in.path("value")) {
                if ((" " + g[2] + " ").contains(" " + type.asText() + " ")) {
                    ObjectNode genre = JSON.createObjectNode().put("sb_id", g[0]).put("name", g[1]);
                    parts.add(part(g[0], genre));
                    break;
                }
            }
        }
        return parts;
    }

    private List<ObjectNode> genreMeta(JsonNode in) {
        List<ObjectNode> parts = new ArrayList<>();
        for (JsonNode target : in.path("value")) {
            String genre = target.path("sb_id").asText();
            String type = target.path("type").asText();
            ObjectNode value = JSON.createObjectNode().put("sb_id", genre);
            ArrayNode pages = value.putArray("value");
            int count = 0;
            for (String[] b : BEACONS) {
                count += b[1].equals(genre) ? 1 : 0;
            }
            if ("ibeacon".equals(type) && count > 0) {
                pages.add(page("ib_" + genre, "ibeacon", count));
            }
            // the mesh pages that hold a GPS point of the genre's shops
            List<String> meshes = new ArrayList<>();
            for (String[] g : GENRES) {
                for (String[] p : gpsPoints()) {
                    String mesh = meshOf(Double.parseDouble(p[2]), Double.parseDouble(p[3]));
                    if ("gps".equals(type) && g[0].equals(genre) && g[2].contains("gps") && g[3].equals(p[4])
                            && !meshes.contains(mesh)) {
                        meshes.add(mesh);
                        pages.add(page("gps_" + mesh, "gps", pointsIn(mesh)));
                    }
                }
            }
            parts.add(part(genre, value));
        }
        return parts;
    }

    /** The 3 x 3 meshes around the location: the search range, then each mesh that has points. */
    private List<ObjectNode> gpsMeta(JsonNode in) {
        double lat = Double.parseDouble(in.path("lat").asText());
        double lng = Double.parseDouble(in.path("lon").asText());
        double south = Math.floor(lat * 10) / 10 - 0.1;
        double west = Math.floor(lng * 10) / 10 - 0.1;
        List<ObjectNode> parts = new ArrayList<>();
        parts.add(part("response", range(JSON.createObjectNode(), south + 0.3, south, west, west + 0.3)));
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                double s = south + i * 0.1;
                double w = west + j * 0.1;
                String mesh = meshOf(s + 0.05, w + 0.05);
                int count = pointsIn(mesh);
                if (count > 0) {
                    ObjectNode value = range(JSON.createObjectNode().put("sb_id", mesh), s + 0.1, s, w, w + 0.1);
                    value.putArray("value").add(page("gps_" + mesh, "gps", count));
                    parts.add(part(mesh, value));
                }
            }
        }
        return parts;
    }

    private static ObjectNode range(ObjectNode node, double top, double bottom, double left, double right) {
        node.putArray("range_x").add(top).add(bottom);
        node.putArray("range_y").add(left).add(right);
        return node;
    }

    /** Every page of a point type: one GPS page per mesh that has points, one iBeacon page per genre. */
    private List<ObjectNode> pageMeta(String type) {
        ArrayNode pages = JSON.createArrayNode();
        if ("gps".equals(type)) {
            List<String> meshes = new ArrayList<>();
            for (String[] p : gpsPoints()) {
                String mesh = meshOf(Double.parseDouble(p[2]), Double.parseDouble(p[3]));
                if (!meshes.contains(mesh)) {
                    meshes.add(mesh);
                    pages.add(page("gps_" + mesh, "gps", pointsIn(mesh)));
                }
            }
        } else if ("ibeacon".equals(type)) {
            for (String[] g : GENRES) {
                if (g[2].contains("ibeacon")) {
                    pages.add(page("ib_" + g[0], "ibeacon", 1));
                }
            }
        }
        List<ObjectNode> parts = new ArrayList<>();
        parts.add(part("pages", pages));
        return parts;
    }

    private List<ObjectNode> pagePoints(JsonNode in) {
        List<ObjectNode> parts = new ArrayList<>();
        for (JsonNode target : in.path("value")) {
            // V1 lists page ids, V2 objects {"type","page"}
            String page = target.isTextual() ? target.asText() : target.path("page").asText();
            ObjectNode value = JSON.createObjectNode().put("page", page);
            ArrayNode points = value.putArray("points");
            if (page.startsWith("gps_")) {
                for (String[] p : gpsPoints()) {
                    if (page.equals("gps_" + meshOf(Double.parseDouble(p[2]), Double.parseDouble(p[3])))) {
                        points.addObject().put("id", Long.parseLong(p[0])).put("name", p[1])
                                .put("lat", Double.parseDouble(p[2])).put("lng", Double.parseDouble(p[3])).put("radius", RADIUS);
                    }
                }
            } else {
                for (String[] b : BEACONS) {
                    if (page.equals("ib_" + b[1])) {
                        points.addObject().put("id", Long.parseLong(b[0])).put("name", b[2])
                                .put("uuid", b[3]).put("major", Integer.parseInt(b[4])).put("minor", Integer.parseInt(b[5]));
                    }
                }
            }
            parts.add(part(page, value));
        }
        return parts;
    }

    private ArrayNode wifiPages(JsonNode in) {
        ArrayNode pages = JSON.createArrayNode();
        for (JsonNode ap : in.path("value")) {
            for (String[] w : WIFI) {
                if (w[0].equals(ap.path("ssid").asText()) && w[1].equalsIgnoreCase(ap.path("bssid").asText())) {
                    pages.add(page("wifi_" + w[0], "wifi", 0));
                }
            }
        }
        return pages;
    }
}
