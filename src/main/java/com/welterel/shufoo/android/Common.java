/*
 * Static helpers used across the app; the private constructor means no instances exist. Identity
 * values such as the SUID and the server time gap are read and written through the default shared
 * preferences. The network helpers build form posts over HttpURLConnection and wrap the fully read
 * answer in an Apache HttpResponse. Every message, retry and progress dialog goes through canShow,
 * so a dialog is created only when the context unwraps to an activity that is not finishing, and
 * each one shown is passed to DialogLogic.addReference. The rest convert content entities to
 * flyers, format text, query device permissions and providers, and detach drawables from view
 * trees.
 */
package com.welterel.shufoo.android;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.welterel.shufoo.android.constants.Constants;
import com.welterel.shufoo.android.dao.DeviceIDDao;
import com.welterel.shufoo.android.entities.Chirashi;
import com.welterel.shufoo.android.entities.Content;
import com.welterel.shufoo.android.entities.PushParamForPost;
import com.welterel.shufoo.android.logic.DialogLogic;
import com.welterel.shufoo.android.util.Logger;
import com.welterel.shufoo.android.util.ModelUtil;
import com.welterel.shufoo.android.util.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicStatusLine;

/**
 * App-wide helpers: dialogs, the SUID and app version, the push registration post, the
 * SiteCatalyst tracking calls and small text and view utilities.
 */
public class Common {

    /** Android 4.3 (API 18) 未満 */
    public static final boolean isBefore4_3 = Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2;
    /** Android 6.0 (API 23) 未満 */
    public static final boolean isBefore6 = Build.VERSION.SDK_INT < Build.VERSION_CODES.M;

    /** Push registration endpoint that the stored settings are posted to. */
    private static final String PUSH_REGIST_URL = "https://www.flyer-service.example/push/regist_userdata_android.php";

    /**
     * sendPostRequest uses this as both the connect and the read timeout, so one post can wait up
     * to 30 s to connect and up to 30 s for each read.
     */
    private static final int TIMEOUT_MS = 30000;

    private Common() {
    }

    // ---------------------------------------------------------------- identity

    public static void saveSUID(Context context, String suid) {
        if (context == null) return;
        // commit writes synchronously, so a getSUID call right after sees the new value. A null
        // suid leaves the key without a value, and getSUID then falls back to the device-derived
        // id.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(Constants.KEY_SAVE_SUID, suid).commit();
    }

    /**
     * The SUID the server handed out; before it has, the device's own: the MD5 of the device id
     * followed by 13 zeros, as the log requests build it.
     */
    public static String getSUID(Context context) {
        if (context == null) return "";
        String suid = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(Constants.KEY_SAVE_SUID, null);
        // Any stored non-empty value wins. An empty or missing value falls through to the id
        // derived from the device.
        if (!TextUtils.isEmpty(suid)) return suid;
        String md5 = StringUtils.getMD5Hash(new DeviceIDDao().getDeviceId(context));
        // If the hash comes back null, the result is just the 13 zeros, so with a non-null context
        // this never returns null.
        return (md5 == null ? "" : md5) + "0000000000000";
    }

