/*
 * Turns user actions, screen displays and stored settings into Firebase Analytics events and user
 * properties. Public entry points pick a TapEvent or ScreenViewEvent constant or an event name and
 * build a Bundle of parameters. They pass it through sendActionClickLog, sendScreenLog,
 * sendEditFavoriteLog or sendAddBookmarkLog into sendLogEvent, which adds the event's own keys and
 * hands the bundle to FirebaseAnalytics.logEvent. sendUserPropertyOnLaunch reads login, push,
 * permission and favourite settings and maps them to display strings through static lookup tables
 * that the static initializers fill once. The nested AnalyticsWebInterface lets page JavaScript
 * log events and user properties by turning a JSON string into a Bundle.
 */
package com.welterel.shufoo.android.util;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.welterel.shufoo.android.Common;
import com.welterel.shufoo.android.api.APIContents;
import com.welterel.shufoo.android.api.APIFavoriteShopList;
import com.welterel.shufoo.android.api.mapper.MetaDetailMapper;
import com.welterel.shufoo.android.constants.Constants;
import com.welterel.shufoo.android.dao.PushDeliveryTimeDao;
import com.welterel.shufoo.android.entities.Chirashi;
import com.welterel.shufoo.android.entities.Favorite;
import com.welterel.shufoo.android.fragments.FavShopDeliverySettingFragment;
import com.welterel.shufoo.android.fragments.FavoriteContentFragment;
import com.welterel.shufoo.android.fragments.ShopInfoWebFragment;
import com.welterel.shufoo.android.logic.FavoriteShopPushLogic;
import com.welterel.shufoo.android.logic.MyPageInfoPushLogic;
import com.welterel.shufoo.android.logic.MyPageLogic;
import com.welterel.shufoo.android.viewparts.viewdata.ContentTabData;
import com.welterel.shufoo.android.viewparts.viewdata.FavoriteShopTabData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static members and no instance state besides the three delivery lookup maps, which
 * are written only during class initialization and read afterwards, so any thread may call the
 * senders.
 */
public class AnalyticsLogger {
    /**
     * Stored hour value meaning that the push is switched off; both the today and tomorrow maps
     * turn it into the label "オフ".
     */
    private static final int PUSH_SETTING_OFF = -1;
    /**
     * Fallback passed to PushDeliveryTimeDao when reading the stored hour, so a missing setting is
     * read as this value and reported as "おまかせ" instead of being dropped.
     */
    private static final int PUSH_SETTING_DEFAULT = -2;

    /**
     * Each constant pairs the item_id and item_name values sent with a tap; sendActionClickLog,
     * sendEditFavoriteLog and sendAddBookmarkLog copy both fields into the event bundle, so
     * changing a string here changes what the analytics reports group by.
     */
    public enum TapEvent {
        ON_CHIRASHIVIEWER("chirashiViewer_fav_on", "お気に入り登録"),
        OFF_CHIRASHIVIEWER("chirashiViewer_fav_off", "お気に入り解除"),
        ON_COUPON("coupon_fav_on", "お気に入り登録"),
        ON_CROSSRECOMMEND("crossRecommend_fav_on", "お気に入り登録"),
        TODAYCHIRASHI_NEW("tap_todayChirashi_new", "今日の新着チラシ"),
        HEADER_RECIPE("header_recipe_tap", "レシピを探す"),
        HOME_FOOTER("tap_home_footer", "ホーム"),
        FAVORITE_FOOTER("tap_favorite_footer", "お気に入り"),
        CHIRASHI_FOOTER("tap_chirashi_footer", "チラシ"),
        SHOP_FOOTER("tap_shop_footer", "お店"),
        MYPAGE_FOOTER("tap_mypage_footer", "マイページ"),
        USE_COUPON("useCoupon_tap", "クーポンを使用する"),
        CONFIRM_COUPON("confirmCoupon_tap", "クーポン使用確認"),
        CLICK_CROSS("cross_click_tap", "クロスレコメンドclick"),
        NAMESEARCH_FINDSTORE("findStore_nameSearch_tap", "店舗名検索の店舗詳細"),
        ADDRESSSEARCH_FINDSTORE("findStore_addressSearch_tap", "住所検索の店舗詳細"),
        SHOPDETAIL_MEMO("memo_shopdetail_tap", "クリップの店舗詳細"),
        CONFIRMCHIRASHI_MEMO("memo_confirmChirashi_tap", "クリップのチラシ"),
        ALLSHOPS_FAVORITE("favorite_allshops_tap", "すべての店舗"),
        SHOPDETAIL_FAVORITE("favorite_shopdetail_tap", "お気に入りの店舗詳細"),
        SHOPDETAIL_COUPON("coupon_shopdetail_tap", "クーポンの店舗詳細"),
        SAMESHOPCHIRASHI_CHIRASHIVIEWER("chirashiviewer_sameShopChirashi_tap", "同じ店舗のチラシ"),
        SHOPDETAIL_CHIRASHIVIEWER("chirashiviewer_shopdetail_tap", "チラシビューアの店舗詳細"),
        SHOPDETAIL_PICKUP("pickup_shopdetail_tap", "ピックアップの店舗詳細"),
        CHIRASHI_SHARE("chirashi_share_tap", "チラシビューアのシェアボタンを押下"),
        FINDSTORE_CATEGORYALL_TAP("findStore_categoryAll_tap", "店舗検索のカテゴリ選択＞全て"),
        FINDSTORE_CATEGORYSM_TAP("findStore_categorySM_tap", "店舗検索のカテゴリ選択＞スーパー"),
        FINDSTORE_CATEGORYDS_TAP("findStore_categoryDS_tap", "店舗検索のカテゴリ選択＞ドラッグストア"),
        FINDSTORE_CATEGORYHC_TAP("findStore_categoryHC_tap", "店舗検索のカテゴリ選択＞ホームセンター"),
        FINDSTORE_CATEGORYEL_TAP("findStore_categoryEL_tap", "店舗検索のカテゴリ選択＞家電"),
        FINDSTORE_CATEGORYFS_TAP("findStore_categoryFS_tap", "店舗検索のカテゴリ選択＞ファッション"),
        FINDSTORE_CATEGORYETC_TAP("findStore_categoryETC_tap", "店舗検索のカテゴリ選択＞その他"),
        FINDSTORE_CATEGORYSELECT("findStore_categorySelect", "店舗検索のカテゴリ絞り込み"),
        FINDSTORE_CONTENTSELECT_TAP("findStore_contentSelect_tap", "店舗検索のコンテンツ絞り込みボタン"),
        FINDSTORE_CONTENTSELECT("findStore_contentSelect", "店舗検索のコンテンツ絞り込み"),
        FINDSTORE_RE_SEARCH_TAP("findStore_re-search_tap", "店舗検索＞再検索"),
        FINDSTORE_NAMESEARCH_TAP("findStore_shopDetail_tap", "店舗検索の店舗詳細"),
        FINDSTORE_FAV_ON("findStore_fav_on", "お気に入り登録"),
        FINDSTORE_FAV_OFF("findStore_fav_off", "お気に入り解除"),
        FINDSTORE_HISTORY_TAP("findStore_history_tap", "店舗検索＞検索履歴"),
        FINDSTORE_NAMESEARCH_SUGGESTSHOP_TAP("findStore_nameSearch_suggestShop_tap", "店舗検索＞サジェスト店舗"),
        FINDSTORE_NAMESEARCH_RESULTSHOP_TAP("findStore_nameSearch_resultShop_tap", "店舗検索＞検索結果店舗"),
        FINDSTORE_NAMESEARCH_KEYWORD_TAP("findStore_nameSearch_keyword_tap", "店舗検索＞店舗名検索結果"),
        FINDSTORE_NAMESEARCHMORE_TAP("findStore_nameSearchMore_tap", "店舗検索＞もっと見る"),
        FINDSTORE_ADDRESSSEARCH_SUGGESTADDRESS_TAP("findStore_addressSearch_suggestAddress_tap", "店舗検索＞サジェスト住所・駅名"),
        FINDSTORE_ADDRESSSEARCH_RESULTADDRESS_TAP("findStore_addressSearch_resultAddress_tap", "店舗検索＞検索結果住所・駅名"),
        FINDSTORE_ADDRESSSEARCH_KEYWORD_TAP("findStore_addressSearch_keyword_tap", "店舗検索＞もっとみる"),
        FINDSTORE_CURRENTLOCATION_TAP("findStore_currentLocation_tap", "店舗検索＞現在地"),
        FINDSTORE_SHOPLIST_TAP("findStore_shopList_tap", "店舗検索＞店舗リスト表示"),
        ADDFAVSHOP_CATEGORY_RECO_TAP("addFavShop_category Reco_tap", "お気に入り店舗登録のカテゴリ選択＞おすすめ"),
        ADDFAVSHOP_CATEGORYALL_TAP("addFavShop_categoryAll_tap", "お気に入り店舗登録のカテゴリ選択＞全て"),
        ADDFAVSHOP_CATEGORYSM_TAP("addFavShop_categorySM_tap", "お気に入り店舗登録のカテゴリ選択＞スーパー"),
        ADDFAVSHOP_CATEGORYDS_TAP("addFavShop_categoryDS_tap", "お気に入り店舗登録のカテゴリ選択＞ドラッグストア"),
        ADDFAVSHOP_CATEGORYHC_TAP("addFavShop_categoryHC_tap", "お気に入り店舗登録のカテゴリ選択＞ホームセンター"),
        ADDFAVSHOP_CATEGORYEL_TAP("addFavShop_categoryEL_tap", "お気に入り店舗登録のカテゴリ選択＞家電"),
        ADDFAVSHOP_CATEGORYFS_TAP("addFavShop_categoryFS_tap", "お気に入り店舗登録のカテゴリ選択＞ファッション"),
        ADDFAVSHOP_CATEGORYETC_TAP("addFavShop_categoryETC_tap", "お気に入り店舗登録のカテゴリ選択＞その他"),
        ADDFAVSHOP_CATEGORYSELECT("addFavShop_categorySelect", "お気に入り店舗登録のカテゴリ絞り込み"),
        ADDFAVSHOP_NEXT_TAP("addFavShop_next_tap", "お気に入り店舗登録の次へ"),
        ADDFAVSHOPLIMITED_NEXT_TAP("addFavShopLimited_next_tap", "お気に入り店舗登録_企業限定の次へ"),
        HEADER_MENU_TAP("header_menu_tap", "ヘッダーメニュー"),
        HEADER_POINT_TAP("header_point_tap", "ヘッダー応募"),
        HEADER_INFORMATION_TAP("header_information_tap", "ヘッダー新着情報"),
        CHANGE_HOME_TAB_SWIPE("home_change_tab_swipe", "ホームタブスワイプ切り替え"),
        CHANGE_HOME_TAB_TAP("home_change_tab_tap", "ホームタブタップ切り替え"),
        HOME_RECOMMENDTAB_MEMO_TAP("home_recommendtab_memo_tap", "ホームおすすめ>メモ"),
        HOME_CHIRASHITAB_MEMO_TAP("home_chirashitab_memo_tap", "ホームチラシ>メモ"),
        HOME_TIMELINETAB_MEMO_TAP("home_timelinetab_memo_tap", "ホームタイムライン>メモ"),
        HOME_COUPONTAB_MEMO_TAP("home_coupontab_memo_tap", "ホームクーポン>メモ"),
        HOME_PICKUPTAB_MEMO_TAP("home_pickuptab_memo_tap", "ホームピックアップ>メモ"),
        HOME_EVENTTAB_MEMO_TAP("home_eventtab_memo_tap", "ホームイベント>メモ"),
        GOOD_REVIEW_TAP("good_review_tap", "使いやすい！ボタンを押下"),
        BAD_REVIEW_TAP("bad_review_tap", "イマイチボタンを押下"),
        BAD_POPUP_TAP("bad_popup_tap", "ご意見・ご要望お寄せくださいボタンを押下"),
        MEMO_FREEWORD_ZERO_ADD_FREEWORD_TAP("memo_freeword_zero_add_freeword_tap", "フリーワードメモ0件＞フリーワード登録"),
        MEMO_FREEWORD_LINK_TO_SHOP_TAP("memo_freeword_link_to_shop_tap", "フリーワードメモ＞お店に紐付ける"),
        MEMO_FREEWORD_ALL_FINDCHIRASHI_TAP("memo_freeword_all_findChirashi_tap", "フリーワードメモすべて＞チラシを探す"),
        MEMO_FREEWORD_ALL_ADD_FREEWORD_TAP("memo_freeword_all_add_freeword_tap", "フリーワードメモすべて＞フリーワード登録"),
        MEMO_FREEWORD_LINK_TO_SHOP_CREATE_TAP("memo_freeword_link_to_shop_create_tap", "フリーワードメモ店舗紐付けのフリーワード選択＞作成"),
        /**
         * Shares its item_id string with MEMO_FREEWORD_LINK_TO_SHOP_CREATE_TAP, so in the logged
         * events only item_name separates the create tap from the complete tap.
         */
        MEMO_FREEWORD_LINK_TO_SHOP_CREATE_COMPLETE_TAP("memo_freeword_link_to_shop_create_tap", "フリーワードメモ店舗紐付けの編集＞完了"),
        MEMO_FREEWORD_SHOPLIST_ADD_FREEWORD_TAP("memo_freeword_shoplist_add_freeword_tap", "フリーワードメモ＞店舗リスト＞フリーワード登録"),
        MEMO_BOOKMARK_CHIRASHI_TAP("memo_bookmark_chirashi_tap", "ブックマークメモ＞チラシ"),
        MEMO_BOOKMARK_COUPON_TAP("memo_bookmark_coupon_tap", "ブックマークメモ＞クーポン"),
        MEMO_BOOKMARK_PICKUP_TAP("memo_bookmark_pickup_tap", "ブックマークメモ＞ピックアップ"),
        MEMO_BOOKMARK_RECIPE_TAP("memo_bookmark_recipe_tap", "ブックマークメモ＞レシピ"),
        MEMO_CHIRASHICLIP_CHIRASHI_TAP("memo_chirashiclip_chirashi_tap", "メモのチラシキリトリ＞チラシ"),
        MEMO_CHIRASHICLIPDETAIL_CHIRASHI_TAP("memo_chirashiclipDetail_chirashi_tap", "メモのチラシキリトリ＞チラシ"),
        FAVORITE_MEMO_TAP("favorite_memo_tap", "お気に入りTOP>メモ"),
        CHIRASHIVIEWER_ADD_MEMO_TAP("chirashiviewer_add_memo_tap", "チラシビューア>メモ"),
        CHIRASHIVIEWER_ADD_BOOKMARK("chirashiviewer_add_bookmark", "チラシビューア＞ブックマーク追加"),
        CHIRASHIVIEWER_ADD_CHIRASHICLIP("chirashiviewer_add_chirashiclip", "チラシビューア＞チラシキリトリ追加"),
        CHIRASHIVIEWER_LINK_TAP("chirashiviewer_link_tap", "チラシビューア＞リンクタップ"),
        PLEMIUM_PANEL_TAP("premium_panel_tap", "プレミアムパネル＞リンクタップ");

