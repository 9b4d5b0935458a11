/*
 * Turns a menu JSON document into a flat list of MenuCellBean rows. parse walks
 * data.menuContents.menuContent, and getContent turns each element into an optional HEADER cell
 * followed by CONTENT cells. validateBasicParams checks every cell. setBehavior maps a CONTENT
 * cell's behavior object to one Behavior subclass, and the matching validate method checks it.
 * Failed checks throw JSONException, which is caught per cell, so an invalid cell is printed and
 * left out while the rest of the menu is kept.
 */
package com.welterel.shufoo.android.communication.util;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MenuJsonParser {

    // メニュー項目
    public static class MenuCellBean {
        public int type;                // メニュータイプ
        public String title;            // メニュータイトル
        public String textColor;        // 文字色
        public String bgColor;          // セルの背景色
        public String separatorColor;   // セパレータ色
        public String icon;             // アイコン画像のURL
        public Behavior behavior;       // ユーザの選択時処理

        public static final int HEADER = 1;
        public static final int CONTENT = 2;

        // ユーザの選択時処理
        public static class Behavior {
            /**
             * setBehavior stores here the constant that matches the subclass it creates.
             */
            public int behavior;

            public static final int WEB_URL             = 1;
            public static final int DELIVERY_CHIRASHI_API = 2;
            public static final int CUSTOM_SCHEME       = 3;
            public static final int IN_APP_VIEW = 4;
        }

        // タイプ:WebURL
        public static class WebURL extends Behavior {
            public int target;      // 0:WebView 1:ブラウザ
            public String url;      // 遷移先URL
            public boolean latlng;  // 座標送信
            public boolean ua;      // UA送信
            public boolean suid;    // SUID送信
            public boolean fav;     // お気に入り送信

            public static final int WEB_VIEW = 0;
            public static final int BROWSER  = 1;
        }

        public static class DeliveryAPI extends Behavior {
            public String title;
            public String category;
            public String categoryName;
        }

        // タイプ:独自スキーム
        public static class CustomScheme extends Behavior {
            public String scheme;
            public String url;
        }

        // タイプ:InAppViewer
        public static class InAppView extends Behavior {
            /**
             * The screen number is read straight from the inAppView value, and validateInAppView
             * accepts only 1 to 5.
             */
            public int type;
        }
    }

    // メニューJSONのパース
    public static ArrayList<MenuCellBean> parse(JSONObject json) throws JSONException {
        // A missing level anywhere on this path throws out of parse before any cell is built.
        JSONArray contents = json.getJSONObject("data").getJSONObject("menuContents").getJSONArray("menuContent");
        final int num = contents.length();
        ArrayList<MenuCellBean> result = new ArrayList<>(num);

        for ( int i = 0; i < num; ++i ) {
            JSONObject content = contents.getJSONObject(i);
            // Failures while reading one element are caught and printed, so one bad element does
            // not stop the others.
            try{
                result.addAll(getContent(content));
            } catch(JSONException e){
                e.printStackTrace();
            }
        }

        return result;
    }

    // メニューを1つ出力
    private static ArrayList<MenuCellBean> getContent(JSONObject json) throws JSONException {
        ArrayList<MenuCellBean> cellList = new ArrayList<>();

        // A header without a non-empty title, or with a colour that is not hex, is skipped, and
        // the content cells of the same element are still read.
        try{
            if ( json.has("header") ){
                JSONObject header = json.getJSONObject("header");

                MenuCellBean cell = new MenuCellBean();
                cell.type = MenuCellBean.HEADER;
                cell.title = header.getString("title");
                cell.textColor = header.optString("textColor", "");
                cell.bgColor = header.optString("backgroundColor", "");
                validateBasicParams(cell);

                cellList.add(cell);
            }
        } catch(JSONException e){
            e.printStackTrace();
        }

        if ( json.has("content")) {

            // getJsonArray lets content be a single object instead of an array.
            JSONArray content = getJsonArray(json, "content");

            final int num = content.length();
            for ( int i = 0; i < num; ++i ) {
                // Any exception in this try, including one from setBehavior, drops just this cell,
                // because add is reached only after every check passes.
                try{
                    JSONObject info = content.getJSONObject(i);

                    MenuCellBean cell = new MenuCellBean();
                    cell.type = MenuCellBean.CONTENT;
                    cell.title = info.getString("title");
                    cell.textColor = info.optString("textColor", "");
                    cell.bgColor = info.optString("backgroundColor", "");
                    cell.separatorColor = info.optString("separatorColor", "");
                    cell.icon = info.optString("icon", "");
                    validateBasicParams(cell);

                    JSONObject behavior = info.optJSONObject("behavior");
                    if ( behavior != null ) {
                        setBehavior(cell, behavior);
                    }

                    cellList.add(cell);

                } catch(JSONException e){
                    e.printStackTrace();
                }
            }
        }

        return cellList;
    }

    // 基本項目のパラメータチェック
    private static void validateBasicParams( MenuCellBean cell ) throws JSONException {

        // Title is the only required field, and an empty string is rejected here just like a
        // missing one.
        if (TextUtils.isEmpty(cell.title)) {
            throw new JSONException("title\u306B\u4E0D\u6B63\u306A\u30D1\u30E9\u30E1\u30FC\u30BF:title=" + cell.title);
        }

        // A colour must parse as a base-16 number, so "FF8800" passes but "#FF8800" fails because
        // '#' is not a hex digit. Empty or null optional fields are not checked, which is how
        // header cells with no separator or icon pass.
        if ( !TextUtils.isEmpty(cell.textColor)) {
            try{
                Long.valueOf(cell.textColor, 16);
            } catch(NumberFormatException e){
                throw new JSONException("textColor\u306B\u4E0D\u6B63\u306A\u30D1\u30E9\u30E1\u30FC\u30BF:textColor=" + cell.textColor);
            }
        }

        if ( !TextUtils.isEmpty(cell.bgColor)) {
            try{
                Long.valueOf(cell.bgColor, 16);
            } catch(NumberFormatException e){
                throw new JSONException("backgroundColor\u306B\u4E0D\u6B63\u306A\u30D1\u30E9\u30E1\u30FC\u30BF:backgroundColor=" + cell.bgColor);
            }
        }

        if ( !TextUtils.isEmpty(cell.separatorColor)) {
            try{
                Long.valueOf(cell.separatorColor, 16);
            } catch(NumberFormatException e){
                throw new JSONException("separatorColor\u306B\u4E0D\u6B63\u306A\u30D1\u30E9\u30E1\u30FC\u30BF:separatorColor=" + cell.separatorColor);
            }
        }

        // The icon must parse as a java.net.URL, so text with no protocol, or one URL does not
        // know, is rejected.
        if ( !TextUtils.isEmpty(cell.icon) ) {
            try{
                @SuppressWarnings("unused")
                URL url = new URL(cell.icon);
            } catch(MalformedURLException e){
                throw new JSONException("icon\u306B\u4E0D\u6B63\u306A\u30D1\u30E9\u30E1\u30FC\u30BF:icon=" + cell.icon);
            }
        }
    }

    // 指定のキーを持つJSONArrayを取得する（配列でない値は1要素の配列として返す）
    private static JSONArray getJsonArray(JSONObject json, String key) {
        try {
            // An array value is returned as it is, and any other value is wrapped in a one-element
            // array, so "content": {...} becomes [{...}]. A missing key makes get throw, and an
            // empty array is returned.
            JSONArray jsonArray = json.optJSONArray(key);
            return jsonArray != null ? jsonArray : new JSONArray().put(json.get(key));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    // タイプ別にユーザの選択時処理を設定
    private static void setBehavior( MenuCellBean cell, JSONObject behavior ) throws JSONException {

        try {

            // Only the first of these keys that is present is used, in the order weburl,
            // deliveryChirashiAPI, customscheme, inAppView. With none of them the cell has no
            // behavior.
            if (behavior.has("weburl")) {

                JSONObject webUrl = behavior.getJSONObject("weburl");

                MenuCellBean.WebURL url = new MenuCellBean.WebURL();
                url.behavior =  MenuCellBean.WebURL.WEB_URL;
                // target and url are required, so a missing one throws and drops the cell, while
                // the flags default to false. ua is read from "appname" and fav from "shopId".
                url.target = webUrl.getInt("target");
                url.url = webUrl.getString("url");
                url.latlng = webUrl.optBoolean("latlng", false);
                url.ua = webUrl.optBoolean("appname", false);
                url.suid = webUrl.optBoolean("suid", false);
                url.fav = webUrl.optBoolean("shopId", false);
                cell.behavior = url;

                validateWebURL(url);

            } else if (behavior.has("deliveryChirashiAPI")) {

                JSONObject deliveryChirashiAPI = behavior.getJSONObject("deliveryChirashiAPI");

                MenuCellBean.DeliveryAPI deliveryApi = new MenuCellBean.DeliveryAPI();
                deliveryApi.behavior = MenuCellBean.Behavior.DELIVERY_CHIRASHI_API;
                // Array values are joined with commas before UTF-8 URL encoding, so ["a","b"]
                // becomes "a%2Cb". category stays unencoded, and categoryName copies the cell's
                // title.
                deliveryApi.title = URLEncoder.encode(getConcatString(deliveryChirashiAPI, "chirashiTitle"), "UTF-8");
                deliveryApi.category = getConcatString(deliveryChirashiAPI, "category");
                deliveryApi.categoryName = cell.title;
                cell.behavior  = deliveryApi;

                validateDeliveryAPI(deliveryApi);

            } else if (behavior.has("customscheme")) {

                JSONObject behaviorObj = behavior.getJSONObject("customscheme");

                MenuCellBean.CustomScheme customScheme = new MenuCellBean.CustomScheme();
                customScheme.behavior = MenuCellBean.Behavior.CUSTOM_SCHEME;
                customScheme.scheme = behaviorObj.getString("scheme");
                customScheme.url = behaviorObj.getString("url");
                cell.behavior = customScheme;

                validateCustomScheme(customScheme);

            } else if (behavior.has("inAppView")) {

                MenuCellBean.InAppView inAppView = new MenuCellBean.InAppView();
                inAppView.behavior = MenuCellBean.Behavior.IN_APP_VIEW;
                // The number sits directly under the inAppView key, not inside a nested object.
                inAppView.type = behavior.getInt("inAppView");
                cell.behavior = inAppView;

                validateInAppView(inAppView);

            } else {

                cell.behavior = null;
            }

        } catch (UnsupportedEncodingException e) {
            // An encoding failure keeps the cell with no behavior, unlike a JSONException, which
            // drops the whole cell.
            cell.behavior = null;
        }
    }

    // タイプ:WebURLのパラメータチェック
    private static void validateWebURL(MenuCellBean.WebURL url) throws JSONException {

        // target must be WEB_VIEW (0) or BROWSER (1). url must then parse as a java.net.URL.
        if(url.target < MenuCellBean.WebURL.WEB_VIEW || MenuCellBean.WebURL.BROWSER < url.target ) {
            throw new JSONException("target\u306E\u5024\u304C\u4E0D\u6B63\u3067\u3059:target=" + url.target);
        }
        try{
            @SuppressWarnings("unused")
            URL urlCheck = new URL(url.url);
        } catch(MalformedURLException e){
            throw new JSONException("url\u306B\u4E0D\u6B63\u306A\u30D1\u30E9\u30E1\u30FC\u30BF:url=" + url.url);
        }
    }

    private static void validateDeliveryAPI(MenuCellBean.DeliveryAPI deliveryApi) throws JSONException {
        // The check passes when either field is non-empty. URL encoding leaves an empty title
        // empty, so encoding does not hide a missing title.
        if (TextUtils.isEmpty(deliveryApi.title) && TextUtils.isEmpty(deliveryApi.category)) {
            throw new JSONException("title\u3068category\u306E\u4E21\u65B9\u304Cnull\u3067\u3059");
        }
    }

    // タイプ:独自スキームのパラメータチェック
    private static void validateCustomScheme(MenuCellBean.CustomScheme customScheme) throws JSONException {

        if(!customScheme.scheme.contains("://") ) {
            throw new JSONException("scheme\u306B\u4E0D\u6B63\u306A\u30D1\u30E9\u30E1\u30FC\u30BF:scheme=" + customScheme.scheme);
        }
        try{
            @SuppressWarnings("unused")
            URL urlCheck = new URL(customScheme.url);
        } catch(MalformedURLException e){
            throw new JSONException("url\u306B\u4E0D\u6B63\u306A\u30D1\u30E9\u30E1\u30FC\u30BF:url=" + customScheme.url);
        }
    }

    // タイプ:InAppView
    private static void validateInAppView(MenuCellBean.InAppView inAppView) throws JSONException {

        // Only 1 through 5 inclusive are accepted, so 0 or 6 throws and drops the cell.
        if(inAppView.type < 1 || 5 < inAppView.type ) {
            throw new JSONException("InAppView\u306B\u4E0D\u6B63\u306A\u30D1\u30E9\u30E1\u30FC\u30BF:inAppView=" + inAppView.type);
        }
    }

    // 複数指定可能なキーの値を","で結合
    private static String getConcatString(JSONObject json, String key) {

        try {

            // A value that is not an array is returned as its string, or as "" when the key is
            // missing.
            JSONArray jsonArr = json.optJSONArray(key);
            if (jsonArr == null) {
                return json.optString(key, "");
            }

            StringBuilder sb = new StringBuilder();
            // For ["a","b","c"] the result is "a,b,c". An empty array makes getString(0) throw, so
            // "" is returned.
            sb.append(jsonArr.getString(0));
            int len = jsonArr.length();
            for (int i=1; i<len; i++) {
                sb.append(",").append(jsonArr.getString(i));
            }

            return sb.toString();

        } catch (JSONException e) {
            return "";
        }
    }
}