    /** versionName of the installed app, or "" when unknown. */
    public static String getAppVer(Context context) {
        // Unlike the preference helpers, this needs a non-null context. A missing package and a
        // null versionName both give an empty string.
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName == null ? "" : info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** Keeps the offset of the server clock from the device clock (server minus device, ms). */
    public static void setTimeGap(Context context, Date serverTime) {
        if (context == null || serverTime == null) return;
        // For example, a server time of 1,005,000 ms read while the device clock shows 1,000,000
        // ms stores +5000. A device clock running ahead of the server stores a negative gap.
        long gap = serverTime.getTime() - System.currentTimeMillis();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putLong(Constants.KEY_SERVER_TIME_DIFF, gap).commit();
    }

    public static void saveMyAreaAddress(Context context, String zipcode, String prefName, String address) {
        // Null parts are stored as empty strings, so all three keys are written on every call.
        ModelUtil.saveString(context, "zip name", zipcode == null ? "" : zipcode);
        ModelUtil.saveString(context, "pref name", prefName == null ? "" : prefName);
        ModelUtil.saveString(context, "address name", address == null ? "" : address);
    }

    // ---------------------------------------------------------------- network

    /**
     * Posts the pairs as an url-encoded form and returns the answer with its real status.
     */
    public static HttpResponse sendPostRequest(String url, List<? extends NameValuePair> params) throws IOException {
        // Builds an application/x-www-form-urlencoded body with names and values UTF-8 encoded and
        // pairs joined by '&'. A null value leaves "name=" with nothing after it. For example, (q,
        // "a b") and (p, null) give "q=a+b&p=".
        StringBuilder body = new StringBuilder();
        for (NameValuePair pair : params) {
            if (body.length() > 0) body.append('&');
            body.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=');
            if (pair.getValue() != null) body.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            byte[] bytes = body.toString().getBytes("UTF-8");
            // Fixed-length streaming sends the exact byte count as Content-Length instead of
            // buffering or chunking. It has to be set before getOutputStream is called.
            conn.setFixedLengthStreamingMode(bytes.length);
            OutputStream out = conn.getOutputStream();
            try {
                out.write(bytes);
            } finally {
                out.close();
            }
            // getResponseCode completes the exchange and reads the status line. A 4xx or 5xx
            // status does not throw here; it is passed through in the returned status line.
            int status = conn.getResponseCode();
            BasicHttpResponse response = new BasicHttpResponse(
                    new BasicStatusLine(HttpVersion.HTTP_1_1, status, conn.getResponseMessage()));
            // For error statuses the body is on the error stream, which may be null, and
            // getInputStream would throw instead. A null stream gives an empty entity.
            InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
            // The whole body is copied into memory before the finally block disconnects, so the
            // returned entity stays readable after the connection is closed.
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            if (in != null) {
                try {
                    byte[] b = new byte[4096];
                    int n;
                    while ((n = in.read(b)) > 0) buf.write(b, 0, n);
                } finally {
                    in.close();
                }
            }
            ByteArrayEntity entity = new ByteArrayEntity(buf.toByteArray());
            entity.setContentType(conn.getContentType());
            response.setEntity(entity);
            return response;
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Registers the token with the initial settings: no area, no shops (all earlier ones are
     * deleted on the server), default notification flags.
     */
    public static HttpResponse sendPostRequestForInitPush(String appVer, String token, String suid) throws IOException {
        PushParamForPost param = new PushParamForPost();
        param.appVersion = appVer;
        param.registrationID = token;
        // A null suid is sent as an empty string. sendPostRequest does the network round trip on
        // the calling thread, so this must not be called from the main thread.
        param.suid = suid == null ? "" : suid;
        param.lat = "0";
        param.lng = "0";
        param.hourTypeFresh = "-1";
        param.hourTypeToday = "-1";
        param.hourTypeTomorrow = "-1";
        param.miniMyAreaFlag = "0";
        param.miniFavoriteFlag = "1";
        param.favoriteSchedule = "0000";
        param.infoFlag = "1";
        param.delAll = true;
        return sendPostRequest(PUSH_REGIST_URL, param.getList());
    }

    /** Adds the app's parameters (the SUID) to a page URL. */
    public static String addParam(Context context, String url) {
        if (context == null || TextUtils.isEmpty(url) || !url.matches("https?://.*") || url.matches(".*[?&]suid=.*")) return url;
        return url + (url.contains("?") ? "&" : "?") + "suid=" + getSUID(context);
    }

    /** The analytics visitor parameters for a page URL: none are added, the URL is returned as it is. */
    public static String addSiteCatalystParam(String url) {
        return url;
    }

    /** The native scheme URL carried by a web link, or null when it carries none. */
    public static String postToNative(String url) {
        if (TextUtils.isEmpty(url)) return null;
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        // Only the scheme prefix is checked, and the check is case-sensitive. An http or https
        // link, a string without a scheme, or any other scheme gives null.
        if (scheme != null && (scheme.startsWith("shufoo"))) return url;
        return null;
    }

    /** The host of the URL, or "" when it has none. */
    public static String getHostIfPossible(String url) {
        if (url == null) return "";
        // Uri.parse does no validation, so a relative or scheme-less string just has no host and
        // gives an empty string.
        String host = Uri.parse(url).getHost();
        return host == null ? "" : host;
    }

    // ---------------------------------------------------------------- tracking

    public static void trackOverridesCustom(String pageName, String channel, Map<String, Object> data) {
        // This only writes a debug log line; the page name, channel and data map are not sent
        // anywhere by this code.
        Logger.debug("track page " + pageName + " / " + channel + " " + data);
    }

    public static void trackLinkCustom(View view, String linkType, String linkName, Map<String, Object> data) {
        // This only logs the link type, name and data. The view parameter is not read.
        Logger.debug("track link " + linkType + " " + linkName + " " + data);
    }

    public static void trackPageName(String pageName, String channel) {
        Logger.debug("track page " + pageName + " / " + channel);
    }

    // ---------------------------------------------------------------- device state

    public static boolean locationEnabled(Context context) {
        // Returns true when either the GPS or the network provider is switched on, and false when
        // there is no LocationManager. This checks the system setting only, not whether the app
        // holds a location permission.
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) return false;
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /** The location permission level, as the analytics property names it. */
    public static String getLocationAuth(Context context) {
        // Either the fine or the coarse permission counts as a grant here, whatever the variable
        // name suggests. With neither, the first label is returned.
        boolean fine = granted(context, Manifest.permission.ACCESS_FINE_LOCATION)
                || granted(context, Manifest.permission.ACCESS_COARSE_LOCATION);
        if (!fine) return "許可しない";
        // Below Android 10 there is no separate background permission, so any location grant is
        // reported with the always-allowed label. From Android 10 on, that label also needs
        // ACCESS_BACKGROUND_LOCATION; otherwise the while-in-use label is returned.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                || granted(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
            return "常に許可";
        }
        return "アプリの使用中のみ許可";
    }

    @SuppressWarnings("MissingPermission")
    public static boolean bluetoothEnabled() {
        // getDefaultAdapter returns null on devices without Bluetooth. A SecurityException from
        // isEnabled, as when the runtime Bluetooth permission is not held, is also reported as
        // off.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        try {
            return adapter != null && adapter.isEnabled();
        } catch (SecurityException e) {
            return false;
        }
    }

    public static boolean blePermissionEnabled(Context context) {
        // From Android 12 a scan needs BLUETOOTH_SCAN. Earlier versions need fine location for BLE
        // scans, so that is the permission checked instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return granted(context, Manifest.permission.BLUETOOTH_SCAN);
        }
        return granted(context, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    public static boolean isTablet(Context context) {
        // The masked size class is compared as a number, so large and xlarge screens count as
        // tablets and small and normal ones do not. This is the configured layout class, not a
        // measured physical size.
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    private static boolean granted(Context context, String permission) {
        // ContextCompat also covers releases before runtime permissions, where a permission
        // granted at install reports as granted.
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    // ---------------------------------------------------------------- data

    /**
     * The stored search type of a base type: its history variant (Constants.SEARCH_TYPE_*_HISTORY);
     * other types stay as they are.
     */
    public static int changeSearchType(int searchType) {
        switch (searchType) {
            case Constants.SEARCH_TYPE_GPS:
                return Constants.SEARCH_TYPE_GPS_HISTORY;
            case Constants.SEARCH_TYPE_AREA:
                return Constants.SEARCH_TYPE_AREA_HISTORY;
            case Constants.SEARCH_TYPE_ZIPCODE:
                return Constants.SEARCH_TYPE_ZIPCODE_HISTORY;
            case Constants.SEARCH_TYPE_SHOPNAME:
                return Constants.SEARCH_TYPE_SHOPNAME_HISTORY;
            case Constants.SEARCH_TYPE_MYAREA:
                return Constants.SEARCH_TYPE_MYAREA_HISTORY;
            case Constants.SEARCH_TYPE_ADDRESSINFO_VIEWER:
                return Constants.SEARCH_TYPE_ADDRESSINFO_VIEWER_HISTORY;
            // Any value not listed above, including a history type, is returned unchanged.
            default:
                return searchType;
        }
    }

    /** The "from ... to" mark between two dates. */
    public static String kara() {
        return "〜";
    }

    /** One flyer of a content, at its current shop (else its first shop). */
    public static Chirashi convertContentToChirashi(Content content, int index) {
        Chirashi c = new Chirashi();
        Content.ContentShop shop = content.getCurrentShop();
        // The first listed shop is used only when there is no current shop, so getShopList must be
        // non-null in that case. With no shop at all, the shop fields keep the defaults of a new
        // Chirashi.
        if (shop == null && !content.getShopList().isEmpty()) shop = content.getShopList().get(0);
        c.chirashiIndex_ = index;
        c.contentId_ = content.getContentId();
        c.title_ = content.getTitle();
        c.publishStartTime_ = content.getPublishStartTime();
        c.publishEndTime_ = content.getPublishEndTime();
        c.publishDisplayTime_ = content.getPublishDisplayTime();
        // Boolean.TRUE.equals maps both false and null to 0 and only TRUE to 1. newShop_ below is
        // converted the same way.
        c.timeShowPermit_ = Boolean.TRUE.equals(content.getTimeShowPermit()) ? 1 : 0;
        c.thumb_ = content.getThumbnailURI();
        c.contentURI_ = content.getContentURI();
        c.ticker_ = content.getTicker();
        // groupId_ is always empty for flyers built from a content.
        c.groupId_ = "";
        if (shop != null) {
            c.id_ = shop.getChirashiId();
            c.shopId_ = shop.getId();
            c.shopName_ = shop.getName();
            c.categoryId_ = shop.getCategoryId();
            c.newShop_ = Boolean.TRUE.equals(shop.getNewShopFlag()) ? 1 : 0;
            try {
                // A NullPointerException from getCoupon is recorded as 0 coupons instead of
                // failing the conversion.
                c.coupon_ = shop.getCoupon();
            } catch (NullPointerException e) {
                c.coupon_ = 0;
            }
        }
        return c;
    }

    public static ArrayList<Chirashi> convertContentToChirashiList(List<Content> contents) {
        // Null in gives null out, and an empty list gives an empty list. Each flyer's
        // chirashiIndex_ is its position in contents, starting at 0.
        if (contents == null) return null;
        ArrayList<Chirashi> list = new ArrayList<Chirashi>(contents.size());
        for (int i = 0; i < contents.size(); i++) {
            list.add(convertContentToChirashi(contents.get(i), i));
        }
        return list;
    }

    // ---------------------------------------------------------------- text

    /** The price with thousands separators and the suffix; "" for no price. */
    public static String makePrice(String price, String suffix) {
        if (TextUtils.isEmpty(price)) return "";
        String text;
        try {
            // Existing commas are stripped before parsing and then added back by the pattern,
            // using the default locale's grouping symbol. For example, "1234567" with suffix "
            // yen" gives "1,234,567 yen", "1,200" stays "1,200", and "-1200" gives "-1,200".
            text = new DecimalFormat("#,###").format(Long.parseLong(price.replace(",", "").trim()));
        } catch (NumberFormatException e) {
            // Anything Long.parseLong rejects, such as "12.5", "abc" or a number beyond the long
            // range, is shown exactly as given.
            text = price;
        }
        // A null suffix adds nothing, so only the formatted number is returned.
        return suffix == null ? text : text + suffix;
    }

    /** The text cut to max characters, ending in "…" when it was longer. */
    public static String getShortText(String text, int max) {
        if (text == null || text.length() <= max) return text;
        // The ellipsis counts toward max. For example, ("abcdefgh", 5) gives "abcd…", five
        // characters in all.
        return text.substring(0, Math.max(0, max - 1)) + "…";
    }

    /** The text cut to max characters, keeping its last tail characters after the "…". */
    public static String getShortText(String text, int max, int tail) {
        if (text == null || text.length() <= max) return text;
        // The ellipsis takes one of the max characters and the tail takes tail of them. For
        // example, ("abcdefghij", 7, 2) gives head 4 and so "abcd…ij", seven characters.
        int head = Math.max(0, max - tail - 1);
        return text.substring(0, head) + "…" + text.substring(text.length() - tail);
    }

    public static void trySleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // The interrupt flag is set again so that code higher up the stack can still see the
            // interruption.
            Thread.currentThread().interrupt();
        }
    }

    // ---------------------------------------------------------------- views

    /** Unhooks the drawables of the view tree so that the activity can be collected. */
    public static void cleanupView(View view) {
        if (view == null) return;
        Drawable bg = view.getBackground();
        // Clearing the callback drops the drawable's reference back to the view. A drawable kept
        // elsewhere then no longer holds the view, and through it the activity.
        if (bg != null) bg.setCallback(null);
        if (view instanceof ImageView) {
            Drawable d = ((ImageView) view).getDrawable();
            if (d != null) d.setCallback(null);
        }
        // Recurses depth-first through every child, including the children of adapter views.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                cleanupView(group.getChildAt(i));
            }
        }
    }