        /**
         * The enum keeps both strings unchanged; the outer class reads the private fields
         * directly, which Java allows because the enum is nested in it.
         */
        TapEvent(String itemId, String itemName) {
            this.itemId = itemId;
            this.itemName = itemName;
        }

        /**
         * Sent as item_id; itemName below is sent as item_name.
         */
        private String itemId;
        private String itemName;
    }

    /**
     * Each constant carries only the text sent as screen_name in a screen_view event; the enum
     * name itself is never sent, so two constants with the same text log identical events.
     */
    public enum ScreenViewEvent {
        ABOUT_AD_CUSTOM("広告カスタマイズについて"),
        TERMS("利用規約"),
        SPLASH("スプラッシュ"),
        MYAREA_SETTING("Myエリア設定"),
        USE_LOCATION("位置情報許諾請求"),
        HEADER_SHOP_SHOP_SEARCH("お店を探す＞店舗名"),
        HEADER_SHOP_ADDRESS_SEARCH("お店を探す＞郵便番号・住所・駅名"),
        HEADER_CATEGORY("カテゴリー"),
        HEADER_MEMO_CLIP("メモ＞クリップ"),
        HEADER_MEMO_FREE_WORD("メモ＞フリーワード"),
        POINT_PASSBOOK("ポイント通帳"),
        TEL_AUTH("電話番号認証"),
        POINT_DETAIL("ポイント詳細"),
        KOKOCHIRA_LIST("ココチラ一覧"),
        SETTING("設定"),
        /**
         * Carries the same text as MYAREA_SETTING; sendSettingMyAreaScreenLog uses MYAREA_SETTING,
         * and either constant would produce the same screen_name.
         */
        MY_AREA_SETTING("Myエリア設定"),
        FAVORITE_MANAGE("お気に入り店舗の管理"),
        NOTIFICATION("通知"),
        KOKOCHIRA("ココチラ"),
        CHIRASHI_VIEWER("チラシビューア"),
        CHIRASHI_VIEWER_ONE_POINT("ケロのお役立ちワンポイント"),
        CHIRASHI_CLIP("チラシのキリトリ"),
        COUPON("クーポン"),
        COUPON_USE_CONFIRM("クーポン使用確認"),
        COUPON_END_EXPIRED("クーポン使用期限終了"),
        /**
         * Carries the same text as FA_SCREEN_NAME_COUPON_CONFIRM, which is the constant
         * sendCouponConfirmScreenLog sends.
         */
        COUPON_CONFIRM_STAFF("店舗スタッフ確認用"),
        PICKUP("ピックアップ"),
        PREMIUM_PANEL("プレミアムパネル"),
        CROSS_RECOMMEND_IMP("クロスレコメンドimp"),
        FA_SCREEN_NAME_SHOP_SEARCH_TUTORIAL_1("店舗検索＞チュートリアル①"),
        FA_SCREEN_NAME_SHOP_SEARCH_TUTORIAL_2("店舗検索＞チュートリアル②"),
        FA_SCREEN_NAME_SHOP_SEARCH_MAP("店舗検索"),
        FA_SCREEN_NAME_SHOP_SEARCH_FREE_WORD_HISTORY("店舗検索＞履歴"),
        FA_SCREEN_NAME_SHOP_SEARCH_FREE_WORD_SHOP("店舗検索＞店舗名検索"),
        FA_SCREEN_NAME_SHOP_SEARCH_FREE_WORD_ADDRESS("店舗検索＞住所検索"),
        FA_SCREEN_NAME_FAVORITE_SHOP_REGISTER("お気に入り店舗登録"),
        FA_SCREEN_NAME_FAVORITE_SHOP_REGISTER_LIMITED("お気に入り店舗登録_企業限定"),
        FA_SCREEN_NAME_NOTIFICATION_PERMISSION_REQUEST("通知許諾請求"),
        FA_SCREEN_NAME_BT_PERMISSION_REQUEST("Bluetooth許諾請求"),
        FA_SCREEN_NAME_HOME_TUTORIAL_1("ホームチュートリアル①"),
        FA_SCREEN_NAME_HOME_TUTORIAL_2("ホームチュートリアル②"),
        FA_SCREEN_NAME_HOME_TUTORIAL_3("ホームチュートリアル③"),
        FA_SCREEN_NAME_MENU("メニュー"),
        FA_SCREEN_NAME_TODAY_NOTIFICATION("今日の新着チラシ通知設定"),
        FA_SCREEN_NAME_TOMORROW_NOTIFICATION("明日の新着チラシ通知設定"),
        FA_SCREEN_NAME_FAV_NOTIFICATION("お気に入り店舗の新着通知設定"),
        FA_SCREEN_NAME_SERVICE_INFO("サービスについて"),
        FA_SCREEN_NAME_COLUMN_HTTP_ERROR("お役立ちコラム＞ネットワークエラー"),
        FA_SCREEN_NAME_COLUMN_DETAIL_HTTP_ERROR("コラム詳細＞ネットワークエラー"),
        FA_SCREEN_NAME_REVIEW_DIALOG("レビュー請求ダイアログ"),
        FA_SCREEN_NAME_FREEWORD_MEMO_EMPTY("フリーワードメモ0件"),
        FA_SCREEN_NAME_FREEWORD_MEMO_HISTORY("フリーワードメモ＞登録履歴"),
        FA_SCREEN_NAME_FREEWORD_MEMO_REGISTER("フリーワードメモ＞フリーワード登録"),
        FA_SCREEN_NAME_FREEWORD_MEMO_ALL("フリーワードメモすべて"),
        FA_SCREEN_NAME_FREEWORD_MEMO_SHOP_EMPTY("フリーワードメモ店舗紐付け0件"),
        FA_SCREEN_NAME_FREEWORD_MEMO_SHOP_SELECT("フリーワードメモ店舗紐付けの店舗選択"),
        FA_SCREEN_NAME_FREEWORD_MEMO_FREEWORD_SELECT("フリーワードメモ店舗紐付けのフリーワード選択"),
        FA_SCREEN_NAME_FREEWORD_MEMO_SHOP_SELECT_EDIT("フリーワードメモ店舗紐付けの編集"),
        FA_SCREEN_NAME_FREEWORD_MEMO_SHOP_SELECT_ERROR("フリーワードメモ店舗紐付けのエラー"),
        FA_SCREEN_NAME_FREEWORD_MEMO_SHOP_LIST("フリーワードメモの店舗リスト"),
        FA_SCREEN_NAME_BOOKMARK_CHIRASHI("ブックマークメモ＞チラシ"),
        FA_SCREEN_NAME_BOOKMARK_COUPON("ブックマークメモ＞クーポン"),
        FA_SCREEN_NAME_BOOKMARK_PICKUP("ブックマークメモ＞ピックアップ"),
        FA_SCREEN_NAME_BOOKMARK_RECIPE("ブックマークメモ＞レシピ"),
        FA_SCREEN_NAME_BOOKMARK_ALL_EMPTY("ブックマークメモ＞全コンテンツ0件"),
        FA_SCREEN_NAME_BOOKMARK_EMPTY_CONTENT("ブックマークメモ＞0件コンテンツ"),
        FA_SCREEN_NAME_CLIP("メモのチラシキリトリ"),
        FA_SCREEN_NAME_CLIP_DETAIL("メモのチラシキリトリ詳細"),
        FA_SCREEN_NAME_CLIP_EMPTY("メモのチラシキリトリ＞0件"),
        FA_SCREEN_NAME_FAV_SORT("お気に入りの並び順"),
        FA_SCREEN_NAME_FAV_MANAGE("お気に入り店舗管理"),
        FA_SCREEN_NAME_COUPON_CONFIRM("店舗スタッフ確認用"),
        FA_SCREEN_NAME_VIEWER_MEMO_MENU("チラシビューア＞メモメニューモーダル");

        ScreenViewEvent(String screenName) {
            this.screenName = screenName;
        }

        /**
         * Read by the two enum overloads of sendScreenLog and passed on as the screen_name
         * parameter.
         */
        private String screenName;
    }

    /**
     * Maps each favourite-shop delivery-time key to a one-character label; setFavoriteShopDeliver
     * looks labels up here for every key that is switched on.
     */
    private static final Map<String, String> FAVORITE_SHOP_DELIVER_MAP = new HashMap<>();
    /**
     * Maps the stored hour for today's push to its label: the default value, the hours 6 to 12 and
     * the off value. Any other stored hour has no entry, and setTodayDeliver then sends nothing.
     */
    private static final Map<Integer, String> TODAY_DELIVER_MAP = new HashMap<>();

    static {
        // Indexes the first four entries of FAV_SHOP_DELIVERY_TIME_KEY_LIST, so that array needs
        // at least four keys or class initialization fails with an index exception.
        FAVORITE_SHOP_DELIVER_MAP.put(FavShopDeliverySettingFragment.FAV_SHOP_DELIVERY_TIME_KEY_LIST[0], "朝");
        FAVORITE_SHOP_DELIVER_MAP.put(FavShopDeliverySettingFragment.FAV_SHOP_DELIVERY_TIME_KEY_LIST[1], "昼");
        FAVORITE_SHOP_DELIVER_MAP.put(FavShopDeliverySettingFragment.FAV_SHOP_DELIVERY_TIME_KEY_LIST[2], "夕");
        FAVORITE_SHOP_DELIVER_MAP.put(FavShopDeliverySettingFragment.FAV_SHOP_DELIVERY_TIME_KEY_LIST[3], "夜");

        // The two negative keys come from the constants above, so they cannot collide with a real
        // hour such as 6.
        TODAY_DELIVER_MAP.put(PUSH_SETTING_DEFAULT, "おまかせ");
        TODAY_DELIVER_MAP.put(6, "6時台");
        TODAY_DELIVER_MAP.put(7, "7時台");
        TODAY_DELIVER_MAP.put(8, "8時台");
        TODAY_DELIVER_MAP.put(9, "9時台");
        TODAY_DELIVER_MAP.put(10, "10時台");
        TODAY_DELIVER_MAP.put(11, "11時台");
        TODAY_DELIVER_MAP.put(12, "12時台");
        TODAY_DELIVER_MAP.put(PUSH_SETTING_OFF, "オフ");
    }

    /**
     * The tomorrow push only has the hours 20, 21 and 22 plus the default and off values; a stored
     * 19, for example, is not a key and setTomorrowDeliver sends no property.
     */
    private static final Map<Integer, String> TOMORROW_DELIVER_MAP = new HashMap<>();

    static {
        TOMORROW_DELIVER_MAP.put(PUSH_SETTING_DEFAULT, "おまかせ");
        TOMORROW_DELIVER_MAP.put(20, "20時台");
        TOMORROW_DELIVER_MAP.put(21, "21時台");
        TOMORROW_DELIVER_MAP.put(22, "22時台");
        TOMORROW_DELIVER_MAP.put(PUSH_SETTING_OFF, "オフ");
    }

