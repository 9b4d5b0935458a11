package stubserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the beacon SDK's server (not the product's code): the /bbsdkapi/v1/ paths that
 * jp.valnerio calls (auth_apikey, get_status, get_monitoring_beacons, get_wildcard_beaconinfo,
 * send_logs, register_device_token, get_notified_contents, terms_of_use, conditional_content), answered
 * from a small data set of groups, contents, beacons, geofences and content conditions, keeping
 * devices, tokens and logs in memory.
 * It knows the API keys of its data set (the app's, as ShufooApp passes it to BbManager.initialize, and
 * one whose users must agree to the SDK's terms first) and refuses any other.
 */
public class BeaconEndpoints implements StubServer.Endpoints {

    private static final ObjectMapper JSON = new ObjectMapper();
    private static final AtomicLong DEVICE_IDS = new AtomicLong(1000);
    private static final AtomicLong WILDCARD_BEACON_IDS = new AtomicLong(9000);

    /** Device tokens registered, "deviceId:token". */
    public static final List<String> TOKENS = Collections.synchronizedList(new ArrayList<>());
    /** Log bodies posted to send_logs. */
    public static final List<JsonNode> LOGS = Collections.synchronizedList(new ArrayList<>());

    /** Shared iBeacon UUID of the data set's beacons. */
    public static final String UUID = "B9407F30-F5F8-466E-AFF9-25556B57FE6D";

    // API key: key, agreement_not_required of its config (1: the app shows its own terms instead)
    static final Object[][] KEYS = {
            {"YOUR_VALNERIO_API_KEY", 1},
            {"consent-required-key", 0},
    };
    // range id (the "range" posted and answered): radius (m) around the posted position
    static final double[] RANGES = {5000.0, 50000.0};
    // group: id, name, type, extra info, content ids, user group ids, conditional content ids
    // (group 0: the nationwide group, of no beacon or geofence)
    static final Object[][] GROUPS = {
            {10L, "Store entrance", 1, "floor=1", "100", "20", "102,104"},
            {0L, "Nationwide", 1, "", "", "", "103"},
    };
    // user group: id, name, extra info, group id, content ids
    static final Object[][] USER_GROUPS = {
            {20L, "Members", "rank=gold", 10L, "101"},
    };
    // content: id, title, message, url, rich url, popup interval (0 once, 1 daily, 2 always), event (0 enter, 1 exit)
    static final Object[][] CONTENTS = {
            {100L, "Welcome", "Today's flyer is out", "shufooshopinfo://1001", "", 2, 0},
            {101L, "Members coupon", "10% off today", "", "https://api-sdk.example/rich/101", 0, 0},
            {102L, "Station coupon", "Near the station: 20% off", "shufooshopinfo://1002", "", 2, 0},
            {103L, "Tokyo coupon", "In Tokyo today: 5% off", "", "", 2, 0},
            {104L, "Yokohama coupon", "At Yokohama station: 15% off", "", "", 2, 0},
    };
    // condition of a conditional content: content id, lat, lng, radius (m) the device must be within,
    // seconds the answer holds
    static final Object[][] CONDITIONS = {
            {102L, 35.6812, 139.7671, 1000.0, 3600L},
            {103L, 35.6812, 139.7671, 30000.0, 3600L},
            {104L, 35.4658, 139.6223, 1000.0, 3600L},
    };
    // beacon: id, name, major, minor (-1: any minor, a wildcard), lat, lng, group ids
    static final Object[][] BEACONS = {
            {1L, "Entrance", 1, 2, 35.6812, 139.7671, "10"},
            {2L, "Wildcard shelf", 9, -1, 35.6812, 139.7671, "10"},
    };
    // geofence: id, name, lat, lng, radius (m), group ids
    static final Object[][] GEOFENCES = {
            {5L, "Station square", 35.6812, 139.7671, 200.0, "10"},
    };

    @Override
    public void register(StubServer s) {
        s.handle("/bbsdkapi/v1/auth_apikey", ex -> {
            Map<String, String> f = StubServer.form(ex);
            if (refused(ex, f)) return;
            long device = parseLong(f.get("user_device_id"));
            if ("1".equals(f.get("newdevice")) || device <= 0) device = DEVICE_IDS.incrementAndGet();
            ObjectNode data = config(f.get("key"));
            data.put("userdevice_id", device);
            ok(ex, "ok", data);
        });
        s.handle("/bbsdkapi/v1/get_status", ex -> {
            Map<String, String> f = StubServer.form(ex);
            if (refused(ex, f)) return;
            ObjectNode data = config(f.get("key"));
            data.put("user_status", 0);
            ok(ex, "ok", data);
        });
        s.handle("/bbsdkapi/v1/get_monitoring_beacons", ex -> {
            Map<String, String> f = StubServer.form(ex);
            if (refused(ex, f)) return;
            ObjectNode data = groupsAndContents();
            data.putArray("holidays").add("2026-01-01");
            // the beacons and geofences within the range of the posted position
            int range = (int) parseLong(f.get("range"));
            if (range < 0 || range >= RANGES.length) range = 0;
            double lat = parseDouble(f.get("lat")), lng = parseDouble(f.get("lng"));
            ArrayNode beacons = data.putArray("beacons");
            for (Object[] b : BEACONS) {
                if (distance(lat, lng, (Double) b[4], (Double) b[5]) <= RANGES[range]) beacons.add(beacon(b));
            }
            ArrayNode geofences = data.putArray("geofences");
            for (Object[] g : GEOFENCES) {
                if (distance(lat, lng, (Double) g[2], (Double) g[3]) > RANGES[range]) continue;
                geofences.addObject().put("geofence_id", (Long) g[0]).put("name", (String) g[1])
                        .put("lat", (Double) g[2]).put("lng", (Double) g[3]).put("radius", (Double) g[4])
                        .put("group_ids", (String) g[5]);
            }
            data.put("next_interval", 120).put("range", range);
            data.put("mask_beacon_id", 0).put("mask_rssi", 0);
            ok(ex, "OK", data);
        });
        s.handle("/bbsdkapi/v1/get_wildcard_beaconinfo", ex -> {
            Map<String, String> f = StubServer.form(ex);
            if (refused(ex, f)) return;
            ObjectNode data = JSON.createObjectNode();
            for (Object[] b : BEACONS) {
                // a wildcard beacon (any minor) of the same uuid and major gets a beacon id of its own
                if ((Integer) b[3] == -1 && UUID.equalsIgnoreCase(f.get("uuid"))
                        && String.valueOf(b[2]).equals(f.get("major"))) {
                    data = groupsAndContents();
                    ObjectNode beacon = beacon(b);
                    beacon.put("beacon_id", WILDCARD_BEACON_IDS.incrementAndGet()).put("wildcard_id", (Long) b[0]);
                    data.set("beacon", beacon);
                }
            }
            ok(ex, "ok", data);
        });
        s.handle("/bbsdkapi/v1/send_logs", ex -> {
            JsonNode body = JSON.readTree(new String(StubServer.body(ex), StandardCharsets.UTF_8));
            if (agreementNotRequired(body.path("key").asText()) < 0) {
                ok(ex, "NG", null);
                return;
            }
            LOGS.add(body);
            ok(ex, "OK", null);
        });
        s.handle("/bbsdkapi/v1/register_device_token", ex -> {
            Map<String, String> f = StubServer.form(ex);
            if (refused(ex, f)) return;
            TOKENS.add(f.get("userdevice_id") + ":" + f.get("token"));
            ok(ex, "ok", null);
        });
        s.handle("/bbsdkapi/v1/get_notified_contents", ex -> {
            Map<String, String> f = StubServer.form(ex);
            if (refused(ex, f)) return;
            int page = (int) Math.max(1, parseLong(f.get("page")));
            int size = (int) Math.max(1, parseLong(f.get("page_size")));
            // the contents this device logged as pushed (log_category 0), newest first
            List<JsonNode> pushed = new ArrayList<>();
            synchronized (LOGS) {
                for (JsonNode log : LOGS) {
                    if (!log.path("userdevice_id").asText().equals(f.get("userdevice_id"))) continue;
                    for (JsonNode c : log.path("contents")) {
                        if (c.path("log_category").asInt() == 0) pushed.add(0, c);
                    }
                }
            }
            ObjectNode data = JSON.createObjectNode();
            ArrayNode contents = data.putArray("contents");
            for (int i = (page - 1) * size; i < Math.min(pushed.size(), page * size); i++) {
                Object[] c = content(pushed.get(i).path("content_id").asLong());
                if (c == null) continue;
                contents.addObject().put("content_id", (Long) c[0]).put("content_title", (String) c[1])
                        .put("content_msg", (String) c[2]).put("content_url_android", (String) c[3])
                        .put("content_rich_url_android", (String) c[4]).put("content_img_url_android", "")
                        .put("content_thumbnail_rect_android", "").put("content_send_category", 0)
                        .put("content_send_datetime", pushed.get(i).path("date").asText());
            }
            data.put("has_next", pushed.size() > page * size).put("page", page).put("page_size", size)
                    .put("send_category", f.get("send_category")).put("from", f.get("from")).put("to", f.get("to"));
            ok(ex, "ok", data);
        });
        s.handle("/bbsdkapi/v1/conditional_content", ex -> {
            Map<String, String> f = StubServer.form(ex);
            if (refused(ex, f)) return;
            long id = parseLong(f.get("content_id"));
            Object[] condition = null;
            for (Object[] c : CONDITIONS) if ((Long) c[0] == id) condition = c;
            if (condition == null) {
                ok(ex, "ng", null);
                return;
            }
            double lat = parseDouble(f.get("lat")), lng = parseDouble(f.get("lng"));
            boolean satisfied = distance(lat, lng, (Double) condition[1], (Double) condition[2]) <= (Double) condition[3];
            ObjectNode data = JSON.createObjectNode();
            for (JsonNode c : groupsAndContents().path("contents")) {
                if (c.path("content_id").asLong() == id) data.set("content", c);
            }
            data.put("condition_satisfied", satisfied)
                    .put("expires", satisfied ? System.currentTimeMillis() / 1000 + (Long) condition[4] : 0);
            ok(ex, "ok", data);
        });
        s.handle("/bbsdkapi/v1/terms_of_use", ex -> StubServer.send(ex, 200, "text/html; charset=utf-8",
                "<html><body><h1>Terms of use</h1><p>Beacon service terms.</p></body></html>"));
    }

    /** Answers "ng" and returns true when the request's key is not one of the data set's. */
    private static boolean refused(HttpExchange ex, Map<String, String> form) throws IOException {
        if (agreementNotRequired(form.get("key")) >= 0) return false;
        ObjectNode body = JSON.createObjectNode().put("status", "ng").put("message", "Invalid API key.");
        StubServer.send(ex, 200, "application/json", body.toString());
        return true;
    }

    private static void ok(HttpExchange ex, String status, ObjectNode data) throws IOException {
        ObjectNode body = JSON.createObjectNode().put("status", status).put("message", "");
        if (data != null) body.set("data", data);
        StubServer.send(ex, 200, "application/json", body.toString());
    }

    /** The key's agreement_not_required, -1 for a key the data set doesn't know. */
    private static int agreementNotRequired(String key) {
        for (Object[] k : KEYS) if (k[0].equals(key)) return (Integer) k[1];
        return -1;
    }

    /** The SDK settings for the key (intervals in seconds or minutes as the SDK reads them). */
    private static ObjectNode config(String key) {
        return JSON.createObjectNode().put("enable_security_mode", 0).put("enable_detect_shared_beacon", 0)
                .put("scan_interval", 10).put("scan_duration", 5).put("agreement_not_required", agreementNotRequired(key))
                .put("correct_imm", 0.0).put("correct_near", 0.0).put("locationlog_interval", 300)
                .put("disable_behavior_log", 0).put("disable_realtime_sendlogs", 0).put("scan_by_distance_interval", 600)
                .put("get_status_interval", 900).put("geofence_interval", 5).put("geofence_duration", 300)
                .put("max_number_of_logs", 100).put("disable_location_on_exitlog", 0).put("android_ble_scan_mode", 0)
                .put("android_location_priority", 100).put("android_location_interval_millis", 10000)
                .put("android_location_fastest_interval_millis", 5000).put("send_logs_interval", 15)
                .put("update_beacons_interval", 0).put("disable_unlisted_beacon_inquiries", 0)
                .put("conditional_content_request_interval", 60).put("conditional_content_location_valid_period", 600);
    }

    private static ObjectNode groupsAndContents() {
        ObjectNode data = JSON.createObjectNode();
        ArrayNode groups = data.putArray("groups");
        for (Object[] g : GROUPS) {
            groups.addObject().put("group_id", (Long) g[0]).put("name", (String) g[1]).put("group_type", (Integer) g[2])
                    .put("extra_info", (String) g[3]).put("content_ids", (String) g[4]).put("usergroup_ids", (String) g[5])
                    .put("conditional_content_ids", (String) g[6]);
        }
        ArrayNode userGroups = data.putArray("usergroups");
        for (Object[] u : USER_GROUPS) {
            userGroups.addObject().put("usergroup_id", (Long) u[0]).put("name", (String) u[1])
                    .put("extra_info", (String) u[2]).put("group_id", (Long) u[3]).put("content_ids", (String) u[4]);
        }
        ArrayNode contents = data.putArray("contents");
        for (Object[] c : CONTENTS) {
            ObjectNode content = contents.addObject().put("content_id", (Long) c[0]).put("content_title", (String) c[1])
                    .put("content_msg", (String) c[2]).put("content_url_android", (String) c[3])
                    .put("content_rich_url_android", (String) c[4]).put("content_img_url_android", "")
                    .put("content_thumbnail_rect_android", "").put("content_popup_interval", (Integer) c[5])
                    .put("content_popup_event", (Integer) c[6]).put("content_pub_from", "2020-01-01T00:00:00Z")
                    .put("content_pub_to", "");
            // the members coupon is sent on every day from 00:00 to 23:59 except national holidays
            if ((Long) c[0] == 101L) {
                content.putArray("send_settings").addObject().put("contentsendsetting_id", 1)
                        .put("popup_day", "Sun;Mon;Tue;Wed;Thu;Fri;Sat").put("popup_start_time", "00:00")
                        .put("popup_end_time", "23:59").put("is_nopop_natlholiday", 1).put("nopop_date", "");
            }
        }
        return data;
    }

    private static ObjectNode beacon(Object[] b) {
        ObjectNode beacon = JSON.createObjectNode().put("beacon_id", (Long) b[0]).put("name", (String) b[1])
                .put("uuid", UUID).put("major", (Integer) b[2]).put("lat", (Double) b[4]).put("lng", (Double) b[5])
                .put("proximity", 0).put("group_ids", (String) b[6]);
        if ((Integer) b[3] >= 0) beacon.put("minor", (Integer) b[3]);
        beacon.putObject("attributes").put("floor", "1");
        return beacon;
    }

    private static Object[] content(long id) {
        for (Object[] c : CONTENTS) if ((Long) c[0] == id) return c;
        return null;
    }

    /** Metres between two points (haversine). */
    private static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371000 * 2 * Math.asin(Math.sqrt(a));
    }

    private static double parseDouble(String s) {
        try {
            return Double.parseDouble(s);
        } catch (Exception e) {
            return 0;
        }
    }

    private static long parseLong(String s) {
        try {
            return Long.parseLong(s);
        } catch (Exception e) {
            return 0;
        }
    }
}
