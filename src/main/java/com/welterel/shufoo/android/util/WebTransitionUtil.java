/*
 * Turns in-app link tokens and URLs into screen changes. parseScheme splits a URL with a regular
 * expression into a six-entry list indexed by the public constants, and getPath takes the path
 * entry from that list. The two changeTab overloads match a token against fixed names, call the
 * matching navigation method on the activity and report whether a name matched.
 * getWebTransitionUrl reads a key-value Bundle from the web_transition_url XML resource on every
 * call, looks up a key and fills in its placeholders. addParam appends a query parameter with the
 * right separator. All members are static, and nothing is kept between calls.
 */
package com.welterel.shufoo.android.util;

import android.app.Activity;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.welterel.shufoo.android.BaseFragmentActivity;
import com.welterel.shufoo.android.R;
import com.welterel.shufoo.android.constants.Constants;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * プロトコルに対して特定の画面遷移を行う為のクラス
 */
public class WebTransitionUtil {
    /**
     * すべてのURL
     */
    public final static int ALL = 0x0;

    /**
     * スキーム
     */
    public final static int SCHEME = 0x1;

    /**
     * オーソリティ
     */
    public final static int AUTHORITY = 0x2;

    /**
     * パス
     */
    public final static int PATH = 0x3;

    /**
     * クエリ
     */
    public final static int QUERY = 0x4;

    /**
     * フラグメント
     */
    public final static int FRAGMENT = 0x5;

    /**
     * Capture-group numbers in PATTERN that parseScheme keeps, where group 0 is the whole match;
     * groups 1, 3, 6 and 8 hold the same parts with their delimiters and are skipped.
     */
    private final static int INDEX_ALL = 0x0;

    private final static int INDEX_SCHEME = 0x2;

    private final static int INDEX_AUTHORITY = 0x4;

    /**
     * Group 5 is the path including its leading character, which parseScheme strips.
     */
    private final static int INDEX_PATH = 0x5;

    private final static int INDEX_QUERY = 0x7;

    /**
     * Group 9, the fragment, is the last group and is only read after the loop in parseScheme.
     */
    private final static int INDEX_FRAGMENT = 0x9;

    /**
     * URLをパースする為の正規表現パターン
     */
    private final static String PATTERN = "^(([^:/?#]+):)?(//([^/?#]*))?([^?#]*)(\\?([^#]*))?(#(.*))?";
    /**
     * Name the root element of the web_transition_url XML must have; xmlParser throws for any
     * other root.
     */
    public static final String TAG_EXTRAS = "extras";

    private WebTransitionUtil() {
    }

    /**
     * 指定したURLを正規表現にて分析する
     *
     * @param url 解析するURL
     * @return 分析され結果
     */
    public static final ArrayList<String> parseScheme(String url) {
        // Every part of PATTERN is optional, so it splits a string into scheme, authority, path,
        // query and fragment in nine capture groups without validating it.
        Pattern pattern = Pattern.compile(PATTERN);
        Matcher matcher = pattern.matcher(url);
        if (!matcher.find()) {
            return null;
        }
        ArrayList<String> schemes = new ArrayList<>(4);
        // groupCount() is 9, so the loop reads groups 0 to 8 and keeps only 0, 2, 4, 5 and 7.
        int count = matcher.groupCount();
        String item;
        for (int i = 0; i < count; i++) {
            item = matcher.group(i);
            // Groups that took no part in the match are null and are stored as empty strings.
            item = item == null ? "" : item;
            if (i == INDEX_ALL || i == INDEX_SCHEME || i == INDEX_AUTHORITY) {
                schemes.add(item);
            } else if (i == INDEX_QUERY || i == INDEX_FRAGMENT) {
                schemes.add(item);
            } else if (i == INDEX_PATH) {
                if (item.length() != 0) {
                    item = item.substring(1);
                    schemes.add(item);
                }
            }
            if (Constants.isDebug) {
                Log.d("scheme_parser", item);
            }
        }
        int size = schemes.size();
        if (size < 6) {
            for (int i = size; i < 6; i++) {
                schemes.add("");
            }

        }
        // The loop stops before the fragment group, so the fragment is set here, at FRAGMENT.
        item = matcher.group(INDEX_FRAGMENT);
        schemes.set(FRAGMENT, item == null ? "" : item);
        return schemes;
    }