    /**
     * ログイン時
     */
    public static void sendLogin(Context context) {
        // Sets the login_status user property, so later events from this install carry the
        // logged-in label until sendLogout overwrites it.
        sendUserProperty(context, "login_status", "ログイン済");
    }

    /**
     * ログアウト時
     */
    public static void sendLogout(Context context) {
        // Overwrites the same login_status property that sendLogin sets.
        sendUserProperty(context, "login_status", "未ログイン");
    }

    /**
     * アプリ起動時
     */
    public static void sendUserPropertyOnLaunch(Context context) {
        // The user ID is set first, so the user properties that follow are attached to that ID.
        setSUID(context);
        String memberID = new MyPageLogic(context).getMemberID();
        // An empty or null member ID is sent as the empty string, so member_id is reset for
        // logged-out users instead of being left with an earlier value.
        sendUserProperty(context, "member_id", TextUtils.isEmpty(memberID) ? "" : memberID);
        setTodayDeliver(context);
        setTomorrowDeliver(context);
        setFavoriteShopDeliver(context);
        // Only a status of exactly 1 counts as on; 0, -1 or any other value is reported as "オフ".
        // The notice line below uses the same rule.
        sendUserPropertyAOrB(context, "timeline", FavoriteShopPushLogic.getFavoriteShopPushStatus(context) == 1, "オン", "オフ");
        sendUserPropertyAOrB(context, "notice", MyPageInfoPushLogic.getInfoPushStatus(context) == 1, "オン", "オフ");
        // Reads whether the system allows notifications for the app, which is separate from the
        // in-app switches reported above.
        sendUserPropertyAOrB(context, "push", AndroidUtil.isNotificationEnabled(context), "可", "不可");
        sendUserPropertyAOrB(context, "bluetooth", Common.bluetoothEnabled(), "オン", "オフ");
        setLocationPermissionDetail(context);
        sendUserPropertyAOrB(context, "bluetooth_permission", Common.blePermissionEnabled(context), "同意", "非同意");
        // Runs last because for a logged-in user the count arrives later, from an API callback,
        // after this method has returned.
        setFavoriteShopsNum(context);
    }

    /**
     * Joins the four values in argument order into one CSV string through StringUtils and stores
     * it as a single user property, so callers pass the values by position, not by name.
     */
    public static void setAppsFlyerPidAfSub134(Context context, String valPid, String valTwitter, String valLine, String valFb) {
        sendUserProperty(context, "pid_af_sub134",
                StringUtils.createCSVStrFromList(Arrays.asList(valPid, valTwitter, valLine, valFb), false));
    }

    /**
     * af_pidのAppsFlyerキーの測定
     */
    public static void setAppsFlyerAfPid(Context context, String valAfPid) {
        sendUserProperty(context, "af_pid", valAfPid);
    }

    /**
     * af_sub2のAppsFlyerキーの測定追加（32文字まで）
     */
    public static void setAppsFlyerAfSub2(Context context, String valAfSub2) {
        // Keeps at most 32 characters: a 40-character value is cut to its first 32, while a value
        // of exactly 32 goes through the substring branch unchanged. The argument must be non-null
        // because length() is called on it.
        if (valAfSub2.length() >= 32) {
            sendUserProperty(context, "af_sub2", valAfSub2.substring(0, 32));
        } else {
            sendUserProperty(context, "af_sub2", valAfSub2);
        }
    }

    /**
     * af_sub5のAppsFlyerキーの測定追加
     */
    public static void setAppsFlyerAfSub5(Context context, String valAfSub5) {
        sendUserProperty(context, "af_sub5", valAfSub5);
    }

    /**
     * AppsFlyerキーの測定
     */
    public static void setAppsFlyerStatus(Context context, String valAfStatus) {
        sendUserProperty(context, "af_status", valAfStatus);
    }

    /**
     * Appsflyerキーの測定追加　初回インストール時
     */
    public static void sendAppsflyerInstallLog(Context context, String mediaSource, String campaign, String status) {
        // The three values go into the af_install event bundle unchanged, so null arguments are
        // stored as null strings in the bundle.
        sendLogEvent(context, "af_install", createAppsFlyerInstallItem(mediaSource, campaign, status), null);
    }

    /**
     * Firebaseキーの測定追加　チュートリアル開始
     */
    public static void sendOnboardStartLog(Context context) {
        // Passes no bundle and no listener, so sendLogEvent sends an empty bundle under the
        // onboard_start name; sendOnboardCompleteLog below works the same way.
        sendLogEvent(context, "onboard_start", null, null);
    }

    /**
     * Firebaseキーの測定追加　チュートリアル完了
     */
    public static void sendOnboardCompleteLog(Context context) {
        sendLogEvent(context, "onboard_complete", null, null);
    }

    public static void sendFreewordMemoEmptyScreenLog(Context context) {
        sendScreenLog(context, ScreenViewEvent.FA_SCREEN_NAME_FREEWORD_MEMO_EMPTY);
    }

    public static void sendFreewordMemoHistoryScreenLog(Context context) {
        sendScreenLog(context, ScreenViewEvent.FA_SCREEN_NAME_FREEWORD_MEMO_HISTORY);
    }

    public static void sendFreewordMemoRegisterScreenLog(Context context) {
        sendScreenLog(context, ScreenViewEvent.FA_SCREEN_NAME_FREEWORD_MEMO_REGISTER);
    }

    public static void sendFreewordMemoAllScreenLog(Context context) {
        sendScreenLog(context, ScreenViewEvent.FA_SCREEN_NAME_FREEWORD_MEMO_ALL);
    }

    public static void sendFreewordMemoShopEmptyScreenLog(Context context) {
        sendScreenLog(context, ScreenViewEvent.FA_SCREEN_NAME_FREEWORD_MEMO_SHOP_EMPTY);
    }

    public static void sendFreewordMemoShopSelectScreenLog(Context context) {
        sendScreenLog(context, ScreenViewEvent.FA_SCREEN_NAME_FREEWORD_MEMO_SHOP_SELECT);
    }

    public static void sendFreewordMemoFreewordSelectScreenLog(Context context) {
        sendScreenLog(context, ScreenViewEvent.FA_SCREEN_NAME_FREEWORD_MEMO_FREEWORD_SELECT);
    }

    public static void sendFreewordMemoShopSelectEditScreenLog(Context context) {
        sendScreenLog(context, ScreenViewEvent.FA_SCREEN_NAME_FREEWORD_MEMO_SHOP_SELECT_EDIT);
    }

    public static void sendFreewordMemoShopSelectErrorScreenLog(Context context) {
        sendScreenLog(context, ScreenViewEvent.FA_SCREEN_NAME_FREEWORD_MEMO_SHOP_SELECT_ERROR);
    }

    /**
     * パラメーターあり
     */
    public static void sendFreewordMemoShopListScreenLog(Context context, String shopId, String shopName) {
        // Unlike most screen senders, this one attaches the shop to the screen_view event;
        // sendScreenLog then adds screen_name to this bundle.
        Bundle logParam = new Bundle();
        logParam.putString("shop_id", shopId);
        logParam.putString("shop_name", shopName);
        sendScreenLog(context, ScreenViewEvent.FA_SCREEN_NAME_FREEWORD_MEMO_SHOP_LIST, logParam);
    }

    public static void sendBookmarkMemoChirashiScreenLog(Context context) {
        sendScreenLog(context, ScreenViewEvent.FA_SCREEN_NAME_BOOKMARK_CHIRASHI);
    }

    public static void sendBookmarkMemoCouponScreenLog(Context context) {
        sendScreenLog(context, ScreenViewEvent.FA_SCREEN_NAME_BOOKMARK_COUPON);
    }

    public static void sendBookmarkMemoPickupScreenLog(Context context) {
        sendScreenLog(context, ScreenViewEvent.FA_SCREEN_NAME_BOOKMARK_PICKUP);
    }

    public static void sendBookmarkMemoRecipeScreenLog(Context context) {
        sendScreenLog(context, ScreenViewEvent.FA_SCREEN_NAME_BOOKMARK_RECIPE);
    }

    public static void sendBookmarkMemoAllEmptyScreenLog(Context context) {
        sendScreenLog(context, ScreenViewEvent.FA_SCREEN_NAME_BOOKMARK_ALL_EMPTY);
    }

    /**
     * パラメーターあり
     */
    public static void sendBookmarkMemoEmptyContentScreenLog(Context context, String itemName) {
        // The item name goes into the bundle before screen_name is added, so both keys reach the
        // event.
        Bundle logParam = new Bundle();
        logParam.putString("item_name", itemName);
        sendScreenLog(context, ScreenViewEvent.FA_SCREEN_NAME_BOOKMARK_EMPTY_CONTENT, logParam);
    }

    public static void sendClipMemoScreenLog(Context context) {
        sendScreenLog(context, ScreenViewEvent.FA_SCREEN_NAME_CLIP);
    }

    public static void sendClipDetailMemoScreenLog(Context context) {
        sendScreenLog(context, ScreenViewEvent.FA_SCREEN_NAME_CLIP_DETAIL);
    }

    public static void sendClipEmptyMemoScreenLog(Context context) {
        sendScreenLog(context, ScreenViewEvent.FA_SCREEN_NAME_CLIP_EMPTY);
    }

    /**
     * お気に入り専用
     */
    public static void sendFavSortScreenLog(Context context) {
        sendScreenLog(context, ScreenViewEvent.FA_SCREEN_NAME_FAV_SORT);
    }

    public static void sendFavManageScreenLog(Context context) {
        sendScreenLog(context, ScreenViewEvent.FA_SCREEN_NAME_FAV_MANAGE);
    }

    public static void sendCouponConfirmScreenLog(Context context) {
        sendScreenLog(context, ScreenViewEvent.FA_SCREEN_NAME_COUPON_CONFIRM);
    }

    public static void sendViewerMemoMenuScreenLog(Context context) {
        sendScreenLog(context, ScreenViewEvent.FA_SCREEN_NAME_VIEWER_MEMO_MENU);
    }

    /**
     * 利用規約の表示
     */
    public static void sendTermsScreenLog(Context context) {
        sendScreenLog(context, ScreenViewEvent.TERMS);
    }

    /**
     * スプラッシュの表示
     */
    public static void sendSplashScreenLog(Context context) {
        sendScreenLog(context, ScreenViewEvent.SPLASH);
    }

    /**
     * Myエリア設定画面表示
     */
    public static void sendSettingMyAreaScreenLog(Context context) {
        sendScreenLog(context, ScreenViewEvent.MYAREA_SETTING);
    }

    /**
     * 位置情報許諾画面表示
     */
    public static void sendUseLocationScreenLog(Context context) {
        sendScreenLog(context, ScreenViewEvent.USE_LOCATION);
    }

    /**
     * 店舗検索共通ヘッダータブ切り替え時
     */
    public static void sendHeaderShopSearchScreenLog(Context context, boolean fragmentShopName) {
        // Picks the screen by tab: true logs the shop-name search screen and false logs the
        // address search screen.
        if (fragmentShopName) {
            sendHeaderShopShopSearchScreenLog(context);
        } else {
            sendHeaderShopAddressSearchScreenLog(context);
        }
    }

    /**
     * お役立ちコラムネットワークエラー
     */
    public static void sendColumnHttpErrorScreenLog(Context context) {
        sendScreenLog(context, ScreenViewEvent.FA_SCREEN_NAME_COLUMN_HTTP_ERROR);
    }

    /**
     * コラム詳細ネットワークエラー
     */
    public static void sendColumnDetailHttpErrorScreenLog(Context context) {
        sendScreenLog(context, ScreenViewEvent.FA_SCREEN_NAME_COLUMN_DETAIL_HTTP_ERROR);
    }

    /**
     * メイン ヘッダタブ切り替え時(店舗検索)
     */
    public static void sendHeaderShopShopSearchScreenLog(Context context) {
        sendScreenLog(context, ScreenViewEvent.HEADER_SHOP_SHOP_SEARCH);
    }

    /**
     * メイン ヘッダタブ切り替え時(住所検索)
     */
    public static void sendHeaderShopAddressSearchScreenLog(Context context) {
        sendScreenLog(context, ScreenViewEvent.HEADER_SHOP_ADDRESS_SEARCH);
    }

    /**
     * カテゴリー
     */
    public static void sendHeaderCategoryScreenLog(Context context) {
        sendScreenLog(context, ScreenViewEvent.HEADER_CATEGORY);
    }

    /**
     * メモクリップ
     */
    public static void sendHeaderMemoClipScreenLog(Context context) {
        sendScreenLog(context, ScreenViewEvent.HEADER_MEMO_CLIP);
    }

    /**
     * メモフリーワード
     */
    public static void sendHeaderMemoFreeWordScreenLog(Context context) {
        sendScreenLog(context, ScreenViewEvent.HEADER_MEMO_FREE_WORD);
    }

    /**
     * ポイント通帳の表示
     */
    public static void sendPointPassbookScreenLog(Context context) {
        sendScreenLog(context, ScreenViewEvent.POINT_PASSBOOK);
    }

