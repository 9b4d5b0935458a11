package stubserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Part of the stand-in server (not the product's code): the app's own endpoints (shops, flyers,
 * favourites, terms, coupons, kokochira, push registration, T-point, logs, place search). It
 * answers from the small data set below and keeps what the app posts, in memory.
 */
public class AppEndpoints implements StubServer.Endpoints {

    // ---- data ---------------------------------------------------------------------------------

    /** id, name, categoryId, companyId, zipcode, prefectureId, prefecture, address2, address3, tel, lat, lng */
    static final String[][] SHOPS = {
            {"1001", "Green Mart Shinjuku", "101", "501", "160-0022", "13", "Tokyo", "Shinjuku-ku", "Shinjuku 3-1", "03-1111-0001", "35.6896", "139.7006"},
            {"1002", "Sun Drug Shibuya", "107", "502", "150-0043", "13", "Tokyo", "Shibuya-ku", "Dogenzaka 1-2", "03-1111-0002", "35.6580", "139.7016"},
            {"1003", "Green Mart Yokohama", "101", "501", "220-0011", "14", "Kanagawa", "Nishi-ku", "Takashima 2-3", "045-111-0003", "35.4658", "139.6223"},
            {"1004", "Home Center Umeda", "103", "503", "530-0001", "27", "Osaka", "Kita-ku", "Umeda 3-4", "06-1111-0004", "34.7025", "135.4959"},
            {"1005", "Bakery Sapporo", "102", "504", "060-0005", "1", "Hokkaido", "Chuo-ku", "Kita 5-5", "011-111-0005", "43.0687", "141.3508"},
    };

    /** chirashiId, contentId, shopId, title, start (hours from BASE), end (hours), pages */
    static final String[][] FLYERS = {
            {"2001", "3001", "1001", "Weekend sale", "-2", "120", "4"},
            {"2002", "3002", "1001", "Fresh vegetables", "-72", "10", "2"},
            {"2003", "3003", "1002", "Drugstore week", "-30", "150", "3"},
            {"2004", "3004", "1003", "Opening sale", "-5", "48", "2"},
            {"2005", "3005", "1004", "Garden fair", "-100", "-1", "2"},
            {"2006", "3006", "1005", "Bread festival", "-20", "200", "1"},
    };

    /** id, type, shopId, name, price, chirashiContentId, upper limit of uses, categoryId, categoryName */
    static final String[][] METAS = {
            {"4001", "coupon", "1001", "10% off eggs", "198", "3001", "100", "11", "Food"},
            {"4002", "product", "1002", "Hand soap", "298", "3003", "0", "21", "Daily goods"},
            {"4003", "coupon", "1003", "Free shopping bag", "0", "3004", "1", "31", "Service"},
            {"4004", "event", "1004", "Garden workshop", "0", "3005", "0", "41", "Event"},
    };

    /** geoPointId, kokoId, shopId, waitTime (minutes), target, title, pushBody */
    static final String[][] KOKOCHIRA = {
            {"5001", "6001", "1001", "1", "0", "Near Green Mart", "Today's deals at Green Mart Shinjuku"},
            {"5002", "6002", "1002", "3", "1", "Sun Drug is close", "Points x2 for favourites today"},
    };

    /** prefecture, zipcode, address, lat, lng (representative point) */
    static final String[][] PREFS = {
            {"Hokkaido", "060-0001", "Hokkaido Sapporo-shi Chuo-ku", "43.0642", "141.3469"},
            {"Miyagi", "980-0011", "Miyagi Sendai-shi Aoba-ku", "38.2688", "140.8721"},
            {"Tokyo", "163-8001", "Tokyo Shinjuku-ku Nishishinjuku", "35.6895", "139.6917"},
            {"Kanagawa", "231-0021", "Kanagawa Yokohama-shi Naka-ku", "35.4478", "139.6425"},
            {"Aichi", "460-0001", "Aichi Nagoya-shi Naka-ku", "35.1802", "136.9066"},
            {"Osaka", "540-0008", "Osaka Osaka-shi Chuo-ku", "34.6863", "135.5200"},
            {"Fukuoka", "812-0011", "Fukuoka Fukuoka-shi Hakata-ku", "33.6064", "130.4181"},
            {"Okinawa", "900-0021", "Okinawa Naha-shi", "26.2124", "127.6809"},
    };

    /** poi_name, yomi, pref_code, pref_name, city_code, city_name, address, lat, lon, taxonomy */
    static final String[][] PLACES = {
            {"Shinjuku Station", "shinjuku eki", "13", "Tokyo", "13104", "Shinjuku-ku", "Tokyo Shinjuku-ku Shinjuku 3", "35.6896", "139.7006", "station"},
            {"Shibuya Station", "shibuya eki", "13", "Tokyo", "13113", "Shibuya-ku", "Tokyo Shibuya-ku Dogenzaka 1", "35.6580", "139.7016", "station"},
            {"Tokyo Tower", "tokyo tawa", "13", "Tokyo", "13103", "Minato-ku", "Tokyo Minato-ku Shibakoen 4", "35.6586", "139.7454", "landmark"},
            {"Yokohama Station", "yokohama eki", "14", "Kanagawa", "14103", "Yokohama-shi Nishi-ku", "Kanagawa Yokohama-shi Nishi-ku Takashima 2", "35.4658", "139.6223", "station"},
            {"Osaka Station", "osaka eki", "27", "Osaka", "27127", "Osaka-shi Kita-ku", "Osaka Osaka-shi Kita-ku Umeda 3", "34.7025", "135.4959", "station"},
            {"Sapporo Station", "sapporo eki", "01", "Hokkaido", "01101", "Sapporo-shi Chuo-ku", "Hokkaido Sapporo-shi Kita-ku Kita 6", "43.0687", "141.3508", "station"},
    };

    /** version, start (days from BASE), minimumDeviceVersion, mustUpdate */
    static final String[][] UPDATES = {
            {"1.0.0", "-400", "21", "false"},
            {"1.1.0", "-200", "23", "false"},
    };

    /** memberId, authKey, T-point balance (empty: T-point not linked) */
    static final String[][] MEMBERS = {
            {"900001", "k7q2", "1234"},
            {"900002", "x9w4", ""},
            {"900003", "p3t8", "560"},
    };

    /** id, url of the premium-panel ad page, start (hours from BASE) */
    static final String[][] ADS = {
            {"7001", "https://www.flyer-app.example/contents/appli_premium_panel/7001.html", "-48"},
            {"7002", "https://www.flyer-app.example/contents/appli_premium_panel/7002.html", "240"},
    };

    static final Map<String, Integer> TERMS = new LinkedHashMap<>();
    static {
        TERMS.put("service", 3);
        TERMS.put("privacy", 2);
        TERMS.put("point", 1);
    }

    /** All times are counted from the hour the server started. */
    static final long BASE = System.currentTimeMillis() / 3600000L * 3600000L;

    // ---- what the app has posted ------------------------------------------------------------

    /** user ("m:memberId" or "s:suid") -> favourite shop ids in order */
    static final Map<String, List<String>> FAVORITES = new HashMap<>();
    /** user -> term type -> agreed version */
    static final Map<String, Map<String, Integer>> AGREED = new HashMap<>();
    /** "metaId shopId suid" of each coupon use */
    static final List<String> COUPON_USES = new ArrayList<>();
    /** devicetoken -> the last registration's form */
    static final Map<String, Map<String, String>> PUSH = new HashMap<>();
    /** user -> shops whose notices are turned off (delnotice, until addnotice) */
    static final Map<String, List<String>> NOTICES_OFF = new HashMap<>();
    /** memberId -> tlsc of the linked T-point account */
    static final Map<String, String> TLSC = new HashMap<>();
    /** "path?query" of every log beacon received */
    static final List<String> LOGS = new ArrayList<>();

    static {
        for (String[] m : MEMBERS) {
            if (!m[2].isEmpty()) {
                TLSC.put(m[0], "TL" + Integer.toHexString((m[0] + m[1]).hashCode()));
            }
        }
    }

    @Override
    public void register(StubServer s) {
        s.handle("/api/smartphone/shopDetailXML.php", ex -> xml(ex, shopDetail(q(ex))));
        s.handle("/api/smartphone/chirashiListById.php", ex -> json(ex, chirashiList(q(ex).get("chirashiId"))));
        s.handle("/api/smartphone/shopListByAreaRange.php", ex -> json(ex, shopListByAreaRange(q(ex))));
        s.handle("/api/smartphone/getGeoKokochiraData.php", ex -> json(ex, geoKokochira(q(ex).get("geoPointId"))));
        s.handle("/api/smartphone/getLatestKokochiraData.php", ex -> json(ex, latestKokochira(q(ex).get("kokoId"))));
        s.handle("/api/smartphone/setKokochiraOpenLog.php", this::kokochiraLog);
        s.handle("/api/smartphone/setKokochiraPushLog.php", this::kokochiraLog);
        s.handle("/api/metaDetail.php", ex -> json(ex, metaDetail(q(ex).get("metaContentId"))));
        s.handle("/contents/appli_memo/memo_list.csv", ex -> StubServer.send(ex, 200, "text/csv", memoCsv()));
        s.handle("/contents/update/appli/update_android.xml", ex -> xml(ex, updateXml()));
        s.handle("/contents/appli_premium_panel/", this::premiumPanel);
        s.handle("/t/deliverychirashi/servertime.php", ex -> StubServer.send(ex, 200, "text/plain", fmt(new Date())));
        s.handle("/pnt/api/checkAuth.php", ex -> xml(ex, "<response><responseStatus>"
                + (member(q(ex).get("pntauth")) != null ? "OK" : "NG") + "</responseStatus></response>"));
        s.handle("/pnt/api/favoriteShopList.php", ex -> json(ex, favoriteList(q(ex))));
        s.handle("/pnt/api/favoriteShopAdd.php", this::favoriteAdd);
        s.handle("/pnt/api/favoriteShopOrder.php", this::favoriteOrder);
        s.handle("/pnt/api/recommendUnopenedCount.php", this::recommendUnopened);
        s.handle("/t/appwv/favoriteShoplist", ex -> json(ex, favoriteLogos(ex.getRequestHeaders().getFirst("Cookie"))));
        s.handle("/t/flyerapp/terms/getTerms.php", ex -> json(ex, getTerms(q(ex))));
        s.handle("/t/flyerapp/terms/setTerms.php", this::setTerms);
        s.handle("/t/flyerapp/terms/", ex -> StubServer.send(ex, 200, "text/html; charset=UTF-8",
                "<html><body><h1>Terms of use</h1><p>" + ex.getRequestURI().getQuery() + "</p></body></html>"));
        s.handle("/t/prepane/getPrefName.php", ex -> json(ex, prefName(q(ex))));
        s.handle("/t/flyerapp/otoku/coupon/api/", this::coupon);
        s.handle("/t/flyerapp/api/", this::shopsApi);
        s.handle("/t/flyerapp/tpoint/", this::tpoint);
        s.handle("/t/app/tpoint/balance.php", this::tpointBalance);
        s.handle("/push/regist_userdata_android.php", this::push);
        s.handle("/t/app/push/regist_userdata_android.php", this::push);
        s.handle("/t/flyerapp/push/regist_userdata_android.php", this::push);
        s.handle("/log/", this::log);
        s.handle("/search/ver2/wordsearch/allB/", ex -> xml(ex, placeSearch(q(ex))));
        s.handle("/c/", this::content);
    }

    // ---- shops and flyers ---------------------------------------------------------------------

    static String[] shop(String id) {
        for (String[] s : SHOPS) {
            if (s[0].equals(id)) {
                return s;
            }
        }
        return null;
    }

    static String[] flyer(String chirashiIdOrContentId) {
        for (String[] f : FLYERS) {
            if (f[0].equals(chirashiIdOrContentId) || f[1].equals(chirashiIdOrContentId)) {
                return f;
            }
        }
        return null;
    }

    static Date hours(String h) {
        return new Date(BASE + Long.parseLong(h) * 3600000L);
    }

    static boolean published(String[] f) {
        long now = System.currentTimeMillis();
        return hours(f[4]).getTime() <= now && now <= hours(f[5]).getTime();
    }

    /** new: started within a day; todayEnd: ends before midnight; else none. */
    static String ticker(String[] f) {
        long now = System.currentTimeMillis();
        if (now - hours(f[4]).getTime() < 86400000L) {
            return "new";
        }
        return fmt(hours(f[5])).substring(0, 10).equals(fmt(new Date()).substring(0, 10)) ? "todayEnd" : "";
    }

    static String contentUri(String[] f) {
        return "https://contents.flyer-service.example/c/" + f[1] + "/";
    }

    static String logo(String[] shop) {
        return "https://contents.flyer-service.example/c/logo/" + shop[0] + ".png";
    }

    String shopDetail(Map<String, String> q) {
        StringBuilder x = new StringBuilder("<data><info><shopId>").append(esc(q.get("shopId"))).append("</shopId></info>");
        for (String id : split(q.get("shopId"))) {
            String[] s = shop(id);
            if (s == null) {
                continue;
            }
            int coupons = 0;
            for (String[] m : METAS) {
                coupons += m[2].equals(id) && m[1].equals("coupon") ? 1 : 0;
            }
            x.append("<shop>").append(el("id", s[0])).append(el("name", s[1])).append(el("categoryId", s[2]))
                    .append(el("newShop", "false")).append(el("companyId", s[3])).append(el("zipcode", s[4]))
                    .append(el("address", s[6] + " " + s[7] + " " + s[8])).append(el("tel", s[9]))
                    .append(el("hpUrl", "https://www.flyer-service.example/shop/" + s[0] + "/"))
                    .append(el("lat", s[10])).append(el("lng", s[11])).append(el("coupon", "" + coupons))
                    .append(el("minichira", "0")).append(el("groupId", s[3])).append(el("logo", logo(s)))
                    .append(el("adnetwork", "0")).append("<chirashis>");
            for (String[] f : FLYERS) {
                if (f[2].equals(id) && published(f)) {
                    x.append("<chirashi>").append(el("id", f[0])).append(el("title", f[3]))
                            .append(el("publishStartTime", fmt(hours(f[4])))).append(el("publishEndTime", fmt(hours(f[5]))))
                            .append(el("publishDisplayTime", fmt(hours(f[4])).substring(5, 10) + "-" + fmt(hours(f[5])).substring(5, 10)))
                            .append(el("timeShowPermit", "true")).append(el("contentURI", contentUri(f)))
                            .append(el("contentId", f[1])).append(el("ticker", ticker(f))).append("</chirashi>");
                }
            }
            x.append("</chirashis><metaContents>");
            for (String[] m : METAS) {
                if (m[2].equals(id)) {
                    x.append("<metaContent>").append(el("id", m[0])).append(el("type", m[1])).append(el("name", m[3])).append("</metaContent>");
                }
            }
            x.append("</metaContents></shop>");
        }
        return x.append("</data>").toString();
    }

    String chirashiList(String ids) {
        StringBuilder list = new StringBuilder();
        List<String> invalid = new ArrayList<>();
        for (String id : split(ids)) {
            String[] f = flyer(id);
            if (f == null || !published(f)) {
                invalid.add(id);
                continue;
            }
            String[] s = shop(f[2]);
            list.append(list.length() == 0 ? "" : ",").append("{").append(kv("chirashiId", f[0])).append(",")
                    .append(kv("contentId", f[1])).append(",").append(kv("title", f[3])).append(",")
                    .append(kv("publishStartTime", fmt(hours(f[4])))).append(",").append(kv("publishEndTime", fmt(hours(f[5]))))
                    .append(",").append(kv("publishDisplayTime", "")).append(",\"timeShowPermit\":true,")
                    .append(kv("thumb", contentUri(f) + "index/img/thumb/thumb_l.jpg")).append(",")
                    .append(kv("contentURI", contentUri(f))).append(",").append(kv("ticker", ticker(f))).append(",")
                    .append(kv("shopId", s[0])).append(",").append(kv("shopName", s[1])).append(",")
                    .append(kv("categoryId", s[2])).append(",\"newShop\":false,\"minichira\":0}");
        }
        return "{\"data\":{\"invalidIds\":{\"chirashiId\":" + jsonArray(invalid) + "},\"chirashis\":{\"chirashi\":[" + list + "]}}}";
    }

    /** Shops in the radius (km) around lat/lng, in the rectangle, or whose name has the keyword; nearest first. */
    String shopListByAreaRange(Map<String, String> q) {
        double lat = num(q.get("lat")), lng = num(q.get("lng")), radius = q.containsKey("radius") ? num(q.get("radius")) : 10;
        String type = q.getOrDefault("searchType", "1"), keyword = q.getOrDefault("keyword", "").toLowerCase(Locale.ROOT);
        List<String[]> hits = new ArrayList<>();
        for (String[] s : SHOPS) {
            double la = num(s[10]), ln = num(s[11]);
            boolean in;
            if ("2".equals(type)) {
                in = la >= num(q.get("minlat")) && la <= num(q.get("maxlat")) && ln >= num(q.get("minlng")) && ln <= num(q.get("maxlng"));
            } else if ("3".equals(type)) {
                in = s[1].toLowerCase(Locale.ROOT).contains(keyword);
            } else {
                in = km(lat, lng, la, ln) <= radius;
            }
            if (in && (!q.containsKey("category") || q.get("category").equals(s[2]))
                    && (!"2".equals(type) || keyword.isEmpty() || s[1].toLowerCase(Locale.ROOT).contains(keyword))) {
                hits.add(s);
            }
        }
        hits.sort((a, b) -> Double.compare(km(lat, lng, num(a[10]), num(a[11])), km(lat, lng, num(b[10]), num(b[11]))));
        int size = (int) num(q.getOrDefault("pageSize", "20")), page = Math.max(1, (int) num(q.getOrDefault("pageNumber", "1")));
        List<String> out = new ArrayList<>();
        for (int i = (page - 1) * size; i < hits.size() && i < page * size; i++) {
            String[] s = hits.get(i);
            out.add("{" + kv("id", s[0]) + "," + kv("name", s[1]) + "," + kv("address1", s[6]) + "," + kv("address2", s[7])
                    + "," + kv("address3", s[8]) + "," + kv("zipcode", s[4]) + "," + kv("latitude", s[10]) + ","
                    + kv("longitude", s[11]) + "," + kv("distance", String.valueOf(Math.round(km(lat, lng, num(s[10]), num(s[11])) * 1000)))
                    + "," + kv("categoryId", s[2]) + "," + kv("prefectureId", s[5]) + "," + kv("prefectureName", s[6]) + "}");
        }
        String[] pref = nearestPref(lat, lng);
        return "{\"data\":{\"info\":{" + kv("zipcode", pref == null ? "" : pref[1]) + "," + kv("address", pref == null ? "" : pref[2])
                + "," + kv("available", "" + hits.size()) + "," + kv("returned", "" + out.size()) + "},\"shopList\":{\"shop\":"
                + "[" + String.join(",", out) + "]}}}";
    }

    /** POST JSON {"shop_ids":[..]} to shops.php, shop_contents_{chirashis|coupons|pickups}.php; or a search to shops_search.php. */
    void shopsApi(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        JsonNode body = new ObjectMapper().readTree(StubServer.body(ex));
        List<String> ids = strings(body.path("shop_ids"));
        List<String> out = new ArrayList<>();
        if (path.endsWith("/shops.php")) {
            for (String id : ids) {
                String[] s = shop(id);
                if (s != null) {
                    out.add("{\"status\":1," + kv("message", "") + "," + kv("shop_id", s[0]) + "," + kv("shop_name", s[1]) + "," + kv("shop_icon", logo(s)) + "}");
                }
            }
        } else if (path.contains("/shop_contents_")) {
            String type = path.substring(path.indexOf("/shop_contents_") + 15, path.lastIndexOf('.'));
            for (String id : ids) {
                String[] s = shop(id);
                if (s != null) {
                    out.add("{\"status\":1," + kv("shop_id", s[0]) + "," + kv("shop_name", s[1]) + "," + kv("shop_icon", logo(s))
                            + ",\"" + type + "\":[" + shopContents(type, id) + "]}");
                }
            }
        } else if (path.endsWith("/shops_search.php")) {
            out = shopsSearch(body, ids);
        } else {
            StubServer.send(ex, 404, "application/json", "{\"message\":\"no such API\"}");
            return;
        }
        json(ex, "[" + String.join(",", out) + "]");
    }

    static String shopContents(String type, String shopId) {
        List<String> out = new ArrayList<>();
        if (type.equals("chirashis")) {
            for (String[] f : FLYERS) {
                if (f[2].equals(shopId) && published(f)) {
                    out.add("{\"content_id\":" + f[1] + "," + kv("title", f[3]) + "," + kv("thumbnail", contentUri(f) + "index/img/thumb/thumb_l.jpg") + "}");
                }
            }
        } else {
            String metaType = type.equals("coupons") ? "coupon" : "product";
            for (String[] m : METAS) {
                if (m[2].equals(shopId) && m[1].equals(metaType)) {
                    String thumb = "https://contents.flyer-service.example/c/meta/" + m[0] + ".jpg";
                    out.add("{\"content_id\":" + m[0] + "," + kv("title", m[3]) + "," + kv("thumbnail", thumb) + ","
                            + (metaType.equals("coupon") ? kv("validity_time", fmt(hours("168")))
                            : kv("excluding_tax", m[4]) + "," + kv("including_tax", String.valueOf(Integer.parseInt(m[4]) * 110 / 100)) + "," + kv("limited_info", "")) + "}");
                }
            }
        }
        return String.join(",", out);
    }

    List<String> shopsSearch(JsonNode body, List<String> ids) {
        String company = body.path("company_id").textValue();
        List<String> keywords = strings(body.path("keywords"));
        String latS = body.path("lat").textValue();
        double lat = num(latS), lng = num(body.path("lng").textValue());
        int size = body.path("page_size").asInt(20);
        List<String[]> hits = new ArrayList<>();
        for (String[] s : SHOPS) {
            boolean in = ids.isEmpty() || ids.contains(s[0]);
            in &= company == null || company.equals(s[3]);
            for (String k : keywords) {
                in &= (s[1] + s[6] + s[7] + s[8]).toLowerCase(Locale.ROOT).contains(k.toLowerCase(Locale.ROOT));
            }
            // search_type 1 (near by): within 30 km
            in &= body.path("search_type").asInt() != 1 || latS == null || km(lat, lng, num(s[10]), num(s[11])) <= 30;
            if (in) {
                hits.add(s);
            }
        }
        if (latS != null) {
            hits.sort((a, b) -> Double.compare(km(lat, lng, num(a[10]), num(a[11])), km(lat, lng, num(b[10]), num(b[11]))));
        }
        List<String> out = new ArrayList<>();
        for (String[] s : hits.subList(0, Math.min(hits.size(), size))) {
            StringBuilder chirashis = new StringBuilder();
            for (String[] f : FLYERS) {
                if (f[2].equals(s[0]) && published(f)) {
                    chirashis.append(chirashis.length() == 0 ? "" : ",").append("{\"ticker\":").append(ticker(f).equals("new") ? 3 : 0)
                            .append(",\"images\":[{").append(kv("thumbnail", contentUri(f) + "index/img/thumb/thumb_l.jpg")).append("}]}");
                }
            }
            // the shop's coupons, products and events, each under its own list and image field
            Map<String, StringBuilder> metas = new HashMap<>();
            for (String type : new String[]{"coupon", "pickup", "event"}) {
                metas.put(type, new StringBuilder());
            }
            for (String[] m : METAS) {
                String type = m[1].equals("product") ? "pickup" : m[1];
                if (m[2].equals(s[0]) && metas.containsKey(type)) {
                    StringBuilder list = metas.get(type);
                    list.append(list.length() == 0 ? "" : ",").append(type.equals("event") ? "{" : "{\"ticker\":0,")
                            .append("\"images\":[{").append(kv(type, "https://contents.flyer-service.example/c/meta/" + m[0] + ".jpg")).append("}]}");
                }
            }
            out.add("{\"publisher_id\":" + s[0] + ",\"category_id\":" + s[2] + ",\"chirashi_contents\":[" + chirashis + "],"
                    + "\"coupon_contents\":[" + metas.get("coupon") + "],\"pickup_contents\":[" + metas.get("pickup") + "],"
                    + "\"event_contents\":[" + metas.get("event") + "],\"timeline_contents\":[],"
                    + kv("logo_path", logo(s)) + "," + kv("logo", s[0] + ".png") + "," + kv("name", s[1]) + "," + kv("map_latitude", s[10])
                    + "," + kv("map_longitude", s[11]) + "," + kv("zipcode", s[4]) + "," + kv("address1", s[6]) + ","
                    + kv("address2", s[7]) + "," + kv("address3", s[8])
                    + (latS == null ? "" : ",\"distance\":" + Math.round(km(lat, lng, num(s[10]), num(s[11])) * 1000)) + "}");
        }
        return out;
    }

    String metaDetail(String ids) {
        List<String> info = new ArrayList<>(), metas = new ArrayList<>();
        for (String id : split(ids)) {
            info.add("{" + kv("metaContentId", id) + "}");
            for (String[] m : METAS) {
                if (m[0].equals(id)) {
                    String[] s = shop(m[2]), f = flyer(m[5]);
                    metas.add("{" + kv("id", m[0]) + "," + kv("type", m[1]) + "," + kv("status", "1") + ","
                            + kv("publishStartTime", fmt(hours(f[4]))) + "," + kv("publishEndTime", fmt(hours(f[5]))) + ","
                            + kv("name", m[3]) + "," + kv("price", m[4]) + "," + kv("taxIncluded", "0") + "," + kv("chirashiContentId", m[5])
                            + "," + kv("imageUrl", "https://contents.flyer-service.example/c/meta/" + m[0] + ".jpg") + ","
                            + kv("categoryId", m[7]) + "," + kv("categoryName", m[8]) + "," + kv("endFlag", published(f) ? "0" : "1") + ","
                            + kv("validityStartTime", fmt(hours(f[4]))) + "," + kv("validityEndTime", fmt(hours(f[5]))) + ","
                            + "\"shop\":[{" + kv("id", s[0]) + "," + kv("name", s[1]) + "}]}");
                }
            }
        }
        return "{\"data\":{\"info\":[" + String.join(",", info) + "],\"metaContents\":{\"metaContent\":[" + String.join(",", metas) + "]}}}";
    }

    /** The memo's meta ids: every coupon or product of a flyer that is published now. */
    String memoCsv() {
        List<String> ids = new ArrayList<>();
        for (String[] m : METAS) {
            if (!m[1].equals("event") && published(flyer(m[5]))) {
                ids.add(m[0]);
            }
        }
        return String.join(",", ids);
    }

    /** A flyer's contents.xml, link.xml and images (thumbnails and pages), and logos and meta images. */
    void content(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String[] parts = path.split("/");
        String[] f = parts.length > 2 ? flyer(parts[2]) : null;
        if (path.endsWith("/index/contents.xml") && f != null) {
            xml(ex, "<book><imgPrefix>index/img/</imgPrefix><opSpread>right</opSpread><totalPages>" + f[6]
                    + "</totalPages><scaleSize>1,2,4</scaleSize><bookW>800</bookW><bookH>1120</bookH><sliceW>256</sliceW>"
                    + "<sliceH>256</sliceH><pageStyle>" + (Integer.parseInt(f[6]) > 1 ? 3 : 1) + "</pageStyle>"
                    + "<link color=\"#ff0000\" style=\"1\">1</link><contents>" + f[3] + "</contents></book>");
        } else if (path.endsWith("/index/link.xml") && f != null) {
            String[] s = shop(f[2]);
            StringBuilder x = new StringBuilder("<links>");
            for (int p = 0; p < Integer.parseInt(f[6]); p++) { // pages count from 0, as the viewer reads them
                x.append("<link page=\"").append(p).append("\"><item adress=\"https://www.flyer-service.example/shop/").append(s[0])
                        .append("/?page=").append(p).append("&from=app\" x=\"40\" y=\"60\" w=\"300\" h=\"120\"/>")
                        .append("<item adress=\"tel:").append(s[9]).append("\" x=\"40\" y=\"900\" w=\"300\" h=\"80\"/></link>");
            }
            xml(ex, x.append("</links>").toString());
        } else if (path.endsWith(".jpg") || path.endsWith(".png")) {
            image(ex, path.hashCode(), path.endsWith(".png") ? "png" : "jpg");
        } else {
            StubServer.send(ex, 404, "text/plain", "not found: " + path);
        }
    }

    static void image(HttpExchange ex, int seed, String format) throws IOException {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = img.getGraphics();
        g.setColor(new Color(0x404040 | (seed & 0xbfbfbf)));
        g.fillRect(0, 0, 64, 64);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, format, out);
        StubServer.send(ex, 200, "image/" + (format.equals("jpg") ? "jpeg" : format), out.toByteArray());
    }

    // ---- favourites, login, recommendations ---------------------------------------------------

    /** pntauth "SUID_memberId_authKey_Android_92": the member when the key matches, else null. */
    static String member(String pntauth) {
        String[] p = pntauth == null ? new String[0] : pntauth.split("_");
        for (String[] m : MEMBERS) {
            if (p.length >= 3 && m[0].equals(p[1]) && m[1].equals(p[2])) {
                return m[0];
            }
        }
        return null;
    }

    /** The favourites' owner: the logged-in member, else the device's SUID. */
    static String user(String pntauth) {
        String m = member(pntauth);
        return m != null ? "m:" + m : "s:" + (pntauth == null ? "" : pntauth.split("_")[0]);
    }

    static List<String> favorites(String user) {
        synchronized (FAVORITES) {
            return FAVORITES.computeIfAbsent(user, k -> new ArrayList<>());
        }
    }

    String favoriteList(Map<String, String> q) {
        List<String> out = new ArrayList<>();
        List<String> favs = favorites(user(q.get("pntauth")));
        synchronized (FAVORITES) {
            List<String> off = NOTICES_OFF.getOrDefault(user(q.get("pntauth")), new ArrayList<>());
            for (String id : favs) {
                String[] s = shop(id);
                StringBuilder chirashis = new StringBuilder();
                for (String[] f : FLYERS) {
                    if (!"shop".equals(q.get("info")) && f[2].equals(id) && published(f)) {
                        chirashis.append(chirashis.length() == 0 ? "" : ",").append("{").append(kv("chirashiId", f[0])).append(",")
                                .append(kv("title", f[3])).append(",").append(kv("ticker", ticker(f))).append("}");
                    }
                }
                out.add("{" + kv("id", id) + "," + kv("name", s == null ? "" : s[1]) + ",\"noticePush\":" + !off.contains(id) + ",\"chirashis\":[" + chirashis + "]}");
            }
        }
        return "{\"data\":{\"shop\":[" + String.join(",", out) + "]}}";
    }

    /** Logos of the favourites: the member's (cookie pnt_auth) or those the cookie appfavshops lists. */
    String favoriteLogos(String cookie) {
        Map<String, String> c = new HashMap<>();
        for (String pair : (cookie == null ? "" : cookie).split(";")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                c.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
            }
        }
        List<String> ids;
        if (c.containsKey("pnt_auth")) {
            synchronized (FAVORITES) {
                ids = new ArrayList<>(favorites(user(c.get("pnt_auth"))));
            }
        } else {
            ids = split(URLDecoder.decode(c.getOrDefault("appfavshops", ""), java.nio.charset.StandardCharsets.UTF_8));
        }
        List<String> out = new ArrayList<>();
        for (String id : ids) {
            String[] s = shop(id);
            if (s != null) {
                out.add("{" + kv("id", s[0]) + "," + kv("logo", logo(s)) + "," + kv("name", s[1]) + "}");
            }
        }
        return "[" + String.join(",", out) + "]";
    }

    void favoriteAdd(HttpExchange ex) throws IOException {
        Map<String, String> q = q(ex);
        boolean ok = member(q.get("pntauth")) != null;
        List<String> favs = favorites(user(q.get("pntauth")));
        synchronized (FAVORITES) {
            for (String id : split(q.get("shopId"))) {
                ok &= shop(id) != null;
                if (ok && "1".equals(q.get("favorite"))) {
                    ok = favs.contains(id) || favs.size() < 100;
                    if (ok && !favs.contains(id)) {
                        favs.add(0, id);
                    }
                } else if (ok && "0".equals(q.get("favorite"))) {
                    favs.remove(id);
                }
            }
        }
        json(ex, "{\"response\":{\"status\":\"" + (ok ? "OK" : "NG") + "\"}}");
    }

    /** Puts target just above criterion (the shop now below it), or last without one. */
    void favoriteOrder(HttpExchange ex) throws IOException {
        Map<String, String> q = q(ex);
        List<String> favs = favorites(user(q.get("pntauth")));
        boolean ok;
        synchronized (FAVORITES) {
            String target = q.get("target"), criterion = q.get("criterion");
            ok = member(q.get("pntauth")) != null && favs.contains(target) && (criterion == null || favs.contains(criterion));
            if (ok) {
                favs.remove(target);
                favs.add(criterion == null ? favs.size() : favs.indexOf(criterion), target);
            }
        }
        json(ex, "{\"response\":{\"status\":\"" + (ok ? "OK" : "NG") + "\"}}");
    }

    /** Recommendations are the favourite shops' flyers that started within a day. */
    void recommendUnopened(HttpExchange ex) throws IOException {
        Map<String, String> q = q(ex);
        int count = 0; // a guest has none
        synchronized (FAVORITES) {
            for (String id : member(q.get("pntauth")) == null ? new ArrayList<String>() : favorites(user(q.get("pntauth")))) {
                for (String[] f : FLYERS) {
                    count += f[2].equals(id) && published(f) && ticker(f).equals("new") ? 1 : 0;
                }
            }
        }
        json(ex, "{\"data\":{\"count\":" + count + "}}");
    }

    // ---- terms ----------------------------------------------------------------------------------

    static String termsUser(String suid, String memberId) {
        return memberId != null && !memberId.isEmpty() ? "m:" + memberId : "s:" + suid;
    }

    String getTerms(Map<String, String> q) {
        if (q.getOrDefault("suid", "").isEmpty()) {
            return "{\"result\":\"ng\",\"path\":\"\",\"terms\":{\"item\":[]}}";
        }
        Map<String, Integer> agreed;
        synchronized (AGREED) {
            agreed = new HashMap<>(AGREED.getOrDefault(termsUser(q.get("suid"), q.get("member_id")), new HashMap<>()));
        }
        List<String> items = new ArrayList<>(), query = new ArrayList<>();
        for (Map.Entry<String, Integer> t : TERMS.entrySet()) {
            if (agreed.getOrDefault(t.getKey(), 0) < t.getValue()) {
                items.add("{" + kv("type", t.getKey()) + ",\"version\":" + t.getValue() + "}");
                query.add(t.getKey() + "=" + t.getValue());
            }
        }
        return "{\"result\":\"ok\"," + kv("path", items.isEmpty() ? "" : "/t/flyerapp/terms/agree.php?" + String.join("&", query))
                + ",\"terms\":{\"item\":[" + String.join(",", items) + "]}}";
    }

    void setTerms(HttpExchange ex) throws IOException {
        Map<String, String> f = StubServer.form(ex);
        List<String> messages = new ArrayList<>();
        if (f.getOrDefault("suid", "").isEmpty()) {
            messages.add("suid is required");
        }
        for (String type : TERMS.keySet()) {
            if (f.containsKey(type) && !String.valueOf(TERMS.get(type)).equals(f.get(type))) {
                messages.add(type + " version " + f.get(type) + " is not the current one");
            }
        }
        if (messages.isEmpty()) {
            synchronized (AGREED) {
                Map<String, Integer> agreed = AGREED.computeIfAbsent(termsUser(f.get("suid"), f.get("member_id")), k -> new HashMap<>());
                for (String type : TERMS.keySet()) {
                    if (f.containsKey(type)) {
                        agreed.put(type, Integer.parseInt(f.get(type)));
                    }
                }
            }
        }
        List<String> m = new ArrayList<>();
        for (String s : messages) {
            m.add("{" + kv("message", s) + "}");
        }
        StubServer.send(ex, messages.isEmpty() ? 200 : 400, "application/json",
                "{\"result\":\"" + (messages.isEmpty() ? "ok" : "ng") + "\",\"messages\":[" + String.join(",", m) + "]}");
    }

    // ---- update, premium panel, prefecture, place search ------------------------------------

    String updateXml() {
        StringBuilder x = new StringBuilder("<update><favorite><count>true</count></favorite>");
        for (String[] u : UPDATES) {
            x.append("<updateContent>").append(el("updateStartDate", fmt(new Date(BASE + Long.parseLong(u[1]) * 86400000L))))
                    .append(el("version", u[0])).append(el("minimumDeviceVersion", u[2])).append(el("mustUpdate", u[3]))
                    .append(el("content", "Version " + u[0] + " is out")).append("</updateContent>");
        }
        return x.append("</update>").toString();
    }

    /** The ad list XML, and each ad's page with its Last-Modified (its start time). */
    void premiumPanel(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (path.endsWith("premium_panel_android.xml")) {
            StringBuilder x = new StringBuilder("<premiumPanel>");
            for (String[] a : ADS) {
                x.append("<ad>").append(el("publishStartTime", fmt(hours(a[2])))).append(el("url", a[1])).append("</ad>");
            }
            xml(ex, x.append("</premiumPanel>").toString());
            return;
        }
        for (String[] a : ADS) {
            if (a[1].endsWith(path)) {
                SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
                http.setTimeZone(java.util.TimeZone.getTimeZone("GMT"));
                ex.getResponseHeaders().set("Last-Modified", http.format(hours(a[2])));
                StubServer.send(ex, 200, "text/html", "<html><body>Premium panel " + a[0] + "</body></html>");
                return;
            }
        }
        StubServer.send(ex, 404, "text/plain", "no such ad");
    }

    static String[] nearestPref(double lat, double lng) {
        String[] best = null;
        double bestKm = 250;
        for (String[] p : PREFS) {
            double d = km(lat, lng, num(p[3]), num(p[4]));
            if (d < bestKm) {
                best = p;
                bestKm = d;
            }
        }
        return best;
    }

    String prefName(Map<String, String> q) {
        if (!q.containsKey("wlat") || !q.containsKey("wlon") || Double.isNaN(num(q.get("wlat"))) || Double.isNaN(num(q.get("wlon")))) {
            return "{\"status\":0,\"zipcode\":\"\",\"address\":\"\",\"prefName\":\"\",\"error_code\":\"E001\",\"error_message\":\"wlat and wlon are required\"}";
        }
        String[] p = nearestPref(num(q.get("wlat")), num(q.get("wlon")));
        return "{\"status\":1," + kv("zipcode", p == null ? "999-9999" : p[1]) + "," + kv("address", p == null ? "" : p[2]) + ","
                + kv("prefName", p == null ? "" : p[0]) + ",\"error_code\":\"\",\"error_message\":\"\"}";
    }

    String placeSearch(Map<String, String> q) {
        String word = q.getOrDefault("q", "").trim().toLowerCase(Locale.ROOT);
        int rows = q.containsKey("rows") ? (int) num(q.get("rows")) : 10;
        StringBuilder x = new StringBuilder("<ResultSet>");
        // one Result a category: stations, and every other place by its address
        for (String category : new String[]{"station", "address"}) {
            List<String[]> hits = new ArrayList<>();
            for (String[] p : PLACES) {
                if (!word.isEmpty() && category.equals("station".equals(p[9]) ? "station" : "address")
                        && (p[0] + " " + p[1] + " " + p[6]).toLowerCase(Locale.ROOT).contains(word)) {
                    hits.add(p);
                }
            }
            x.append("<Result category=\"").append(category).append("\"><Property>").append(el("hit", "" + hits.size()))
                    .append(el("QTime", "1")).append(el("start", "1")).append(el("end", "" + Math.min(rows, hits.size())))
                    .append(el("status", "200")).append("</Property><Parameter>").append(el("key", q.get("key"))).append(el("q", q.get("q")))
                    .append("</Parameter><ResultList>");
            for (String[] p : hits.subList(0, Math.min(rows, hits.size()))) {
                x.append("<Item>").append(el("lat", p[7])).append(el("lon", p[8])).append(el("poi_code", "P" + Math.abs(p[0].hashCode())))
                        .append(el("taxonomy", p[9])).append(el("poi_name", p[0])).append(el("poi_yomi", p[1])).append(el("address", p[6]))
                        .append(el("city_code", p[4])).append(el("city_name", p[5])).append(el("pref_code", p[2])).append(el("pref_name", p[3]))
                        .append("</Item>");
            }
            x.append("</ResultList></Result>");
        }
        return x.append("</ResultSet>").toString();
    }

    // ---- kokochira ------------------------------------------------------------------------------

    static String[] kokochira(String geoPointIdOrKokoId) {
        for (String[] k : KOKOCHIRA) {
            if (k[0].equals(geoPointIdOrKokoId) || k[1].equals(geoPointIdOrKokoId)) {
                return k;
            }
        }
        return null;
    }

    String geoKokochira(String geoPointId) {
        String[] k = kokochira(geoPointId);
        if (k == null || !k[0].equals(geoPointId)) {
            return "{\"data\":{\"property\":{\"status\":\"0\"}}}";
        }
        return "{\"data\":{\"property\":{\"status\":\"1\"},\"kokochira\":{" + kv("kokoId", k[1]) + ",\"waitTime\":" + k[3] + ","
                + kv("target", k[4]) + "}}}";
    }

    String latestKokochira(String kokoId) {
        String[] k = kokochira(kokoId);
        if (k == null || !k[1].equals(kokoId)) {
            return "{\"data\":{\"property\":{\"status\":\"0\"}}}";
        }
        String[] s = shop(k[2]);
        return "{\"data\":{\"property\":{\"status\":\"1\"},\"kokochira\":{" + kv("kokoId", k[1]) + "," + kv("shopId", s[0]) + ","
                + kv("shopName", s[1]) + "," + kv("logo", logo(s)) + "," + kv("title", k[5]) + "," + kv("pushBody", k[6]) + ","
                + kv("termStart", fmt(hours("-24"))) + "," + kv("termEnd", fmt(hours("720"))) + "," + kv("target", k[4]) + "}}}";
    }

    void kokochiraLog(HttpExchange ex) throws IOException {
        Map<String, String> q = q(ex);
        boolean ok = kokochira(q.get("kokoId")) != null && !q.getOrDefault("suid", "").isEmpty();
        if (ok) {
            keepLog(ex);
        }
        StubServer.send(ex, ok ? 200 : 400, "text/plain", ok ? "OK" : "kokoId and suid are required");
    }

    // ---- coupons ----------------------------------------------------------------------------------

    static String[] meta(String id) {
        for (String[] m : METAS) {
            if (m[0].equals(id)) {
                return m;
            }
        }
        return null;
    }

    void coupon(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        boolean set = path.endsWith("/set_coupon_usage.php");
        Map<String, String> p = set ? StubServer.form(ex) : q(ex);
        String[] m = meta(p.get("meta_content_id"));
        if (m == null || !m[1].equals("coupon") || !m[2].equals(p.get("shop_id"))) {
            json(ex, "{\"status\":\"ng\",\"error_code\":\"E101\",\"error_message\":\"no such coupon at this shop\",\"data\":null}");
            return;
        }
        String suid = set ? p.getOrDefault("pntauth", "").split("_")[0] : p.getOrDefault("suid", "");
        String use = m[0] + " " + m[2] + " " + suid;
        synchronized (COUPON_USES) {
            long uses = COUPON_USES.stream().filter(u -> u.startsWith(m[0] + " " + m[2] + " ")).count();
            if (set) {
                boolean full = uses >= Integer.parseInt(m[6]);
                if (suid.isEmpty() || full) {
                    json(ex, "{\"status\":\"ng\",\"error_code\":\"" + (full ? "E102" : "E103") + "\",\"error_message\":\""
                            + (full ? "upper limit reached" : "pntauth is required") + "\"}");
                    return;
                }
                COUPON_USES.add(use);
                json(ex, "{\"status\":\"ok\",\"error_code\":\"\",\"error_message\":\"\"}");
            } else if (path.endsWith("/get_coupon_usage.php")) {
                json(ex, "{\"status\":\"ok\",\"error_code\":\"\",\"error_message\":\"\",\"data\":{\"usage_exists\":" + COUPON_USES.contains(use) + "}}");
            } else {
                json(ex, "{\"status\":\"ok\",\"error_code\":\"\",\"error_message\":\"\",\"data\":{\"upper_limit_reached\":"
                        + (uses >= Integer.parseInt(m[6])) + "}}");
            }
        }
    }

    // ---- push registration ----------------------------------------------------------------------

    /** Keeps the device's settings, its favourites (addshop/delshop) and notices (addnotice/delnotice); 420 past 100 favourites. */
    void push(HttpExchange ex) throws IOException {
        Map<String, String> f = new HashMap<>();
        for (Map.Entry<String, String> e : StubServer.form(ex).entrySet()) {
            f.put(e.getKey(), URLDecoder.decode(e.getValue(), "UTF-8")); // the app encodes values before the form does
        }
        if (f.getOrDefault("devicetoken", "").isEmpty() || f.getOrDefault("suid", "").isEmpty()) {
            StubServer.send(ex, 400, "text/plain", "devicetoken and suid are required");
            return;
        }
        String user = f.containsKey("pntauth") && member(f.get("pntauth")) != null ? user(f.get("pntauth")) : "s:" + f.get("suid");
        synchronized (FAVORITES) {
            List<String> favs = new ArrayList<>(favorites(user));
            if ("all".equals(f.get("delshop"))) {
                favs.clear();
            } else {
                favs.removeAll(Arrays.asList(f.getOrDefault("delshop", "").split("_")));
            }
            for (String id : f.getOrDefault("addshop", "").split("_")) {
                if (!id.isEmpty() && !favs.contains(id)) {
                    favs.add(0, id);
                }
            }
            if (favs.size() > 100) {
                StubServer.send(ex, 420, "text/plain", "favourite shops are limited to 100");
                return;
            }
            FAVORITES.put(user, favs);
            List<String> off = NOTICES_OFF.computeIfAbsent(user, k -> new ArrayList<>());
            off.removeAll(Arrays.asList(f.getOrDefault("addnotice", "").split("_")));
            off.addAll(Arrays.asList(f.getOrDefault("delnotice", "").split("_")));
        }
        synchronized (PUSH) {
            PUSH.put(f.get("devicetoken"), f);
        }
        StubServer.send(ex, 200, "text/plain", "OK");
    }

    // ---- T-point ----------------------------------------------------------------------------------

    static String[] memberByTlsc(String tlsc) {
        for (String[] m : MEMBERS) {
            if (tlsc != null && tlsc.equals(TLSC.get(m[0]))) {
                return m;
            }
        }
        return null;
    }

    void tpoint(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = q(ex);
        String memberId = q.getOrDefault("memberId", "");
        synchronized (TLSC) {
            if (path.endsWith("/encryptMemberId.php")) {
                StringBuilder enc = new StringBuilder();
                for (char c : memberId.toCharArray()) {
                    enc.append(String.format("%02x", c ^ 0x5a));
                }
                StubServer.send(ex, memberId.isEmpty() ? 400 : 200, "text/plain", enc.toString());
            } else if (path.endsWith("/getTlsc.php")) {
                StubServer.send(ex, 200, "text/plain", TLSC.getOrDefault(memberId, ""));
            } else if (path.endsWith("/getCccBcdToken.php")) {
                String[] m = memberByTlsc(q.get("tlsc"));
                String now = fmt(new Date());
                xml(ex, "<root><header><status>" + (m == null ? "22" : "00") + "</status><timestamp>" + el("request", now)
                        + el("response", now) + "</timestamp></header><body><row>"
                        + (m == null ? "" : "<data name=\"bcd_token\">BCD" + Integer.toHexString(m[0].hashCode() ^ now.hashCode()) + "</data>"
                        + "<data name=\"member_id\">" + m[0] + "</data>") + "</row></body><footer/></root>");
            } else if (path.endsWith("/getNewArrivalCoupon.php")) {
                // coupons whose flyer started after last_time
                String[] m = memberByTlsc(q.get("tlsc"));
                Date last = parse(q.getOrDefault("last_time", ""));
                int count = 0;
                for (String[] meta : METAS) {
                    Date start = hours(flyer(meta[5])[4]);
                    count += m != null && meta[1].equals("coupon") && published(flyer(meta[5])) && (last == null || start.after(last)) ? 1 : 0;
                }
                json(ex, "{\"status_code\":\"" + (m == null ? "22" : "00") + "\",\"coupon_count\":" + count + "}");
            } else if (path.endsWith("/connectCancel.php")) {
                boolean linked = TLSC.remove(memberId) != null;
                StubServer.send(ex, linked ? 200 : 400, "application/json",
                        "{\"title\":\"connectCancel\",\"message\":\"" + (linked ? "disconnected" : "not connected") + "\"}");
            } else {
                StubServer.send(ex, 404, "text/plain", "not found");
            }
        }
    }

    void tpointBalance(HttpExchange ex) throws IOException {
        String tlsc = StubServer.form(ex).get("tlsc");
        String[] m;
        synchronized (TLSC) {
            m = memberByTlsc(tlsc);
        }
        xml(ex, "<ccc_balance>" + el("point_result", m == null ? "22" : "00") + el("point", m == null ? "" : m[2])
                + el("tlsc", m == null ? "" : tlsc) + "</ccc_balance>");
    }

    // ---- logs ---------------------------------------------------------------------------------------

    void log(HttpExchange ex) throws IOException {
        keepLog(ex);
        byte[] gif = {'G', 'I', 'F', '8', '9', 'a', 1, 0, 1, 0, (byte) 0x80, 0, 0, 0, 0, 0, (byte) 0xff, (byte) 0xff, (byte) 0xff,
                '!', (byte) 0xf9, 4, 1, 0, 0, 0, 0, ',', 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 'D', 1, 0, ';'};
        StubServer.send(ex, 200, "image/gif", gif);
    }

    static void keepLog(HttpExchange ex) {
        synchronized (LOGS) {
            LOGS.add(ex.getRequestURI().getPath() + "?" + ex.getRequestURI().getRawQuery());
        }
    }

    // ---- small helpers ------------------------------------------------------------------------------

    static Map<String, String> q(HttpExchange ex) {
        return StubServer.query(ex);
    }

    static void json(HttpExchange ex, String body) throws IOException {
        StubServer.send(ex, 200, "application/json; charset=UTF-8", body);
    }

    static void xml(HttpExchange ex, String body) throws IOException {
        StubServer.send(ex, 200, "text/xml; charset=UTF-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + body);
    }

    static String fmt(Date d) {
        return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.JAPANESE).format(d);
    }

    static Date parse(String s) {
        try {
            return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.JAPANESE).parse(s);
        } catch (Exception e) {
            return null;
        }
    }

    static List<String> split(String ids) {
        List<String> out = new ArrayList<>();
        for (String id : (ids == null ? "" : ids).split(",")) {
            if (!id.trim().isEmpty()) {
                out.add(id.trim());
            }
        }
        return out;
    }

    static double num(String s) {
        try {
            return Double.parseDouble(s);
        } catch (Exception e) {
            return Double.NaN;
        }
    }

    static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String el(String name, String value) {
        return "<" + name + ">" + esc(value) + "</" + name + ">";
    }

    static String kv(String key, String value) {
        return "\"" + key + "\":" + (value == null ? "null" : "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"");
    }

    static String jsonArray(List<String> values) {
        List<String> out = new ArrayList<>();
        for (String v : values) {
            out.add("\"" + v.replace("\"", "\\\"") + "\"");
        }
        return "[" + String.join(",", out) + "]";
    }

    static List<String> strings(JsonNode list) {
        List<String> out = new ArrayList<>();
        for (JsonNode n : list) {
            out.add(n.asText());
        }
        return out;
    }
}