    /**
     * タブの画面遷移処理をする
     *
     * @param targetUrl Web変換URL
     * @return true:対象のURL false:URLが存在しない
     */
    public static boolean changeTab(BaseFragmentActivity activity, String targetUrl) {
        // Each token maps to one navigation call; several tokens share a target, and othersetting,
        // otheragree, othercontact and otherkokochira pass the token itself on.
        try {
            if (targetUrl.equals("mytop")) {
                activity.goMypageTop();
            } else if (targetUrl.equals("mymemagree")) {
                activity.goMypageMemberAgree();
            } else if (targetUrl.equals("mylogin")) {
                activity.goMypageLogin();
            } else if (targetUrl.equals("mymemmodify")) {
                activity.goMypageMemberModify();
            } else if (targetUrl.equals("mypwdremind")) {
                activity.goMypageReminder();
            } else if (targetUrl.equals("mypnthistory")) {
                activity.goMypagePHistory();
            } else if (targetUrl.equals("mypresentlist")) {
                activity.goMypagePresentList();
            } else if (targetUrl.equals("myprizegiftlist")) {
                activity.goMypagePrizeGiftList();
            } else if (targetUrl.equals("myrecdlist")) {
                activity.goMypageRecommend();
            } else if (targetUrl.equals("favtop")) {
                activity.goFavorite();
            } else if (targetUrl.equals("othersetting")) {
                activity.goOtherWithString(targetUrl);
            } else if (targetUrl.equals("setmyarea")) {
                activity.goSetMyArea();
            } else if (targetUrl.equals("setfavmanage")) {
                activity.goEditFav();
            } else if (targetUrl.equals("setkokochira")) {
                activity.goSetKokoChira();
            } else if (targetUrl.equals("otheragree")) {
                activity.goOtherWithString(targetUrl);
            } else if (targetUrl.equals("othercontact")) {
                activity.goOtherWithString(targetUrl);
            } else if (targetUrl.equals("otherkokochira")) {
                activity.goKokoChira(targetUrl);
            } else if (targetUrl.equals("mymemo")) {
                activity.goShoppingMemoTop();
            } else if (targetUrl.equals("help")) {
                activity.callSettingRootFragment();
            } else if (targetUrl.equals("setting")) {
                activity.callSettingFragment();
            } else if (targetUrl.equals("home")) {
                activity.goHomeTop();
            } else if (targetUrl.equals("home_event")) {
                activity.goHomeEvent();
            } else if (targetUrl.equals("home_newShop")) {
                activity.goHomeNewShop();
            } else if (targetUrl.equals("osusumelocation")) {
                activity.goSearch();
            } else if (targetUrl.equals("osusumemyarea")) {
                activity.goSearch();
            } else if (targetUrl.equals("mypageWithTSite")) {
                activity.goMypageWithTSite();
            } else if (targetUrl.equals("recipetop")) {
                activity.goRecipe();
            } else {
                return false;
            }

        } catch (Exception e) {
            // Any exception, including one from a null targetUrl or from the navigation call, is
            // printed and reported as false instead of being thrown.
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * タブの画面遷移処理をする
     *
     * @param targetUrl Web変換URL
     * @param parameter 遷移パラメータ
     * @return true:対象のURL false:URLが存在しない
     */
    public static boolean changeTab(BaseFragmentActivity activity, String targetUrl, String parameter) {
        try {
            // Only these four tokens take a parameter; mypresentdetail returns at once, the others
            // fall through to the true at the end.
            if (targetUrl.equals("mypresentdetail")) {
                activity.goMypagePresentDetail(parameter);
                return true;
            } else if (targetUrl.equals("osusumemyarea")) {
                activity.goSearch();
            } else if (targetUrl.equals("favtop")) {
                // The favourites target gets a query string built from the token and the
                // parameter: "new" gives page=favtop&sort=new, and a null parameter becomes the
                // text null.
                parameter = "page=" + targetUrl + "&sort=" + parameter;
                activity.goFavoriteWithString(parameter);
            } else if (targetUrl.equals("information")) {
                activity.goNotificationPageWithString(parameter);
            } else {
                return false;
            }

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * パラメータをURLに付随する
     *
     * @param param     パラメータ
     * @param targetUrl 付与されるURL
     * @return 付与結果
     */
    public static String addParam(String param, String targetUrl) {
        // A null or empty URL or parameter leaves targetUrl unchanged, so a null URL comes back as
        // null.
        if (TextUtils.isEmpty(targetUrl) || TextUtils.isEmpty(param)) {
            return targetUrl;
        }
        // The separator depends on whether any ? is present: "a" with "c=2" gives a?c=2, while
        // "a?b=1" gives a?b=1&c=2.
        String q = targetUrl.contains("?") ? "&" : "?";
        return targetUrl + q + param;
    }

    /**
     * Parses the XML resource anew on each call, takes the string stored under the key url, fills
     * {version} with v3 and {pnt} with pnt and removes {developer}; an unreadable resource or a
     * wrong root element surfaces as NotFoundException.
     */
    public static String getWebTransitionUrl(Activity activity, String url) throws Resources.NotFoundException {
        Bundle bundle = xmlParser(activity);
        return bundle.getString(url).replace("{version}", "v3").replace("{pnt}", "pnt").replace("{developer}", "");
    }

    /**
     * Returns the PATH entry of parseScheme, which already has its leading character removed, or
     * null when parseScheme returns null.
     */
    public static String getPath(String url) {
        ArrayList<String> schemes = parseScheme(url);
        if (schemes != null) {
            return schemes.get(PATH);
        }
        return null;
    }

    /**
     * Reads R.xml.web_transition_url, whose first element must be extras, into a Bundle; returns
     * null only when the activity has no Resources.
     */
    private static Bundle xmlParser(Activity activity) throws Resources.NotFoundException {
        Bundle bundle;
        Resources res = activity.getResources();
        if (res == null) {
            return null;
        }
        XmlResourceParser parser = res.getXml(R.xml.web_transition_url);
        try {
            int eventType = XmlPullParser.START_DOCUMENT;

            // 開始タグかドキュメント終端まで読み進める
            while (true) {
                eventType = parser.next();
                if (eventType == XmlPullParser.START_TAG
                        || eventType == XmlPullParser.END_DOCUMENT) {
                    break;
                }
            }

            // Parse the start tag.
            if (eventType == XmlPullParser.START_TAG) {
                String name = parser.getName();
                if (name.equals(TAG_EXTRAS)) {
                    bundle = new Bundle();
                    // parseBundleExtras reads the extra child elements of extras into the bundle
                    // as key-value pairs.
                    res.parseBundleExtras(parser, bundle);
                } else {
                    throw new XmlPullParserException("Unknown start tag. Should be 'extras'");
                }
            } else {
                throw new XmlPullParserException("No start tag found");
            }
        } catch (Exception e) {
            // Every failure, including the two XmlPullParserExceptions above, is rethrown as
            // NotFoundException with the original exception as its cause.
            Resources.NotFoundException rnf = new Resources.NotFoundException();
            rnf.initCause(e);
            throw rnf;
        } finally {
            // The parser is closed on success and on failure alike.
            parser.close();
        }
        return bundle;
    }
}