    /**
     * 電話番号認証画面の表示
     */
    public static void sendTelAuthScreenLog(Context context) {
        sendScreenLog(context, ScreenViewEvent.TEL_AUTH);
    }

    /**
     * ポイント詳細画面の表示
     */
    public static void sendPointDetailScreenLog(Context context) {
        sendScreenLog(context, ScreenViewEvent.POINT_DETAIL);
    }

    /**
     * ココチラ一覧画面の表示
     */
    public static void sendKokochiraListScreenLog(Context context) {
        sendScreenLog(context, ScreenViewEvent.KOKOCHIRA_LIST);
    }

    /**
     * お気に入りのお店の管理画面表示
     */
    public static void sendFavoriteManageScreenLog(Context context) {
        sendScreenLog(context, ScreenViewEvent.FAVORITE_MANAGE);
    }

    /**
     * 通知画面表示
     */
    public static void sendNotificationScreenLog(Context context) {
        sendScreenLog(context, ScreenViewEvent.NOTIFICATION);
    }

    /**
     * ココチラ画面の表示
     */
    public static void sendKokochiraScreenLog(Context context) {
        sendScreenLog(context, ScreenViewEvent.KOKOCHIRA);
    }

    /**
     * 設定画面の表示
     */
    public static void sendSettingScreenLog(Context context) {
        sendScreenLog(context, ScreenViewEvent.SETTING);
    }

    /**
     * チラシビューアの表示
     */
    public static void sendChirashiViewerScreenLog(Context context, APIContents contents) {
        // createChirashiItem reads contents.chirashi_, so both contents and its chirashi must be
        // non-null; the bundle gets category, shop and content IDs along with the screen name.
        sendScreenLog(context, ScreenViewEvent.CHIRASHI_VIEWER, createChirashiItem(contents));
    }

    /**
     * チラシビューアのケロの役立ちワンポイント
     */
    public static void sendChirashiViewerOnePointScreenLog(Context context) {
        sendScreenLog(context, ScreenViewEvent.CHIRASHI_VIEWER_ONE_POINT);
    }

    /**
     * チラシのキリトリ画面の表示
     */
    public static void sendChirashiClipScreenLog(Context context) {
        sendScreenLog(context, ScreenViewEvent.CHIRASHI_CLIP);
    }

    /**
     * クロスレコメンド表示
     */
    public static void sendCrossRecommendScreenLog(Context context, String categoryId, String shopName, String shopId, String crTransId) {
        // The arguments arrive as categoryId, shopName, shopId, crTransId, but the builder takes
        // categoryId, shopId, shopName, crTransId; the call reorders them, so keep that order when
        // editing either signature.
        sendScreenLog(context, ScreenViewEvent.CROSS_RECOMMEND_IMP, createCrossReccomendItem(categoryId, shopId, shopName, crTransId));
    }

    /**
     * クーポンの使用期限終了
     */
    public static void sendCouponEndExpiredScreenLog(Context context) {
        sendScreenLog(context, ScreenViewEvent.COUPON_END_EXPIRED);
    }

    /**
     * プレミアムパネル
     */
    public static void sendPremiumPanelScreenLog(Context context) {
        sendScreenLog(context, ScreenViewEvent.PREMIUM_PANEL);
    }

    /**
     * 店舗検索 チュートリアル① 表示
     */
    public static void sendShopSearchTutorial1ScreenLog(Context context) {
        sendScreenLog(context, ScreenViewEvent.FA_SCREEN_NAME_SHOP_SEARCH_TUTORIAL_1);
    }

    /**
     * 店舗検索 チュートリアル② 表示
     */
    public static void sendShopSearchTutorial2ScreenLog(Context context) {
        sendScreenLog(context, ScreenViewEvent.FA_SCREEN_NAME_SHOP_SEARCH_TUTORIAL_2);
    }

    /**
     * 店舗検索
     */
    public static void sendShopSearchMapScreenLog(Context context) {
        sendScreenLog(context, ScreenViewEvent.FA_SCREEN_NAME_SHOP_SEARCH_MAP);
    }

    /**
     * 店舗検索フリーワード履歴
     */
    public static void sendShopSearchFreeWordHistoryScreenLog(Context context) {
        sendScreenLog(context, ScreenViewEvent.FA_SCREEN_NAME_SHOP_SEARCH_FREE_WORD_HISTORY);
    }

    /**
     * 店舗検索フリーワード店舗名検索
     */
    public static void sendShopSearchFreeWordShopScreenLog(Context context) {
        sendScreenLog(context, ScreenViewEvent.FA_SCREEN_NAME_SHOP_SEARCH_FREE_WORD_SHOP);
    }

    /**
     * 店舗検索フリーワード住所・駅名
     */
    public static void sendShopSearchFreeWordAddressScreenLog(Context context) {
        sendScreenLog(context, ScreenViewEvent.FA_SCREEN_NAME_SHOP_SEARCH_FREE_WORD_ADDRESS);
    }

    /**
     * お気に入り店舗登録
     */
    public static void sendFavoriteShopRegisterScreenLog(Context context) {
        sendScreenLog(context, ScreenViewEvent.FA_SCREEN_NAME_FAVORITE_SHOP_REGISTER);
    }

    /**
     * お気に入り店舗登録_企業限定
     */
    public static void sendFavoriteShopRegisterLimitedScreenLog(Context context) {
        sendScreenLog(context, ScreenViewEvent.FA_SCREEN_NAME_FAVORITE_SHOP_REGISTER_LIMITED);
    }

    /**
     * 通知許諾請求
     */
    public static void sendNotificationPermissionRequestScreenLog(Context context) {
        sendScreenLog(context, ScreenViewEvent.FA_SCREEN_NAME_NOTIFICATION_PERMISSION_REQUEST);
    }

    /**
     * Bluetooth許諾請求
     */
    public static void sendBtPermissionRequestScreenLog(Context context) {
        sendScreenLog(context, ScreenViewEvent.FA_SCREEN_NAME_BT_PERMISSION_REQUEST);
    }

    /**
     * ホームチュートリアル① 表示
     */
    public static void sendHomeTutorial1ScreenLog(Context context) {
        sendScreenLog(context, ScreenViewEvent.FA_SCREEN_NAME_HOME_TUTORIAL_1);
    }

    /**
     * ホームチュートリアル② 表示
     */
    public static void sendHomeTutorial2ScreenLog(Context context) {
        sendScreenLog(context, ScreenViewEvent.FA_SCREEN_NAME_HOME_TUTORIAL_2);
    }

    /**
     * ホームチュートリアル③ 表示
     */
    public static void sendHomeTutorial3ScreenLog(Context context) {
        sendScreenLog(context, ScreenViewEvent.FA_SCREEN_NAME_HOME_TUTORIAL_3);
    }

    /**
     * メニュー
     */
    public static void sendMenuScreenLog(Context context) {
        sendScreenLog(context, ScreenViewEvent.FA_SCREEN_NAME_MENU);
    }

    /**
     * 今日の新着チラシ通知設定
     */
    public static void sendTodayNotificationScreenLog(Context context) {
        sendScreenLog(context, ScreenViewEvent.FA_SCREEN_NAME_TODAY_NOTIFICATION);
    }

    /**
     * 明日の新着チラシ通知設定
     */
    public static void sendTomorrowNotificationScreenLog(Context context) {
        sendScreenLog(context, ScreenViewEvent.FA_SCREEN_NAME_TOMORROW_NOTIFICATION);
    }

    /**
     * お気に入り店の新着通知設定
     */
    public static void sendFavNotificationScreenLog(Context context) {
        sendScreenLog(context, ScreenViewEvent.FA_SCREEN_NAME_FAV_NOTIFICATION);
    }

    /**
     * サービスについて
     */
    public static void sendServiceInfoScreenLog(Context context) {
        sendScreenLog(context, ScreenViewEvent.FA_SCREEN_NAME_SERVICE_INFO);
    }

    /**
     * レビュー依頼ダイアログ表示
     */
    public static void sendReviewDialogScreenLog(Context context) {
        sendScreenLog(context, ScreenViewEvent.FA_SCREEN_NAME_REVIEW_DIALOG);
    }

    /**
     * 店舗検索カテゴリ選択押下
     */
    public static void sendTapShopSearchCategory(Context context, String categoryId) {
        // Matches the ID against the first column of rows 0, 1, 3, 4, 5 and 7 of
        // Constants.ALL_CATEGORY, and then against "-1" for the other category. An ID that matches
        // none of these sends no event, and categoryId must be non-null because equals is called
        // on it.
        if (categoryId.equals(Constants.ALL_CATEGORY[0][0])) {
            sendTapShopSearchCategoryAll(context);
        } else if (categoryId.equals(Constants.ALL_CATEGORY[1][0])) {
            sendTapShopSearchCategorySM(context);
        } else if (categoryId.equals(Constants.ALL_CATEGORY[3][0])) {
            sendTapShopSearchCategoryDS(context);
        } else if (categoryId.equals(Constants.ALL_CATEGORY[4][0])) {
            sendTapShopSearchCategoryHC(context);
        } else if (categoryId.equals(Constants.ALL_CATEGORY[5][0])) {
            sendTapShopSearchCategoryEL(context);
        } else if (categoryId.equals(Constants.ALL_CATEGORY[7][0])) {
            sendTapShopSearchCategoryFS(context);
        } else if (categoryId.equals("-1")) {
            sendTapShopSearchCategoryEtc(context);
        }
    }

    /**
     * 店舗検索のカテゴリ選択＞全て
     */
    private static void sendTapShopSearchCategoryAll(Context context) {
        // Each helper in this group sends action_click with no extra parameters, so only item_id
        // and item_name describe the tap.
        sendActionClickLog(context, TapEvent.FINDSTORE_CATEGORYALL_TAP, null);
    }

    /**
     * 店舗検索のカテゴリ選択＞スーパー
     */
    private static void sendTapShopSearchCategorySM(Context context) {
        sendActionClickLog(context, TapEvent.FINDSTORE_CATEGORYSM_TAP, null);
    }

    /**
     * 店舗検索のカテゴリ選択＞ドラッグストア
     */
    private static void sendTapShopSearchCategoryDS(Context context) {
        sendActionClickLog(context, TapEvent.FINDSTORE_CATEGORYDS_TAP, null);
    }

    /**
     * 店舗検索のカテゴリ選択＞ホームセンター
     */
    private static void sendTapShopSearchCategoryHC(Context context) {
        sendActionClickLog(context, TapEvent.FINDSTORE_CATEGORYHC_TAP, null);
    }

    /**
     * 店舗検索のカテゴリ選択＞家電
     */
    private static void sendTapShopSearchCategoryEL(Context context) {
        sendActionClickLog(context, TapEvent.FINDSTORE_CATEGORYEL_TAP, null);
    }

    /**
     * 店舗検索のカテゴリ選択＞ファッション
     */
    private static void sendTapShopSearchCategoryFS(Context context) {
        sendActionClickLog(context, TapEvent.FINDSTORE_CATEGORYFS_TAP, null);
    }

    /**
     * 店舗検索のカテゴリ選択＞その他
     */
    private static void sendTapShopSearchCategoryEtc(Context context) {
        sendActionClickLog(context, TapEvent.FINDSTORE_CATEGORYETC_TAP, null);
    }

    /**
     * 店舗検索カテゴリ絞り込み
     */
    public static void sendShopSearchCategorySelect(Context context, List<String> categoryIdList, List<String> categoryNameList) {
        // Joins the lists with commas before shortening; for example IDs ["1","3"] become "1,3".
        // String.join throws on a null list, so callers pass empty lists, which give "".
        String categoryId = String.join(",", categoryIdList);
        String categoryName = String.join(",", categoryNameList);

        Bundle param = new Bundle();
        // Both joined strings go through shortenStr, so a long selection is cut to 95 characters
        // plus "...".
        param.putString("category_id", shortenStr(categoryId));
        param.putString("category_name", shortenStr(categoryName));
        sendActionClickLog(context, TapEvent.FINDSTORE_CATEGORYSELECT, param);
    }

    /**
     * 店舗検索コンテンツ絞り込みボタン押下
     */
    public static void sendTapShopSearchContentSelect(Context context) {
        sendActionClickLog(context, TapEvent.FINDSTORE_CONTENTSELECT_TAP, null);
    }

    /**
     * 店舗検索コンテンツ絞り込み
     */
    public static void sendShopSearchContentSelect(Context context, List<String> contentNameList) {
        // Joined without shortenStr, unlike the category selection above, and stored under the
        // category_name key, not a content key.
        String contentName = String.join(",", contentNameList);

        Bundle param = new Bundle();
        param.putString("category_name", contentName);
        sendActionClickLog(context, TapEvent.FINDSTORE_CONTENTSELECT, param);
    }

    /**
     * 再検索押下
     */
    public static void sendTapShopSearchReSearch(Context context) {
        sendActionClickLog(context, TapEvent.FINDSTORE_RE_SEARCH_TAP, null);
    }

