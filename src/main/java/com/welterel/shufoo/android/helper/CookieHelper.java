/*
 * Hands app state to the WebView's pages as cookies and reads back values those pages write. Most
 * setters go through setAll, which URL-encodes the value and writes the same "name=value" to every
 * host in WEB_URLS; setAllRaw writes a ready-made cookie string without encoding, and set writes
 * to a single host. Readers split the main host's Cookie header on ";" and match "name=". Every
 * write and delete path ends with a flush. The search history makes a round trip:
 * storeSearchHistory copies the page's cookie into the default shared preferences, and
 * setSearchHistory writes it back.
 */
package com.welterel.shufoo.android.helper;

import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.webkit.CookieManager;

import com.welterel.shufoo.android.Common;
import com.welterel.shufoo.android.ShufooApp;
import com.welterel.shufoo.android.constants.Constants;
import com.welterel.shufoo.android.logic.MyPageLogic;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.List;

/**
 * WebViewのページにアプリの状態をCookieで渡す.
 * Each value is set for every web host whose pages read it; readers look at the main host.
 */
public class CookieHelper {

    /** The main web host, where the pages write back the cookies the app reads. */
    private static final String MAIN_URL = "https://www.shufoo.net";
    /**
     * Every host that setAll and setAllRaw write to, with the main host first; the delete paths
     * expire the T-point cookies on these same hosts.
     */
    private static final String[] WEB_URLS = {
            MAIN_URL, "https://www.flyer-app.example", "https://www.flyer-portal.example", "https://www.flyers.example", "https://web.example",
            "https://www.tabs.example", "https://www.web.example", "https://www.flyer-service.example", "https://www.service.example"};
    private static final String RCP_URL = "https://rcp.flyers.example";
    private static final String SMART_RECEIPT_URL = "https://sr-mobile-apps2.smartreceipt.jp";
    private static final String[] YAHOO_URLS = {"https://login.yahoo.co.jp", "https://yahoo.co.jp"};
    private static final String[] T_SITE_URLS = {"https://tsite.jp", "https://mypage.tsite.jp"};
    /**
     * Appended after "name=", this gives an empty value with an expiry in the past, so the cookie
     * store drops that cookie for the host.
     */
    private static final String EXPIRED = "; Expires=Thu, 01 Jan 1970 00:00:00 GMT";

    private static final String KEY_SEARCH_HISTORY = "key_cookie_search_history_";
    private static final String SEARCH_HISTORY = "appsearchhistory";

    private CookieHelper() {
    }

    // region 設定

    public static void setFavoriteShop(List<String> shopIds) {
        // The ids are joined and then encoded, e.g. ["12","34"] becomes "12,34" and then
        // "appfavshops=12%2C34".
        setAll("appfavshops", join(shopIds));
    }

    public static void setMiniFavoriteShop(List<String> shopIds) {
        setAll("appminifavshops", join(shopIds));
    }

    /**
     * Written only to the RCP host, not to WEB_URLS.
     */
    public static void setFavoriteShopForRcpServer(List<String> shopIds) {
        set(RCP_URL, "appfavshops", join(shopIds));
    }

    public static void setMemoShops(List<String> shopIds) {
        setAll("appmemoshops", join(shopIds));
    }

    public static void setClip(List<String> chirashiIds) {
        setAll("appclips", join(chirashiIds));
    }

    public static void setHistory(Context context, List<String> chirashiIds) {
        setAll("apphistory", join(chirashiIds));
    }

    /** GPSの位置 (世界測地系). A null location clears the values. */
    public static void setGpsLatLng(Location location) {
        // A null location writes an empty value ("gpslat="); it does not expire the cookie.
        setAll("gpslat", location == null ? "" : String.valueOf(location.getLatitude()));
        setAll("gpslng", location == null ? "" : String.valueOf(location.getLongitude()));
    }

    public static void setMyAreaWgsLatLng(Double lat, Double lng) {
        setAll("mywlat", lat == null ? "" : String.valueOf(lat));
        setAll("mywlng", lng == null ? "" : String.valueOf(lng));
    }

    public static void setMyAreaTkyLatLng(double lat, double lng) {
        setAll("mylat", String.valueOf(lat));
        setAll("mylng", String.valueOf(lng));
    }

    public static void setPntAuth(Context context) {
        // The string from MyPageLogic is written as a whole cookie without encoding, so it must
        // already be in "name=value" form.
        setAllRaw(new MyPageLogic(context).makePntAuth());
    }

    public static void setPntVersion(Context context) {
        setAllRaw(new MyPageLogic(context).makePntVersion());
    }

    public static void setAppwv_ver() {
        setAll("appwv_ver", Common.getAppVer(ShufooApp.getInstance()));
    }

    public static void setAppwv_dev() {
        // "1" in debug builds, "0" otherwise.
        setAll("appwv_dev", Constants.isDebug ? "1" : "0");
    }

    public static void setDev_version() {
        setAll("dev_version", Build.VERSION.RELEASE);
    }

    public static void set___Suid(Context context) {
        setAll("__suid", Common.getSUID(context));
    }

    /**
     * Only the main host gets this cookie, unlike set___Suid.
     */
    public static void set__SuidToShufooServer(Context context) {
        set(MAIN_URL, "__suid", Common.getSUID(context));
    }

    /**
     * A null tlsc is encoded to "", giving "tlsc=".
     */
    public static void setTlsc(String tlsc) {
        setAll("tlsc", tlsc);
    }

    public static void setTpointNewArrivalCoupon(int count) {
        setAll("tpoint_new_arrival_coupon", String.valueOf(count));
    }