    /** As cleanupView, and also drops the thumbnails that the image views hold. */
    public static void cleanupViewWithThumb(View view) {
        if (view == null) return;
        cleanupView(view);
        // Clearing the image drawable lets the ImageView release its reference to the image.
        if (view instanceof ImageView) {
            ((ImageView) view).setImageDrawable(null);
        }
        // Children of an AdapterView are not visited here, so their images stay set. They only get
        // the callback unhooking that cleanupView already did.
        if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                cleanupViewWithThumb(group.getChildAt(i));
            }
        }
    }

    // ---------------------------------------------------------------- progress dialogs

    public static ProgressDialog createProgressDialog(Context context) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // A new dialog is not cancelable, and showProgress overrides this with its own flag. The
        // dialog is registered here but not shown.
        dialog.setCancelable(false);
        DialogLogic.addReference(dialog);
        return dialog;
    }

    public static ProgressDialog showProgressDialog(Context context) {
        return showProgress(context, null, null, null, true);
    }

    public static ProgressDialog showProgressDialog(Context context, ProgressDialog previous, String message, String title) {
        return showProgress(context, previous, message, title, true);
    }

    public static ProgressDialog showUnCancelableProgressDialog(Context context) {
        return showProgress(context, null, null, null, false);
    }

    public static ProgressDialog showUnCancelableProgressDialog(Context context, ProgressDialog previous, String message, String title) {
        return showProgress(context, previous, message, title, false);
    }

    private static ProgressDialog showProgress(Context context, ProgressDialog previous, String message,
                                               String title, boolean cancelable) {
        // The previous dialog is dismissed first, even when the new one cannot be shown. Callers
        // should therefore store the return value, which is null in that case.
        dismissProgressDialog(previous);
        if (!canShow(context)) return null;
        ProgressDialog dialog = createProgressDialog(context);
        dialog.setCancelable(cancelable);
        dialog.setTitle(title);
        // A null message falls back to the default loading text.
        dialog.setMessage(message == null ? "読み込み中" : message);
        dialog.show();
        return dialog;
    }

    public static void dismissProgressDialog(Dialog dialog) {
        if (dialog == null) return;
        try {
            // Only a showing dialog is dismissed, so calling this again, or on a dialog never
            // shown, does nothing.
            if (dialog.isShowing()) dialog.dismiss();
        } catch (IllegalArgumentException e) {
            // the window is already gone
        }
    }

    /** Closes the dialog; returns null for the caller to keep. */
    public static ProgressDialog endProgressDialog(ProgressDialog dialog) {
        // Used as field = endProgressDialog(field), this closes the dialog and clears the field in
        // one step.
        dismissProgressDialog(dialog);
        return null;
    }

    // ---------------------------------------------------------------- message dialogs

    public static void showError(Context context, String message, boolean cancelable) {
        if (context == null) return;
        // The title is the fixed error label, and the single button closes the dialog without a
        // listener.
        show(context, builder(context, "エラー", message, cancelable)
                .setPositiveButton(context.getString(R.string.button_name_close), null));
    }

    public static void showErrorNoTitle(Context context, String message, boolean cancelable) {
        showErrorNoTitle(context, message, cancelable, null);
    }

    public static void showErrorNoTitle(Context context, String message, boolean cancelable,
                                        DialogInterface.OnClickListener onClose) {
        if (context == null) return;
        // With a null title, builder skips setTitle, so the dialog has only the message and a
        // close button that runs onClose, which may be null.
        show(context, builder(context, null, message, cancelable)
                .setPositiveButton(context.getString(R.string.button_name_close), onClose));
    }

    public static void showCloseLabelDialog(Context context, String title, String message) {
        showCloseLabelDialog(context, title, message, null);
    }

    public static void showCloseLabelDialog(Context context, String title, String message,
                                            DialogInterface.OnClickListener onClose) {
        if (context == null) return;
        // Cancelable: closing it with the back key does not call onClose; only the close button
        // runs it.
        show(context, builder(context, title, message, true)
                .setPositiveButton(context.getString(R.string.button_name_close), onClose));
    }

    public static void showUncancelableCloseLabelDialog(Context context, String title, String message,
                                                        DialogInterface.OnClickListener onClose) {
        if (context == null) return;
        // Same dialog as above, but the back key does not close it, so the close button is the
        // only way out.
        show(context, builder(context, title, message, false)
                .setPositiveButton(context.getString(R.string.button_name_close), onClose));
    }

    public static void showConfirmDialog(Context context, String title, String message,
                                         String positiveLabel, String negativeLabel,
                                         DialogInterface.OnClickListener onPositive,
                                         DialogInterface.OnClickListener onNegative) {
        if (context == null) return;
        // Either listener may be null; that button then just closes the dialog.
        show(context, builder(context, title, message, true)
                .setPositiveButton(positiveLabel, onPositive)
                .setNegativeButton(negativeLabel, onNegative));
    }

    public static void showUnCancelableConfirmDialog(Context context, String title, String message,
                                                     String positiveLabel, String negativeLabel,
                                                     DialogInterface.OnClickListener onPositive,
                                                     DialogInterface.OnClickListener onNegative) {
        if (context == null) return;
        show(context, builder(context, title, message, false)
                .setPositiveButton(positiveLabel, onPositive)
                .setNegativeButton(negativeLabel, onNegative));
    }

    public static void showUnCancelableMessageDialog(Context context, String title, String message,
                                                     String buttonLabel,
                                                     DialogInterface.OnClickListener onClick,
                                                     DialogInterface.OnDismissListener onDismiss) {
        if (context == null) return;
        // onDismiss runs whenever the dialog closes, including after the single button, so it
        // comes after onClick.
        show(context, builder(context, title, message, false)
                .setPositiveButton(buttonLabel, onClick)
                .setOnDismissListener(onDismiss));
    }

    public static void showFavoriteShopsDeleteConfirmDialog(Activity activity,
                                                            DialogInterface.OnClickListener onDelete) {
        // activity must be non-null, because its strings are read before showConfirmDialog's null
        // check. The cancel button has no listener, so it only closes the dialog.
        showConfirmDialog(activity, null, "選択したお店をお気に入りから削除しますか？",
                activity.getString(R.string.dialog_positive_label),
                activity.getString(R.string.dialog_label_cancel), onDelete, null);
    }

    // ---------------------------------------------------------------- retry dialogs

    public static void showRetry(Context context, String message, boolean cancelable,
                                 DialogInterface.OnClickListener onRetry) {
        retry(context, message, cancelable, onRetry, null);
    }

    public static void showRetry(Context context, boolean cancelable, DialogInterface.OnClickListener onRetry) {
        retry(context, null, cancelable, onRetry, null);
    }

    public static void showRetry(Context context, boolean cancelable, DialogInterface.OnClickListener onRetry,
                                 DialogInterface.OnClickListener onCancel) {
        retry(context, null, cancelable, onRetry, onCancel);
    }

    /**
     * In this overload and the next one, onCancel comes before onRetry, the reverse of the
     * four-argument showRetry above.
     */
    public static void showRetry(Context context, DialogInterface.OnClickListener onCancel,
                                 DialogInterface.OnClickListener onRetry) {
        retry(context, null, true, onRetry, onCancel);
    }

    public static void showUncancelableRetry(Context context, DialogInterface.OnClickListener onCancel,
                                             DialogInterface.OnClickListener onRetry) {
        retry(context, null, false, onRetry, onCancel);
    }

    public static void showUncancelableRetrySetting(Context context, String message,
                                                    DialogInterface.OnClickListener onCancel,
                                                    DialogInterface.OnClickListener onRetry) {
        retry(context, message, false, onRetry, onCancel);
    }

    /**
     * Builds the same dialog as showRetry with a message; only the name differs.
     */
    public static void showSettingError(Context context, String message, boolean cancelable,
                                        DialogInterface.OnClickListener onRetry) {
        retry(context, message, cancelable, onRetry, null);
    }

    private static void retry(Context context, String message, boolean cancelable,
                              DialogInterface.OnClickListener onRetry,
                              DialogInterface.OnClickListener onCancel) {
        if (context == null) return;
        // Without a message, the generic data error string is shown. The positive button is retry
        // and the negative one is cancel, and each listener may be null.
        String text = message == null ? context.getString(R.string.error_data) : message;
        show(context, builder(context, null, text, cancelable)
                .setPositiveButton(context.getString(R.string.retry_button_label), onRetry)
                .setNegativeButton(context.getString(R.string.dialog_label_cancel), onCancel));
    }

    private static AlertDialog.Builder builder(Context context, String title, String message, boolean cancelable) {
        AlertDialog.Builder b = new AlertDialog.Builder(context).setMessage(message).setCancelable(cancelable);
        // An empty or null title leaves the dialog without a title.
        if (!TextUtils.isEmpty(title)) b.setTitle(title);
        return b;
    }

    private static void show(Context context, AlertDialog.Builder builder) {
        // If the context has no live activity, nothing is created and no listener will ever run,
        // and the caller gets no sign that the dialog was skipped.
        if (!canShow(context)) return;
        AlertDialog dialog = builder.create();
        dialog.show();
        // A dialog is registered only after it has been shown, so a skipped dialog is never
        // registered.
        DialogLogic.addReference(dialog);
    }

    /** A dialog needs a running activity's window. */
    private static boolean canShow(Context context) {
        // Unwraps wrappers, such as a theme wrapper around an activity, until an Activity is
        // reached. An application context ends at a base that is not a wrapper, so the result is
        // false.
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context instanceof Activity && !((Activity) context).isFinishing();
    }
}