    /**
     * 店舗名検索からの店舗押下
     */
    public static void sendTapShopSearchNameSearch(Context context, String categoryId, String shopId, String shopName) {
        // These three values are stored as given, with no null replacement; only the URL below
        // goes through valueOrEmpty and shortening.
        Bundle param = new Bundle();
        param.putString("category_id", categoryId);
        param.putString("shop_id", shopId);
        param.putString("shop_name", shopName);
        // Builds the shop detail URL from the shop ID with no content ID and adds it under url,
        // cut to 95 characters plus "..." when longer.
        addUrlParam(param, ShopInfoWebFragment.createUrl(shopId, null));
        sendActionClickLog(context, TapEvent.FINDSTORE_NAMESEARCH_TAP, param);
    }

    /**
     * お気に入り登録/解除
     */
    public static void sendTapShopSearchEditFav(Context context, boolean isFav,
                                                String shopId, String shopName) {
        // Registering sends value "1" and removing sends "-1", both in one edit_favorite event, so
        // reports tell the two apart by value and item_id.
        if (isFav) {
            sendEditFavoriteLog(context, TapEvent.FINDSTORE_FAV_ON, "1",
                    shopId, shopName);
        } else {
            sendEditFavoriteLog(context, TapEvent.FINDSTORE_FAV_OFF, "-1",
                    shopId, shopName);
        }
    }

    /**
     * 検索履歴から検索押下
     */
    public static void sendTapShopSearchHistory(Context context, String categoryName) {
        Bundle param = new Bundle();
        param.putString("category_name", categoryName);
        sendActionClickLog(context, TapEvent.FINDSTORE_HISTORY_TAP, param);
    }

    /**
     * サジェスト店舗
     */
    public static void sendTapShopSearchSuggestShop(Context context, String keyword) {
        Bundle param = new Bundle();
        // The typed keyword is shortened to 95 characters plus "..." so a long search string fits
        // in one parameter; the other keyword senders below do the same.
        param.putString("keyword", shortenStr(keyword));
        sendActionClickLog(context, TapEvent.FINDSTORE_NAMESEARCH_SUGGESTSHOP_TAP, param);
    }

    /**
     * 検索結果店舗
     */
    public static void sendTapShopSearchResultShop(Context context, String keyword) {
        Bundle param = new Bundle();
        param.putString("keyword", shortenStr(keyword));
        sendActionClickLog(context, TapEvent.FINDSTORE_NAMESEARCH_RESULTSHOP_TAP, param);
    }

    /**
     * 店舗名検索結果
     */
    public static void sendTapShopSearchKeywordShop(Context context, String keyword) {
        Bundle param = new Bundle();
        param.putString("keyword", shortenStr(keyword));
        sendActionClickLog(context, TapEvent.FINDSTORE_NAMESEARCH_KEYWORD_TAP, param);
    }

    /**
     * もっと見る押下
     */
    public static void sendTapShopSearchShopMore(Context context) {
        // No keyword is attached to this tap, unlike the keyword senders around it.
        sendActionClickLog(context, TapEvent.FINDSTORE_NAMESEARCHMORE_TAP, null);
    }

    /**
     * サジェスト住所
     */
    public static void sendTapShopSearchSuggestAddress(Context context, String keyword) {
        Bundle param = new Bundle();
        param.putString("keyword", shortenStr(keyword));
        sendActionClickLog(context, TapEvent.FINDSTORE_ADDRESSSEARCH_SUGGESTADDRESS_TAP, param);
    }

    /**
     * 検索結果住所
     */
    public static void sendTapShopSearchResultAddress(Context context, String keyword) {
        Bundle param = new Bundle();
        param.putString("keyword", shortenStr(keyword));
        sendActionClickLog(context, TapEvent.FINDSTORE_ADDRESSSEARCH_RESULTADDRESS_TAP, param);
    }

    /**
     * もっとみる押下
     */
    public static void sendTapShopSearchAddressMore(Context context) {
        // Reuses the FINDSTORE_ADDRESSSEARCH_KEYWORD_TAP constant, so the logged item_id is the
        // one stored in that constant.
        sendActionClickLog(context, TapEvent.FINDSTORE_ADDRESSSEARCH_KEYWORD_TAP, null);
    }

    /**
     * 現在地押下
     */
    public static void sendTapShopSearchCurrentLocation(Context context) {
        sendActionClickLog(context, TapEvent.FINDSTORE_CURRENTLOCATION_TAP, null);
    }

    /**
     * 店舗リスト表示押下
     */
    public static void sendTapShopSearchShopListTap(Context context) {
        sendActionClickLog(context, TapEvent.FINDSTORE_SHOPLIST_TAP, null);
    }

    /**
     * チラシビューアのお気に入り登録/解除
     */
    public static void sendTapChirashiViewerEditFavLog(Context context, boolean isFav,
                                                       String shopId, String shopName) {
        // Same on/off encoding as the shop search version, with the chirashi viewer constants.
        if (isFav) {
            sendEditFavoriteLog(context, TapEvent.ON_CHIRASHIVIEWER, "1",
                    shopId, shopName);
        } else {
            sendEditFavoriteLog(context, TapEvent.OFF_CHIRASHIVIEWER, "-1",
                    shopId, shopName);
        }
    }

    /**
     * クーポンのお気に入り登録
     */
    public static void sendTapOnCouponEditFavLog(Context context,
                                                 String shopId, String shopName) {
        // Coupon and cross-recommend screens only report registration, so value is fixed to "1".
        sendEditFavoriteLog(context, TapEvent.ON_COUPON, "1",
                shopId, shopName);
    }

    /**
     * クロスレコメンドのお気に入り登録
     */
    public static void sendTapOnCrossRecommendFavLog(Context context,
                                                     String shopId, String shopName) {
        sendEditFavoriteLog(context, TapEvent.ON_CROSSRECOMMEND, "1",
                shopId, shopName);
    }

    /**
     * 今日の新着チラシ
     */
    public static void tapTodayChirashiNew(Context context) {
        sendActionClickLog(context, TapEvent.TODAYCHIRASHI_NEW, null);
    }

    /**
     * ヘッダ レシピ
     */
    public static void tapHeaderRecipe(Context context) {
        sendActionClickLog(context, TapEvent.HEADER_RECIPE, null);
    }

    /**
     * クーポンを使う
     */
    public static void tapUseCoupon(Context context) {
        sendActionClickLog(context, TapEvent.USE_COUPON, null);
    }

    /**
     * クーポン使用確認
     */
    public static void tapConfirmCoupon(Context context) {
        sendActionClickLog(context, TapEvent.CONFIRM_COUPON, null);
    }

    /**
     * クロスレコメンド
     */
    public static void tapClickCross(Context context, String categoryId, String shopName, String shopId, String crTransId) {
        // Same argument reordering as sendCrossRecommendScreenLog; the bundle also gets the fixed
        // cr_media value from createCrossReccomendItem.
        sendActionClickLog(context, TapEvent.CLICK_CROSS, createCrossReccomendItem(categoryId, shopId, shopName, crTransId));
    }

    /**
     * 店舗名検索>関連小項目押下
     */
    public static void tapNameSearchFindStore(Context context, String categoryId, String shopName, String shopId) {
        // Null arguments become empty strings through createShopInfoItem, and the URL is built
        // from the shop ID alone.
        sendActionClickLog(context, TapEvent.NAMESEARCH_FINDSTORE, createShopInfoItem(categoryId, shopId, shopName, ShopInfoWebFragment.createUrl(shopId, null)));
    }

    /**
     * 住所検索>関連小項目押下
     */
    public static void tapAddressSearchFindStore(Context context, String categoryId, String shopName, String shopId) {
        sendActionClickLog(context, TapEvent.ADDRESSSEARCH_FINDSTORE, createShopInfoItem(categoryId, shopId, shopName, ShopInfoWebFragment.createUrl(shopId, null)));
    }

    /**
     * クリップ
     */
    public static void tapShopdetailMemo(Context context, String shopName, String shopId) {
        // No category is known on this screen, so category_id is sent as the empty string.
        sendActionClickLog(context, TapEvent.SHOPDETAIL_MEMO, createShopInfoItem(null, shopId, shopName, ShopInfoWebFragment.createUrl(shopId, null)));
    }

    /**
     * クリップのチラシ
     */
    public static void tapConfirmChirashiMemo(Context context, String shopId, MetaDetailMapper.MetaContent selectedContent) {
        // createMetaItem reads fields of the shop found for shopId, so the shop has to be in
        // selectedContent for this call to succeed.
        sendActionClickLog(context, TapEvent.CONFIRMCHIRASHI_MEMO, createMetaItem(shopId, selectedContent));
    }

    /**
     * チラシビューアのシェアボタンを押下
     */
    public static void tapChirashiShareButton(Context context, Chirashi chirashi) {
        sendActionClickLog(context, TapEvent.CHIRASHI_SHARE, createShareChirashiItem(chirashi));
    }

    /**
     * お気に入りの店舗タブ押下（0番目はすべての店舗）
     */
    public static void tapShopsFavorite(Context context, int position, List<FavoriteShopTabData> tabDataList) {
        // Position 0 is the all-shops tab, so the shop tabs are shifted by one: position 2 reads
        // tabDataList.get(1). The list must therefore hold at least position entries.
        if (position != 0) {
            FavoriteShopTabData data = tabDataList.get(position - 1);
            tapShopdetailFavorite(context, data.getShopId(), data.getShopName());
        } else {
            tapAllshopsFavorite(context);
        }
    }

    /**
     * お気に入りのすべての店舗リスト表示
     */
    private static void tapAllshopsFavorite(Context context) {
        sendActionClickLog(context, TapEvent.ALLSHOPS_FAVORITE, null);
    }

    /**
     * お気に入りの店舗詳細
     */
    private static void tapShopdetailFavorite(Context context, String shopId, String shopName) {
        // The URL comes from FavoriteContentFragment.createSpecifiedUrl with a fixed base and the
        // shop ID, not from ShopInfoWebFragment like the other shop-detail taps.
        sendActionClickLog(context, TapEvent.SHOPDETAIL_FAVORITE, createShopInfoItem(
                null, shopId, shopName, FavoriteContentFragment.createSpecifiedUrl(
                        "https://www.flyerapp.example/t/appwv/android/v3/favorite/", shopId)));
    }

    /**
     * クーポンの店舗詳細
     */
    public static void tapShopdetailCoupon(Context context, String shopId, MetaDetailMapper.MetaContent selectedContent) {
        // Looks the shop up inside the content and silently sends nothing if it is missing;
        // tapShopdetailMetaContent explains how.
        tapShopdetailMetaContent(context, TapEvent.SHOPDETAIL_COUPON, shopId, selectedContent);
    }

    /**
     * 同じ店舗のチラシを押下
     */
    public static void tapSameShopChirashiChirashiviewer(Context context, Chirashi chirashi) {
        sendActionClickLog(context, TapEvent.SAMESHOPCHIRASHI_CHIRASHIVIEWER, createChirashiItem(chirashi));
    }

    /**
     * チラシビューアの店舗詳細
     */
    public static void tapShopdetailChirashiviewer(Context context, Chirashi chirashi) {
        // chirashi must be non-null; its category, shop ID and name go into the bundle, and the
        // URL is built from its shop ID with no content ID.
        sendActionClickLog(context, TapEvent.SHOPDETAIL_CHIRASHIVIEWER, createShopInfoItem(
                chirashi.categoryId_, chirashi.shopId_, chirashi.shopName_,
                ShopInfoWebFragment.createUrl(chirashi.shopId_, null)));
    }

    /**
     * ピックアップの店舗詳細
     */
    public static void tapShopdetailPickup(Context context, String shopId, MetaDetailMapper.MetaContent selectedContent) {
        tapShopdetailMetaContent(context, TapEvent.SHOPDETAIL_PICKUP, shopId, selectedContent);
    }

    /**
     * お気に入り店舗登録のカテゴリ選択
     */
    public static void tapAddFavShopCategory(Context context, String categoryId) {
        // Same dispatch as sendTapShopSearchCategory plus "-2" for the recommended tab, tested
        // right after the all-categories row. Unmatched IDs send nothing, and a null ID throws.
        if (categoryId.equals(Constants.ALL_CATEGORY[0][0])) {
            tapAddFavShopCategoryAll(context);
        } else if (categoryId.equals("-2")) {
            tapAddFavShopCategoryRec(context);
        } else if (categoryId.equals(Constants.ALL_CATEGORY[1][0])) {
            tapAddFavShopCategorySM(context);
        } else if (categoryId.equals(Constants.ALL_CATEGORY[3][0])) {
            tapAddFavShopCategoryDS(context);
        } else if (categoryId.equals(Constants.ALL_CATEGORY[4][0])) {
            tapAddFavShopCategoryHC(context);
        } else if (categoryId.equals(Constants.ALL_CATEGORY[5][0])) {
            tapAddFavShopCategoryEL(context);
        } else if (categoryId.equals(Constants.ALL_CATEGORY[7][0])) {
            tapAddFavShopCategoryFS(context);
        } else if (categoryId.equals("-1")) {
            tapAddFavShopCategoryETC(context);
        }
    }