    /** 保存した検索ワードをページに渡す. */
    public static void setSearchHistory(Context context) {
        // The stored value is the cookie value as the page wrote it, so it goes back without
        // encoding; with nothing stored this writes "appsearchhistory=".
        setAllRaw(SEARCH_HISTORY + "=" + PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_SEARCH_HISTORY, ""));
    }

    /** ページが書いた検索ワードを保存し, 次のsetSearchHistoryで戻す. */
    public static void storeSearchHistory(Context context) {
        if (context == null) return;
        // Null when the main host has no cookies or no such cookie; the stored preference is then
        // kept unchanged.
        String value = getCookieValue(MAIN_URL, SEARCH_HISTORY);
        if (value == null) return;
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(KEY_SEARCH_HISTORY, value).apply();
    }

    /** Each entry is one "name=value" pair as the smart receipt pages set it. */
    public static void setSmartReceiptCookies(String[] cookies) {
        CookieManager manager = CookieManager.getInstance();
        for (String cookie : cookies) {
            // Empty or null entries are skipped; all entries go to the smart receipt host, with
            // one flush after the loop.
            if (!TextUtils.isEmpty(cookie)) manager.setCookie(SMART_RECEIPT_URL, cookie);
        }
        sync();
    }

    // endregion

    // region 取得

    /** The cookies of the main host, one "name=value" per entry. */
    public static String[] getCookies() {
        String cookie = CookieManager.getInstance().getCookie(MAIN_URL);
        // Entries after the first keep their leading space, e.g. "a=1; b=2" gives ["a=1", " b=2"],
        // so callers must trim.
        return TextUtils.isEmpty(cookie) ? new String[0] : cookie.split(";");
    }

    /** The whole Cookie header for the url, or null. */
    public static String getLongCookies(String url) {
        return CookieManager.getInstance().getCookie(url);
    }

    /** The "name=value" pair of the main host as a Cookie header, or "" when it is not set. */
    public static String getRowFavoriteShops(String name) {
        String value = getCookieValue(MAIN_URL, name);
        // The value is returned still encoded, e.g. "appfavshops=12%2C34".
        return value == null ? "" : name + "=" + value;
    }

    /** The URL-decoded value of the main host's cookie, or defaultValue when it is not set. */
    public static String getCookieValueEncoded(String name, String defaultValue) {
        String value = getCookieValue(MAIN_URL, name);
        if (value == null) return defaultValue;
        try {
            // "12%2C34" decodes to "12,34"; a malformed escape throws IllegalArgumentException,
            // and the raw value is returned instead.
            return URLDecoder.decode(value, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return value;
        }
    }

    // endregion

    // region 削除

    /** Yahoo! のログインCookieを期限切れにする (Tログアウト前). */
    public static void getYahooCookiesForDelete(CookieManager manager) {
        // Expires every cookie the store currently returns for each login host.
        for (String url : YAHOO_URLS) expireAll(manager, url);
        sync();
    }

    public static void deleteCookiesForTLogout() {
        CookieManager manager = CookieManager.getInstance();
        for (String url : T_SITE_URLS) expireAll(manager, url);
        // On the web hosts only the two T-point cookies are expired; all other app cookies stay.
        for (String url : WEB_URLS) {
            manager.setCookie(url, "tlsc=" + EXPIRED);
            manager.setCookie(url, "tpoint_new_arrival_coupon=" + EXPIRED);
        }
        sync();
    }

    public static void deleteSmartReceiptCookies() {
        expireAll(CookieManager.getInstance(), SMART_RECEIPT_URL);
        sync();
    }

    /** データリセット: 全Cookieを消す. */
    public static void initializeCookie() {
        // The null callback means no notice when removal ends; the flush then persists the empty
        // store.
        CookieManager.getInstance().removeAllCookies(null);
        sync();
    }

    // endregion

    private static void expireAll(CookieManager manager, String url) {
        String cookie = manager.getCookie(url);
        if (TextUtils.isEmpty(cookie)) return;
        // Each item is "name=value" or a bare name; only the trimmed name is used, and blank names
        // are skipped.
        for (String item : cookie.split(";")) {
            int eq = item.indexOf('=');
            String name = (eq < 0 ? item : item.substring(0, eq)).trim();
            if (!name.isEmpty()) manager.setCookie(url, name + "=" + EXPIRED);
        }
    }

    private static String getCookieValue(String url, String name) {
        String cookie = CookieManager.getInstance().getCookie(url);
        if (TextUtils.isEmpty(cookie)) return null;
        for (String item : cookie.split(";")) {
            String pair = item.trim();
            // Matching on "name=" keeps "appfavshops" from matching "appminifavshops=..."; the
            // first match wins, and an empty value returns "".
            if (pair.startsWith(name + "=")) return pair.substring(name.length() + 1);
        }
        return null;
    }

    private static void setAll(String name, String value) {
        // URLEncoder turns spaces into "+" and "," into "%2C", so pages must decode.
        setAllRaw(name + "=" + encode(value));
    }

    private static void setAllRaw(String cookie) {
        CookieManager manager = CookieManager.getInstance();
        // The same string goes to each host, with a single flush after all of them.
        for (String url : WEB_URLS) manager.setCookie(url, cookie);
        sync();
    }

    private static void set(String url, String name, String value) {
        CookieManager.getInstance().setCookie(url, name + "=" + encode(value));
        sync();
    }

    private static String encode(String value) {
        try {
            // A null value becomes an empty cookie value; UTF-8 is a charset every Java platform
            // must support, so the catch branch is not reached in practice.
            return value == null ? "" : URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    private static String join(List<String> ids) {
        // Both a null and an empty list give "".
        return ids == null ? "" : TextUtils.join(",", ids);
    }

    private static void sync() {
        // Writes the in-memory cookies to persistent storage.
        CookieManager.getInstance().flush();
    }
}