    /**
     * お気に入り店舗登録のカテゴリ選択＞おすすめ
     */
    public static void tapAddFavShopCategoryRec(Context context) {
        sendActionClickLog(context, TapEvent.ADDFAVSHOP_CATEGORY_RECO_TAP, null);
    }

    /**
     * お気に入り店舗登録のカテゴリ選択＞全て
     */
    public static void tapAddFavShopCategoryAll(Context context) {
        sendActionClickLog(context, TapEvent.ADDFAVSHOP_CATEGORYALL_TAP, null);
    }

    /**
     * お気に入り店舗登録のカテゴリ選択＞スーパー
     */
    public static void tapAddFavShopCategorySM(Context context) {
        sendActionClickLog(context, TapEvent.ADDFAVSHOP_CATEGORYSM_TAP, null);
    }

    /**
     * お気に入り店舗登録のカテゴリ選択＞ドラッグストア
     */
    public static void tapAddFavShopCategoryDS(Context context) {
        sendActionClickLog(context, TapEvent.ADDFAVSHOP_CATEGORYDS_TAP, null);
    }

    /**
     * お気に入り店舗登録のカテゴリ選択＞ホームセンター
     */
    public static void tapAddFavShopCategoryHC(Context context) {
        sendActionClickLog(context, TapEvent.ADDFAVSHOP_CATEGORYHC_TAP, null);
    }

    /**
     * お気に入り店舗登録のカテゴリ選択＞家電
     */
    public static void tapAddFavShopCategoryEL(Context context) {
        sendActionClickLog(context, TapEvent.ADDFAVSHOP_CATEGORYEL_TAP, null);
    }

    /**
     * お気に入り店舗登録のカテゴリ選択＞ファッション
     */
    public static void tapAddFavShopCategoryFS(Context context) {
        sendActionClickLog(context, TapEvent.ADDFAVSHOP_CATEGORYFS_TAP, null);
    }

    /**
     * お気に入り店舗登録のカテゴリ選択＞その他
     */
    public static void tapAddFavShopCategoryETC(Context context) {
        sendActionClickLog(context, TapEvent.ADDFAVSHOP_CATEGORYETC_TAP, null);
    }

    /**
     * お気に入り店舗登録のカテゴリ絞り込み
     */
    public static void sendAddFavShopCategorySelect(Context context, List<String> categoryIdList, List<String> categoryNameList) {
        // Same joining and shortening as sendShopSearchCategorySelect, but logged under the
        // favourite-registration constant.
        String categoryId = String.join(",", categoryIdList);
        String categoryName = String.join(",", categoryNameList);

        Bundle param = new Bundle();
        param.putString("category_id", shortenStr(categoryId));
        param.putString("category_name", shortenStr(categoryName));
        sendActionClickLog(context, TapEvent.ADDFAVSHOP_CATEGORYSELECT, param);
    }

    /**
     * お気に入り店舗登録の次へ
     */
    public static void tapAddFavShopNext(Context context, List<String> shopIdList, List<String> shopNameList) {
        String shopId = String.join(",", shopIdList);
        String shopName = String.join(",", shopNameList);
        // The count comes from the ID list before joining and shortening, so three shops give
        // item_num "3" even when the joined IDs are cut. The name list is not checked to have the
        // same size.
        String count = Integer.toString(shopIdList.size());

        Bundle param = new Bundle();
        param.putString("shop_id", shortenStr(shopId));
        param.putString("shop_name", shortenStr(shopName));
        param.putString("item_num", count);
        sendActionClickLog(context, TapEvent.ADDFAVSHOP_NEXT_TAP, param);
    }

    /**
     * お気に入り店舗登録_企業限定の次へ
     */
    public static void tapAddFavShopLimitedNext(Context context, List<String> shopIdList, List<String> shopNameList) {
        // Same bundle as tapAddFavShopNext, logged under the company-limited constant.
        String shopId = String.join(",", shopIdList);
        String shopName = String.join(",", shopNameList);
        String count = Integer.toString(shopIdList.size());

        Bundle param = new Bundle();
        param.putString("shop_id", shortenStr(shopId));
        param.putString("shop_name", shortenStr(shopName));
        param.putString("item_num", count);
        sendActionClickLog(context, TapEvent.ADDFAVSHOPLIMITED_NEXT_TAP, param);
    }

    /**
     * Firebaseキーの測定追加　チラシビューア
     */
    public static void sendChirashiViewLog(Context context, APIContents contents) {
        // Sends its own chirashi_view event and not screen_view; item_name is written straight
        // into the bundle because no listener is passed.
        Bundle param = createChirashiItem(contents);
        param.putString("item_name", "チラシビューア");
        sendLogEvent(context, "chirashi_view", param, null);
    }

    /**
     * シェアログ送信
     */
    public static void sendShareLog(Context context, String itemId, String method, String contentType) {
        // The builder takes method, item ID, content type in that order, so the arguments are
        // passed reordered and land as method, item_id and content_type.
        sendLogEvent(context, "share", createShareContentItem(method, itemId, contentType), null);
    }

    /**
     * プッシュを受信した際にpush_receiveイベントを送信
     */
    public static void sendPushReceiveLog(Context context, String pushType, String shopId) {
        // item_id carries the raw push type and item_name its label from getPushTypeName; pushType
        // must be non-null because the switch there throws on null. A null shopId is sent as "".
        sendLogEvent(context, "push_receive",
                createPushContentItem(pushType, shopId), null);
    }

    /**
     * プッシュ通知からアプリを開いた際にpush_openイベントを送信
     */
    public static void sendPushOpenLog(Context context, String pushType, String shopId) {
        // Builds the same bundle as sendPushReceiveLog, under the push_open event name.
        sendLogEvent(context, "push_open",
                createPushContentItem(pushType, shopId), null);
    }

    /**
     * メインヘッダメニュー
     */
    public static void tapHeaderMenu(Context context) {
        sendActionClickLog(context, TapEvent.HEADER_MENU_TAP, null);
    }

    /**
     * メインヘッダポイント
     */
    public static void tapHeaderPoint(Context context) {
        sendActionClickLog(context, TapEvent.HEADER_POINT_TAP, null);
    }

    /**
     * メインヘッダインフォメーション
     */
    public static void tapHeaderInformation(Context context) {
        sendActionClickLog(context, TapEvent.HEADER_INFORMATION_TAP, null);
    }

    /**
     * ホームタブ切り替え
     */
    public static void changeHometab(Context context, boolean isSwipe) {
        // A swipe and a tap send different constants, so reports can tell how the home tab was
        // changed.
        if (isSwipe) {
            sendActionClickLog(context, TapEvent.CHANGE_HOME_TAB_SWIPE, null);
        } else {
            sendActionClickLog(context, TapEvent.CHANGE_HOME_TAB_TAP, null);
        }
    }

    /**
     * ホームタブメモ送信
     */
    public static void tapHomeMemo(Context context, ContentTabData data) {
        // Checks the tab kinds in this order and logs the first match; a tab that matches none is
        // only written to the debug log and sends no event.
        if (data.isRecommendTab()) {
            tapHomeRecommendMemo(context);
        } else if (data.isChirashiTab()) {
            tapHomeChirashiMemo(context);
        } else if (data.isTimelineTab()) {
            tapHomeTimelineMemo(context);
        } else if (data.isCouponTab()) {
            tapHomeCouponMemo(context);
        } else if (data.isPickupTab()) {
            tapHomePickupMemo(context);
        } else if (data.isEventTab()) {
            tapHomeEventMemo(context);
        } else {
            Logger.debug("tapHomeMemo送信失敗 想定外のタブ");
        }
    }

    /**
     * ホームおすすめメモ
     */
    public static void tapHomeRecommendMemo(Context context) {
        sendActionClickLog(context, TapEvent.HOME_RECOMMENDTAB_MEMO_TAP, null);
    }

    /**
     * ホームチラシメモ
     */
    public static void tapHomeChirashiMemo(Context context) {
        sendActionClickLog(context, TapEvent.HOME_CHIRASHITAB_MEMO_TAP, null);
    }

    /**
     * ホームタイムラインメモ
     */
    public static void tapHomeTimelineMemo(Context context) {
        sendActionClickLog(context, TapEvent.HOME_TIMELINETAB_MEMO_TAP, null);
    }

    /**
     * ホームクーポンメモ
     */
    public static void tapHomeCouponMemo(Context context) {
        sendActionClickLog(context, TapEvent.HOME_COUPONTAB_MEMO_TAP, null);
    }

    /**
     * ホームピックアップメモ
     */
    public static void tapHomePickupMemo(Context context) {
        sendActionClickLog(context, TapEvent.HOME_PICKUPTAB_MEMO_TAP, null);
    }

    /**
     * ホームイベントメモ
     */
    public static void tapHomeEventMemo(Context context) {
        sendActionClickLog(context, TapEvent.HOME_EVENTTAB_MEMO_TAP, null);
    }

    /**
     * 使いやすい！ボタンを押下
     */
    public static void tapGoodReview(Context context, String category) {
        // The caller's category goes under content_category; the two review senders below build
        // the same bundle.
        Bundle param = new Bundle();
        param.putString("content_category", category);
        sendActionClickLog(context, TapEvent.GOOD_REVIEW_TAP, param);
    }

    /**
     * イマイチボタンを押下
     */
    public static void tapBadReview(Context context, String category) {
        Bundle param = new Bundle();
        param.putString("content_category", category);
        sendActionClickLog(context, TapEvent.BAD_REVIEW_TAP, param);
    }

    /**
     * ご意見・ご要望お寄せくださいボタンを押下
     */
    public static void tapBadPopup(Context context, String category) {
        Bundle param = new Bundle();
        param.putString("content_category", category);
        sendActionClickLog(context, TapEvent.BAD_POPUP_TAP, param);
    }

    /**
     * フリーワードメモ
     */
    public static void tapMemoAddFreeword(Context context, boolean isZero, boolean isShoplist) {
        // isZero is checked first, so isShoplist only matters when the memo list is not empty;
        // when both are false the all-memos constant is sent.
        if (isZero) {
            tapMemoFreewordZeroAddFreeword(context);
        } else if (isShoplist) {
            tapMemoFreewordShoplistAddFreeword(context);
        } else {
            tapMemoFreewordAllAddFreeword(context);
        }
    }

    /**
     * フリーワードメモ0件＞フリーワード登録
     */
    public static void tapMemoFreewordZeroAddFreeword(Context context) {
        sendActionClickLog(context, TapEvent.MEMO_FREEWORD_ZERO_ADD_FREEWORD_TAP, null);
    }

    /**
     * フリーワードメモ＞お店に紐付ける
     */
    public static void tapMemoFreewordLinkToShop(Context context) {
        sendActionClickLog(context, TapEvent.MEMO_FREEWORD_LINK_TO_SHOP_TAP, null);
    }

    /**
     * フリーワードメモすべて＞チラシを探す
     */
    public static void tapMemoFreewordAllFindChirashi(Context context) {
        sendActionClickLog(context, TapEvent.MEMO_FREEWORD_ALL_FINDCHIRASHI_TAP, null);
    }

    /**
     * フリーワードメモすべて＞フリーワード登録
     */
    public static void tapMemoFreewordAllAddFreeword(Context context) {
        sendActionClickLog(context, TapEvent.MEMO_FREEWORD_ALL_ADD_FREEWORD_TAP, null);
    }

    /**
     * フリーワードメモ店舗紐付けの編集＞作成 or 完了
     */
    public static void tapMemoFreewordLinktoShopCreate(Context context, String freewordId, String freeword, boolean isCreateComplete) {
        // true sends the complete constant and false the create constant; both send the same two
        // parameters.
        if (isCreateComplete) {
            tapMemoFreewordLinkToShopCreateComplete(context, freewordId, freeword);
        } else {
            tapMemoFreewordLinkToShopCreateCreate(context, freewordId, freeword);
        }
    }

    /**
     * フリーワードメモ店舗紐付けのフリーワード選択＞作成
     */
    private static void tapMemoFreewordLinkToShopCreateCreate(Context context, String freewordId, String freeword) {
        Bundle param = new Bundle();
        // The free-word ID and text are stored under the shop_id and shop_name keys, so reports
        // read them from those columns.
        param.putString("shop_id", freewordId);
        param.putString("shop_name", freeword);
        sendActionClickLog(context, TapEvent.MEMO_FREEWORD_LINK_TO_SHOP_CREATE_TAP, param);
    }

    /**
     * フリーワードメモ店舗紐付けの編集＞完了
     */
    private static void tapMemoFreewordLinkToShopCreateComplete(Context context, String freewordId, String freeword) {
        Bundle param = new Bundle();
        param.putString("shop_id", freewordId);
        param.putString("shop_name", freeword);
        sendActionClickLog(context, TapEvent.MEMO_FREEWORD_LINK_TO_SHOP_CREATE_COMPLETE_TAP, param);
    }

    /**
     * フリーワードメモ＞店舗リスト＞フリーワード登録
     */
    public static void tapMemoFreewordShoplistAddFreeword(Context context) {
        sendActionClickLog(context, TapEvent.MEMO_FREEWORD_SHOPLIST_ADD_FREEWORD_TAP, null);
    }

    /**
     * ブックマークメモ＞チラシ
     */
    public static void tapMemoBookmarkChirashi(Context context, String shopId, String shopName, String contentId) {
        // The three bookmark senders for chirashi, coupon and pickup send the same three keys and
        // differ only in constant.
        Bundle param = new Bundle();
        param.putString("shop_id", shopId);
        param.putString("shop_name", shopName);
        param.putString("content_id", contentId);
        sendActionClickLog(context, TapEvent.MEMO_BOOKMARK_CHIRASHI_TAP, param);
    }

    /**
     * ブックマークメモ＞クーポン
     */
    public static void tapMemoBookmarkCoupon(Context context, String shopId, String shopName, String contentId) {
        Bundle param = new Bundle();
        param.putString("shop_id", shopId);
        param.putString("shop_name", shopName);
        param.putString("content_id", contentId);
        sendActionClickLog(context, TapEvent.MEMO_BOOKMARK_COUPON_TAP, param);
    }

    /**
     * ブックマークメモ＞ピックアップ
     */
    public static void tapMemoBookmarkPickup(Context context, String shopId, String shopName, String contentId) {
        Bundle param = new Bundle();
        param.putString("shop_id", shopId);
        param.putString("shop_name", shopName);
        param.putString("content_id", contentId);
        sendActionClickLog(context, TapEvent.MEMO_BOOKMARK_PICKUP_TAP, param);
    }

    /**
     * ブックマークメモ＞レシピ
     */
    public static void tapMemoBookmarkRecipe(Context context, String contentId) {
        // Recipes have no shop, so the content ID is sent under recipe_id on its own.
        Bundle param = new Bundle();
        param.putString("recipe_id", contentId);
        sendActionClickLog(context, TapEvent.MEMO_BOOKMARK_RECIPE_TAP, param);
    }

    /**
     * メモのチラシキリトリリスト＞チラシ
     */
    public static void tapMemoClipChirashi(Context context, String shopId, String shopName, String contentId) {
        Bundle param = new Bundle();
        param.putString("shop_id", shopId);
        param.putString("shop_name", shopName);
        param.putString("content_id", contentId);
        sendActionClickLog(context, TapEvent.MEMO_CHIRASHICLIP_CHIRASHI_TAP, param);
    }

    /**
     * メモのチラシキリトリ詳細＞チラシ
     */
    public static void tapMemoClipChirashiDetail(Context context, String shopId, String shopName, String contentId) {
        Bundle param = new Bundle();
        param.putString("shop_id", shopId);
        param.putString("shop_name", shopName);
        param.putString("content_id", contentId);
        sendActionClickLog(context, TapEvent.MEMO_CHIRASHICLIPDETAIL_CHIRASHI_TAP, param);
    }

    /**
     * お気に入りTOP>メモ
     */
    public static void tapFavoriteMemo(Context context) {
        sendActionClickLog(context, TapEvent.FAVORITE_MEMO_TAP, null);
    }

    /**
     * チラシビューア>メモ
     */
    public static void tapChirashiViewerAddMemo(Context context) {
        sendActionClickLog(context, TapEvent.CHIRASHIVIEWER_ADD_MEMO_TAP, null);
    }

    /**
     * チラシビューア＞ブックマーク追加
     */
    public static void addBookmarkChirashiViewer(Context context, String contentId, String shopId, String shopName) {
        // Goes out as an add_bookmark event, not action_click; content_category "chirashi"
        // separates it from the clip variant below, which sends "chirashiclip".
        Bundle param = new Bundle();
        param.putString("content_category", "chirashi");
        param.putString("content_id", contentId);
        param.putString("shop_id", shopId);
        param.putString("shop_name", shopName);
        sendAddBookmarkLog(context, TapEvent.CHIRASHIVIEWER_ADD_BOOKMARK, param);
    }

    /**
     * チラシビューア＞チラシキリトリ追加
     */
    public static void addChirashiClipViewer(Context context, String contentId, String shopId, String shopName) {
        Bundle param = new Bundle();
        param.putString("content_category", "chirashiclip");
        param.putString("content_id", contentId);
        param.putString("shop_id", shopId);
        param.putString("shop_name", shopName);
        sendAddBookmarkLog(context, TapEvent.CHIRASHIVIEWER_ADD_CHIRASHICLIP, param);
    }

    /**
     * チラシビューア＞リンクタップ
     */
    public static void tapLinkChirashiViewer(Context context, APIContents contents, String url) {
        // Starts from the chirashi bundle, so contents.chirashi_ must be non-null, then adds the
        // tapped URL unshortened.
        Bundle param = createChirashiItem(contents);
        param.putString("url", url);
        sendActionClickLog(context, TapEvent.CHIRASHIVIEWER_LINK_TAP, param);
    }

    /**
     * プレミアムパネル＞リンクタップ
     */
    public static void tapPremiumPanel(Context context) {
        sendActionClickLog(context, TapEvent.PLEMIUM_PANEL_TAP, null);
    }

    /**
     * フリーワードメモ
     */
    public static void sendAddFreewordLog(Context context, String itemName) {
        // Passes no bundle; the listener writes item_name into the fresh bundle sendLogEvent
        // creates.
        sendLogEvent(context, "add_freeword", null, logParam -> logParam.putString("item_name", itemName));
    }

    private static void sendHasMetaContentScreenLog(Context context, ScreenViewEvent event, String shopId, MetaDetailMapper.MetaContent selectedContent) {
        sendScreenLog(context, event, createMetaItem(shopId, selectedContent));
    }

    /**
     * 店舗詳細へ遷移
     */
    private static void tapShopdetailMetaContent(Context context, TapEvent event, String shopId, MetaDetailMapper.MetaContent selectedContent) {
        // Looks the shop up by ID in the selected content and returns without logging if it is
        // missing. The URL uses the found shop's ID plus the content ID, while shop_id uses the
        // caller's ID.
        MetaDetailMapper.Shop selectedShop = MetaDetailMapper.shopByShopId(selectedContent, shopId);
        if (selectedShop == null) return;
        sendActionClickLog(context, event, createShopInfoItem(selectedContent.categoryId, shopId, selectedShop.name,
                ShopInfoWebFragment.createUrl(selectedShop.id, selectedContent.id)));
    }

    /**
     * お気に入り編集
     */
    private static void sendEditFavoriteLog(Context context, TapEvent event, String value,
                                            String shopId, String shopName) {
        // All values are written by the listener into a fresh bundle, so the event carries exactly
        // these five keys.
        sendLogEvent(context, "edit_favorite", null, logParam -> {
            logParam.putString("item_id", event.itemId);
            logParam.putString("item_name", event.itemName);
            logParam.putString("value", value);
            logParam.putString("shop_id", shopId);
            logParam.putString("shop_name", shopName);
        });
    }

    /**
     * お店を探す>カテゴリ選択, 検索結果など
     * アクションログ
     */
    private static void sendActionClickLog(Context context, TapEvent event, Bundle logParam) {
        // The listener runs after the caller's bundle is in place, so item_id and item_name
        // written here replace any values the caller put under those keys.
        sendLogEvent(context, "action_click", logParam, logParamInner -> {
            logParamInner.putString("item_id", event.itemId);
            logParamInner.putString("item_name", event.itemName);
        });
    }

    /**
     * fire base add bookmark
     */
    private static void sendAddBookmarkLog(Context context, TapEvent event, Bundle logParam) {
        // Same key overwriting as sendActionClickLog, under the add_bookmark event name.
        sendLogEvent(context, "add_bookmark", logParam, logParamInner -> {
            logParamInner.putString("item_id", event.itemId);
            logParamInner.putString("item_name", event.itemName);
        });
    }

    /**
     * スクリーン名のログを送信する
     */
    private static void sendScreenLog(Context context, ScreenViewEvent event) {
        // Delegates with a null bundle, which sendLogEvent replaces with an empty one before
        // screen_name is added.
        sendScreenLog(context, event.screenName, null);
    }

    /**
     * スクリーン名のログを送信する
     */
    private static void sendScreenLog(Context context, ScreenViewEvent event, Bundle logParam) {
        sendScreenLog(context, event.screenName, logParam);
    }

    /**
     * スクリーン名のログを送信する
     */
    private static void sendScreenLog(Context context, String screenName, Bundle logParam) {
        // screen_name is written last, over any screen_name already in the caller's bundle.
        sendLogEvent(context, "screen_view", logParam, logParamInner -> logParamInner.putString("screen_name", screenName));
    }

    /**
     * 拡張プロパティ(logParam)つきでfirebaseのログを送信する
     */
    private static void sendLogEvent(Context context, String id, Bundle logParam,
                                     OnSendLogListener onSendLogListener) {
        // A null bundle is replaced so the listener always has a bundle to write into. A non-null
        // bundle is modified in place, which is why each caller builds a new one per event.
        if (logParam == null) logParam = new Bundle();
        if (onSendLogListener != null) onSendLogListener.onSendLog(logParam);
        sendLogEventInternal(context, id, logParam);
    }

    /**
     * 引数のログを送信する
     */
    private static void sendLogEventInternal(Context context, String id, Bundle logParam) {
        // With no context the event is dropped and only written to the debug log; the
        // user-property methods below have no such check and need a non-null context.
        if (context == null) {
            Logger.debug("FirebaseAnalytics sendLogEvent: context null! no logging: " + id + " = " + (logParam != null ? logParam.toString() : ""));
            return;
        }
        // The debug line reads the Bundle before Analytics hands it to its own thread.
        Logger.debug("FirebaseAnalytics sendLogEvent: " + id + " = " + (logParam != null ? logParam.toString() : ""));
        // getInstance is asked for on every call, so this class keeps no reference to the
        // analytics object.
        FirebaseAnalytics.getInstance(context).logEvent(id, logParam);
    }

    /**
     * ユーザプロパティをa,bの場合分けで送信する
     */
    private static void sendUserPropertyAOrB(Context context, String id, boolean flag,
                                             String defaultA, String defaultB) {
        // Sends defaultA when the flag is true and defaultB when it is false, under the same
        // property ID; for example bluetooth on gives "オン".
        if (flag) {
            sendUserProperty(context, id, defaultA);
        } else {
            sendUserProperty(context, id, defaultB);
        }
    }

    /**
     * 引数のユーザプロパティを送信する
     */
    private static void sendUserProperty(Context context, String id, String value) {
        // The property is set before the debug line, so the logged value is the one handed to
        // Firebase.
        FirebaseAnalytics.getInstance(context).setUserProperty(id, value);
        Logger.debug("FirebaseAnalytics setUserProperty: " + id + " = " + value);
    }

    /**
     * ユーザIDを送信する
     */
    private static void sendUserId(Context context, String value) {
        // Used only through setSUID at launch.
        FirebaseAnalytics.getInstance(context).setUserId(value);
        Logger.debug("FirebaseAnalytics setUserId: " + value);
    }

    // ##############
    // バンドル系
    // ##############

    /**
     * クロスレコメンドアイテムを生成する
     */
    private static Bundle createCrossReccomendItem(String categoryId, String shopId,
                                                   String shopName, String crTransactionId) {
        // Each value except the fixed cr_media goes through valueOrEmpty, so a missing ID or name
        // is sent as "" and the bundle always has all five keys.
        Bundle logParam = new Bundle();
        logParam.putString("category_id", valueOrEmpty(categoryId));
        logParam.putString("shop_id", valueOrEmpty(shopId));
        logParam.putString("shop_name", valueOrEmpty(shopName));
        logParam.putString("cr_id", valueOrEmpty(crTransactionId));
        logParam.putString("cr_media", "app_android");
        return logParam;
    }

    /**
     * 店舗詳細画面アイテムを生成する
     */
    private static Bundle createShopInfoItem(String categoryId, String shopId,
                                             String shopName, String url) {
        // Puts the three IDs and names with null replaced by "", then the URL, which is also
        // null-replaced and shortened.
        Bundle logParam = new Bundle();
        logParam.putString("category_id", valueOrEmpty(categoryId));
        logParam.putString("shop_id", valueOrEmpty(shopId));
        logParam.putString("shop_name", valueOrEmpty(shopName));
        addUrlParam(logParam, url);
        return logParam;
    }

    /**
     * Sends the found shop's own ID and name, not the shopCode argument. The lookup result is used
     * without a null check, so the shop must exist in selectedContent.
     */
    private static Bundle createMetaItem(String shopCode, MetaDetailMapper.MetaContent selectedContent) {
        MetaDetailMapper.Shop selectedShop = MetaDetailMapper.shopByShopId(selectedContent, shopCode);
        return createMetaItem(selectedShop.id, selectedShop.name, selectedContent.categoryId, selectedContent.chirashiContentId);
    }

    /**
     * Builds the four-key bundle with every null turned into "".
     */
    private static Bundle createMetaItem(String shopCode, String shopName, String categoryId, String contentId) {
        Bundle logParam = new Bundle();
        logParam.putString("category_id", valueOrEmpty(categoryId));
        logParam.putString("shop_name", valueOrEmpty(shopName));
        logParam.putString("shop_id", valueOrEmpty(shopCode));
        logParam.putString("content_id", valueOrEmpty(contentId));
        return logParam;
    }

    private static Bundle createMetaItemHasMetaContentId(String shopCode, MetaDetailMapper.MetaContent selectedContent) {
        MetaDetailMapper.Shop selectedShop = MetaDetailMapper.shopByShopId(selectedContent, shopCode);
        return createMetaItemHasMetaContentId(shopCode, selectedShop.name, selectedContent.id);
    }

    private static Bundle createMetaItemHasMetaContentId(String shopCode, String shopName, String metaContentId) {
        Bundle logParam = new Bundle();
        logParam.putString("shop_name", valueOrEmpty(shopName));
        logParam.putString("shop_id", valueOrEmpty(shopCode));
        logParam.putString("content_id", valueOrEmpty(metaContentId));
        return logParam;
    }

    /**
     * チラシアイテムを生成する
     */
    private static Bundle createChirashiItem(APIContents chirashi) {
        // Unwraps the chirashi held by the API contents, which must be non-null.
        return createChirashiItem(chirashi.chirashi_);
    }

    /**
     * チラシアイテムを生成する
     */
    private static Bundle createChirashiItem(Chirashi chirashi) {
        // Reads four fields of the chirashi and replaces null values with "".
        Bundle logParam = new Bundle();
        logParam.putString("category_id", valueOrEmpty(chirashi.categoryId_));
        logParam.putString("shop_id", valueOrEmpty(chirashi.shopId_));
        logParam.putString("shop_name", valueOrEmpty(chirashi.shopName_));
        logParam.putString("content_id", valueOrEmpty(chirashi.contentId_));
        return logParam;
    }

    /**
     * チラシシェアアイテムを生成する
     */
    private static Bundle createShareChirashiItem(Chirashi chirashi) {
        // Same four fields as createChirashiItem plus content_category "chirashi".
        Bundle logParam = new Bundle();
        logParam.putString("content_category", "chirashi");
        logParam.putString("category_id", valueOrEmpty(chirashi.categoryId_));
        logParam.putString("shop_id", valueOrEmpty(chirashi.shopId_));
        logParam.putString("shop_name", valueOrEmpty(chirashi.shopName_));
        logParam.putString("content_id", valueOrEmpty(chirashi.contentId_));
        return logParam;
    }

    /**
     * Values are stored as given, without null replacement.
     */
    private static Bundle createShareContentItem(String type, String contentId, String contentCategory) {
        Bundle logParam = new Bundle();
        logParam.putString("method", type);
        logParam.putString("content_type", contentCategory);
        logParam.putString("item_id", contentId);
        return logParam;
    }

    /**
     * プッシュアイテム生成
     */
    private static Bundle createPushContentItem(String pushType, String shopId) {
        // Only the shop ID is null-replaced; pushType is stored raw and its label comes from
        // getPushTypeName.
        String shopIdOrEmpty = shopId == null ? "" : shopId;
        Bundle logParam = new Bundle();
        logParam.putString("item_id", pushType);
        logParam.putString("item_name", getPushTypeName(pushType));
        logParam.putString("shop_id", shopIdOrEmpty);
        return logParam;
    }

    /**
     * Values are stored as given, so nulls stay nulls in the bundle.
     */
    private static Bundle createAppsFlyerInstallItem(String afMediaSource,
                                                     String afCampaign,
                                                     String afStatus) {
        Bundle logParam = new Bundle();
        logParam.putString("af_media_source", afMediaSource);
        logParam.putString("af_campaign", afCampaign);
        logParam.putString("af_status", afStatus);
        return logParam;
    }

    // ##############
    // ユーザプロパティ系
    // ##############
    private static void setSUID(Context context) {
        // Uses the ID returned by Common.getSUID as the analytics user ID.
        sendUserId(context, Common.getSUID(context));
    }

    private static void setTodayDeliver(Context context) {
        // Reads the stored hour with the default marker as fallback, then sends the label only for
        // values the map knows; for example 8 becomes "8時台" and 15 sends nothing.
        int hourTypeToday = PushDeliveryTimeDao.getHourTypeToday(context, PUSH_SETTING_DEFAULT);
        if (TODAY_DELIVER_MAP.containsKey(hourTypeToday)) {
            sendUserProperty(context, "todays_new", TODAY_DELIVER_MAP.get(hourTypeToday));
        }
    }

    private static void setTomorrowDeliver(Context context) {
        // Same pattern as setTodayDeliver with the tomorrow map: 21 becomes "21時台" and 18 sends
        // nothing.
        int hourTypeTomorrow = PushDeliveryTimeDao.getHourTypeTomorrow(context, PUSH_SETTING_DEFAULT);
        if (TOMORROW_DELIVER_MAP.containsKey(hourTypeTomorrow)) {
            sendUserProperty(context, "tomorrows_new", TOMORROW_DELIVER_MAP.get(hourTypeTomorrow));
        }
    }

    private static void setFavoriteShopDeliver(Context context) {
        // Walks the keys in the order of FAV_SHOP_DELIVERY_TIME_KEY_LIST, so the labels come out
        // in that fixed order whatever order the settings map has.
        Map<String, Boolean> deliverTimeMap = FavoriteShopPushLogic.getFavShopDeliveryTime(context);
        List<String> deliveryList = new ArrayList<>();
        for (String key : FavShopDeliverySettingFragment.FAV_SHOP_DELIVERY_TIME_KEY_LIST) {
            // A key counts only when it is present and its value is true; absent keys and false
            // values are skipped.
            if (deliverTimeMap.containsKey(key) && deliverTimeMap.get(key)) {
                deliveryList.add(FAVORITE_SHOP_DELIVER_MAP.get(key));
            }
        }
        // When no time is on, the single label "オフ" is sent so the property never ends up empty.
        if (deliveryList.isEmpty()) {
            deliveryList.add("オフ");
        }
        // Joins the labels with "/": if only the first and third keys are on, the value is "朝/夕";
        // with one label, no separator is added.
        StringBuilder allStr = new StringBuilder();
        allStr.append(deliveryList.get(0));
        if (deliveryList.size() > 1) {
            for (String str : deliveryList.subList(1, deliveryList.size())) {
                allStr.append("/").append(str);
            }
        }

        sendUserProperty(context, "favorite_new", allStr.toString());
    }

    private static void setLocationPermissionDetail(Context context) {
        // Sends the string Common.getLocationAuth returns, unchanged.
        sendUserProperty(context, "locationinfo_permission", Common.getLocationAuth(context));
    }

    private static void setFavoriteShopsNum(Context context) {
        // Logged-in users get the server count from the API; logged-out users get the count of
        // locally stored favourite shop IDs.
        if (new MyPageLogic(context).isLogin()) {
            // The request runs asynchronously through start(), so favorite_num is set after this
            // method and sendUserPropertyOnLaunch have returned.
            new APIFavoriteShopList(context, new APIFavoriteShopList.APIFavoriteShopListListener() {
                @Override
                public void endAPIFavoriteShopListListener(APIFavoriteShopList api, Exception e) {
                    // On a failed request only the error is logged and favorite_num is not sent,
                    // so the earlier value stays.
                    if (e != null) {
                        Logger.error(e);
                        return;
                    }
                    // Counts the shops the API returned; an empty list sends "0".
                    int num = api.shopList.size();
                    sendUserProperty(context, "favorite_num", String.valueOf(num));
                }
            }).start();
        } else {
            // Uses the size of the local favourite ID list; the list order does not matter for the
            // count.
            sendUserProperty(context, "favorite_num",
                    String.valueOf(Favorite.getFavoriteShopIDsOrderByIndexDesc().size()));
        }
    }

    // ##############
    // 以下、ユーティリティ
    // ##############

    // URLのログの長さを制限する
    private static void addUrlParam(Bundle bundle, String url) {
        // Null becomes "" before shortening, so callers may pass a missing URL; the url key is
        // always written.
        bundle.putString("url", shortenStr(valueOrEmpty(url)));
    }

    /**
     * Strings longer than 95 characters keep their first 95 and gain "...", so a 120-character
     * value becomes 98 characters; 95 or fewer pass unchanged. The argument must be non-null.
     */
    private static String shortenStr(String str) {
        return str.length() > 95 ? str.substring(0, 95) + "..." : str;
    }

    /**
     * Returns the display label for a known push type; any other type gives "", so item_name is
     * empty for new push types until a case is added.
     */
    private static String getPushTypeName(String pushType) {
        String pushTypeName = "";
        // Switching on a String throws on null, so pushType must be non-null.
        switch (pushType) {
            case "myarea_today":
                pushTypeName = "今日の新着チラシ";
                break;
            case "myarea_tomorrow":
                pushTypeName = "明日の新着チラシ";
                break;
            case "favorite_summary":
                pushTypeName = "お気に入り店舗新着情報";
                break;
            case "favorite_calendar":
                pushTypeName = "お気に入り店舗カレンダー";
                break;
            case "info_announcement":
                pushTypeName = "FlyerApp!からのお知らせ";
                break;
            case "info_recommend":
                pushTypeName = "おすすめDM";
                break;
            case "favorite_timeline":
                pushTypeName = "お気に入り店舗新着タイムライン";
                break;
        }
        return pushTypeName;
    }

    // nullなら空文字を返す
    private static String valueOrEmpty(String value) {
        // Keeps every logged parameter a string so bundle keys exist even when the source field is
        // missing.
        return value == null ? "" : value;
    }

    // ログ送信前にパラメーターを追加するためのリスナー
    interface OnSendLogListener {
        /**
         * Lets a sender add its own keys to the bundle just before sendLogEvent hands it to
         * Firebase; keys written here replace the caller's keys of the same name.
         */
        void onSendLog(Bundle logParam);
    }

    /**
     * WebViewからFirebaseAnalyticsへイベントを送信する
     */
    public static class AnalyticsWebInterface {

        /**
         * Name constant for the JavaScript side; its value equals the nested class's simple name.
         */
        public static final String JS_INTERFACE_NAME = "AnalyticsWebInterface";

        /**
         * Supplied by the creator and used for both logging calls; this class never replaces it.
         */
        private final FirebaseAnalytics mAnalytics;

        /**
         * The analytics instance is stored as given, so the caller decides which instance page
         * events go to.
         */
        public AnalyticsWebInterface(FirebaseAnalytics analytics) {
            mAnalytics = analytics;
        }

        /**
         * The annotation makes the method callable from page JavaScript; WebView runs such calls
         * on its own background thread, not the main thread.
         */
        @JavascriptInterface
        public void logEvent(String event, String params) {
            Logger.debug("FirebaseAnalytics page_view logEvent name = " + event + "Param = " + params);
            // The event name is passed through unchanged, while the parameters are converted from
            // JSON, so a malformed params string still logs the event with an empty bundle.
            mAnalytics.logEvent(event, bundleFromJson(params));
        }

        /**
         * Name and value go straight to Firebase without checks or conversion.
         */
        @JavascriptInterface
        public void setUserProperty(String name, String value) {
            Logger.debug("FirebaseAnalytics page_view setUserProperty name = " + name + "Value = " + value);
            mAnalytics.setUserProperty(name, value);
        }

        /**
         * Turns a flat JSON object string into a Bundle, keeping only string, int and double
         * values.
         */
        private Bundle bundleFromJson(String params) {
            // Null or empty input gives an empty bundle without any parsing.
            if (TextUtils.isEmpty(params)) {
                return new Bundle();
            }
            Bundle result = new Bundle();
            try {
                // A parse failure jumps to the catch block, which returns an empty bundle, so
                // partly parsed keys are thrown away.
                JSONObject paramObject = new JSONObject(params);
                Iterator<String> paramIterator = paramObject.keys();
                while (paramIterator.hasNext()) {
                    String key = paramIterator.next();
                    // Values come back as org.json types: "abc" as String, 3 as Integer, 1.5 as
                    // Double, while true, nested objects, arrays and JSON null fall to the else
                    // branch.
                    Object value = paramObject.get(key);
                    // For example {"a":"x","n":3,"f":1.5,"b":true} gives a string a, an int n and
                    // a double f, and b is skipped with a debug line.
                    if (value instanceof String) {
                        result.putString(key, (String) value);
                    } else if (value instanceof Integer) {
                        result.putInt(key, (Integer) value);
                    } else if (value instanceof Double) {
                        result.putDouble(key, (Double) value);
                    } else {
                        // Skipped values are only written to the debug log; the remaining keys are
                        // still sent.
                        Logger.debug("Value for key " + key + " not one of [String, Integer, Double]");
                    }
                }
            } catch (JSONException exception) {
                // Returns a new empty bundle instead of result, so keys added before the failure
                // are not sent.
                Logger.debug("Failed to parse JSON, returning empty Bundle." + exception);
                return new Bundle();
            }
            return result;
        }
    }
}
