/*
 * Holds the app's shared constants as fields of one interface: intent and preference keys, numeric
 * codes for screens, categories, search types and schemes, analytics names, server URLs and
 * String.format templates. Every field of an interface is implicitly public static final. Most are
 * compile-time constants that javac copies into each class that reads them, so changing one means
 * rebuilding those readers. isDebug, environmentFlag, S_PARAM_T_LOGIN, S_BACK_PARAM_T_LOGIN and
 * ALL_CATEGORY are not. They are set once, when the interface is initialized, and the first four
 * follow EnvResolver.isDebugBuild().
 */
package com.welterel.shufoo.android.constants;

import com.welterel.shufoo.android.util.EnvResolver;

/**
 * 定数クラス
 */
public interface Constants extends ConstantsRoot {

    /**
     * Set by a method call, so this is not a compile-time constant: it is read at run time and
     * fixed once the interface is initialized. S_PARAM_T_LOGIN and S_BACK_PARAM_T_LOGIN pick their
     * value from it, so they follow the same build type.
     */
    boolean isDebug = EnvResolver.isDebugBuild();
    /**
     * Computed by the same call as isDebug, so the two flags always hold the same value.
     */
    boolean environmentFlag = EnvResolver.isDebugBuild();

    // タグ
    String TAG = "shufoo";

    /**
     * Screen codes are distinct but not contiguous: 1, 5 and 14 are unused and
     * ACTIVITY_FIRST_RUNNING jumps to 99. A new code must not reuse any listed value, or a switch
     * over them will not compile.
     */
    int ACTIVITY_SEARCH = 0;
    int ACTIVITY_FAVORITE = 2;
    int ACTIVITY_SETTING = 3;
    int ACTIVITY_SHOP_INFO = 4;
    int ACTIVITY_VIEWER = 6;
    int ACTIVITY_FIRST_TOUR = 7;
    int ACTIVITY_CHIRASHI_POST = 8;
    int ACTIVITY_MYPAGE = 9;
    int ACTIVITY_MYPAGE_PUSH = 10;
    int ACTIVITY_CHIRASHI = 11;
    int ACTIVITY_MYPAGE_FORCE = 12;
    int ACTIVITY_META_LIST = 13;
    /**
     * Sits out of numeric order among its neighbours; its value is 99, not 14.
     */
    int ACTIVITY_FIRST_RUNNING = 99;
    int ACTIVITY_KOKOCHIRA = 15;
    int ACTIVITY_MEMO = 16;
    int ACTIVITY_SEARCHSHOP = 17;
    int ACTIVITY_OTOKU = 18;
    int ACTIVITY_HOME = 19;
    int ACTIVITY_NOTIFICATION = 20;
    int ACTIVITY_SHOP = 21;
    // カテゴリIDとコード
    int CATEGORY_01 = 0;
    /**
     * The suffix of each CATEGORY_ name is its row in ALL_CATEGORY, not its code. CATEGORY_07 is
     * 105 while CATEGORY_08 is 104. ALL_CATEGORY lists CATEGORY_01 to CATEGORY_32 in suffix order,
     * each as {String.valueOf(code), name}, so row index i holds CATEGORY_(i+1). For example, row
     * 4 is {"103", the home-centre name}. CATEGORY_01 is 0 for "all", and the other 31 codes are
     * distinct values from 101 to 132.
     */
    int CATEGORY_02 = 101;
    int CATEGORY_03 = 102;
    int CATEGORY_05 = 103;
    int CATEGORY_07 = 105;
    int CATEGORY_08 = 104;
    int CATEGORY_10 = 106;
    int CATEGORY_12 = 116;
    int CATEGORY_16 = 118;
    int CATEGORY_18 = 117;
    int CATEGORY_20 = 121;
    int CATEGORY_21 = 122;
    int CATEGORY_26 = 113;
    int CATEGORY_22 = 112;
    int CATEGORY_23 = 114;
    int CATEGORY_24 = 119;
    int CATEGORY_31 = 130;
    int CATEGORY_29 = 131;
    int CATEGORY_30 = 132;
    int CATEGORY_09 = 108;
    int CATEGORY_17 = 125;
    int CATEGORY_19 = 124;
    int CATEGORY_25 = 123;
    int CATEGORY_32 = 127;
    int CATEGORY_28 = 126;
    int CATEGORY_14 = 128;
    int CATEGORY_04 = 107;
    int CATEGORY_27 = 129;
    int CATEGORY_11 = 115;
    int CATEGORY_15 = 111;
    int CATEGORY_06 = 109;
    int CATEGORY_13 = 110;
    // 変数値
    String KEY_TITLE = "key_title_";//保存用タイトル
    /**
     * Like KEY_TITLE, this value ends in an underscore, and that underscore is part of every key
     * built from it.
     */
    String KEY_URL = "key_url_";//保存用URL
    String KEY_NOTICE_BADGE_ON = "key_notice_badge_on";//お知らせのバッジを表示するか
    String KEY_LAST_LOGIN_DAY = "key_last_login_day";
    String KEY_NOTIFY_PAGE_TYPE = "key_notify_page_type";//お知らせのタイプ
    String KEY_API_CONTENTS = "APIContents";
    String KEY_SELECTED_SHOP_ID = "key_selected_shop_id";
    String KEY_SERVER_TIME_DIFF = "key_server_time_diff_";
    String KEY_TUTORIAL_ENDED = "key_tutorial_ended_";
    String KEY_SHUFOO_NOTICE_PUSH_STATUS = "Shufoo_Notice_Push_Status";
    String ERROR_HTML = "file:///android_asset/default.html";
    String KEY_LAT = "lat";
    String KEY_LNG = "lng";
    String KEY_ANDROID_ID = "androidId";
    String KEY_DIFF = "diff";

    /**
     * Keys whose values start with a capital letter (Activity, Category, SearchType) differ by
     * case from the lowercase key_ family, and string comparison is case-sensitive.
     */
    String KEY_ACTIVITY = "Activity";
    String KEY_CATEGORY = "Category";
    String KEY_SEARCH_TYPE = "SearchType";

    //FROM
    String KEY_FROM_CALENDAR_FLG = "from_calendar_flg";
    String KEY_FROM_EXTERNAL_LINK = "key_from_external_link";
    String KEY_ALLNOTIFY_PUSH = "key_allnotify_push";
    String KEY_FAVORITE_FROM_PUSH = "key_favorite_from_push_";
    String KEY_CALENDAR_FROM_PUSH = "key_calendar_from_push";
    String KEY_RECOM_FROM_PUSH = "key_recom_from_push_";//お知らせのレコメンド
    String KEY_NOTICE_FROM_PUSH = "key_notice_from_push";
    String KEY_MINI_FROM_PUSH = "key_mini_from_push_";
    String KEY_MINI_FAVORITE = "key_mini_favorite_";
    String KEY_TIMELINE_FROM_PUSH = "key_timeline_from_push";
    String KEY_SUMMARY_FROM_PUSH = "key_summary_from_push";
    String KEY_ETC_FROM_PUSH = "key_etc_from_push";
    String KEY_FROM_SETTING = "key_from_setting";
    String KEY_OPEN_PREPANE = "key_open_prepane";
    String KEY_OPEN_MEMO = "key_open_memo";
    String KEY_KOKOCHIRA_LATEST_DATA = "key_kokochira_latest_data_";//latest
    String KEY_KOKOCHIRA_ID = "key_kokochira_id_";//kokochiraId
    String KEY_KOKOCHIRA_PUSH = "key_kokochira_push_";//kokochira from push
    String KEY_PRESENT_ID = "key_present_id_";//present Id
    String KEY_PUSH_ID = "key_push_id";
	String KEY_POP_TO_ROOT = "poptoroot";
    String KEY_MINI_TYPE = "key_mini_type_";
    String KEY_INFO_FROM_PUSH = "key_info_from_push";
    String KEY_INFO_PUSH_STATUS = "Info_Push_Status";
    String KEY_CALL_NOTICE = "key_call_notice";
    String KEY_MYAREA_SET = "myareaset";
    String KEY_MOVE_TO_MYAREA_SEARCH = "movetomyareasearch";

    // スキーム関連
    String KEY_SCHEME = "scheme";
    String KEY_SCHEME_TYPE = "schemetype";
    String KEY_SCHEME_MODAL = "key_scheme_modal_";
    String KEY_CATEGORY_NAME = "key_category_name_";
    String KEY_VIEWER_TO_OTHER_TAB = "key_viewer_to_other_tab_";
    String KEY_VIEWER_TO_MYPAGE_PAGENAME = "key_viewer_to_mypage_pagename_";
    String KEY_FROM_PUSH_CALENDAR = "key_from_push_calendar";

    String KEY_ADDRESS = "address";
    String KEY_SHOP_ID = "shopid";
    String KEY_CHIRASHI_LIST = "chirashiList";
    String KEY_INSTALLED = "key_installed_";

    // Viewer → Mi チラ リスト画面ループ用
    String KEY_LIST_LOOP_FLG = "listloopflg";

    String KEY_MODAL_BY_VIEWER = "key_modal_by_viewer_";

    // マイエリア
    String KEY_CURRENT_POSITION = "currentPosition";
    String KEY_MYAREA_ADDRESS = "myareaaddress";

    String KEY_FAV_SYNC_STATUS = "Fav_Sync_Status_";

    // プッシュ登録
    String KEY_REGISTRATION_ID = "RegistrationId";
    String KEY_SAVED_REG_ID = "key_saved_reg_id";
    String KEY_SAVED_REG_ID_PREF = "key_saved_reg_id_pref";
    String KEY_SAVE_SUID = "key_save_suid";

    // 起動バージョンKEY
    String KEY_INITIALIZATION = "key_initialization_execution_";
    String KEY_INITIALIZED = "key_initialized_";
    String KEY_FIRST_ACTIVATION = "key_first_activation_";
    String KEY_7_1_0_FIRST_RUNNING = "key_7_1_0_first_running_";
    String KEY_7_2_2_FIRST_RUNNING = "key_7_2_2_first_running_";
    String KEY_4_X_X_FIRST_RUNNING = "key_4_X_X_first_running_";
    String KEY_RECEIPT_CAMERA_FIRST_VISIBLE = "key_receipt_camera_first_visible";

    // 暗号化されたパラメータ s（ビルド種別で切り替え）
    String S_PARAM_T_LOGIN = Constants.isDebug ? "uM4wG+MQSt8gqoHv9RNw4A==" : "0kRSNsbGo/Z2p0bbRF6uAg==";

    // 暗号化されたパラメータ s_back（ビルド種別で切り替え）
    String S_BACK_PARAM_T_LOGIN = Constants.isDebug ? "7XZyO866Oeqxtg9mMXwPeA==" : "TkAtUewvlkrwuW/3O0Jb0w==";


    // Intent extra KEY
    String LOGIN_KEY_BASIC_S = "s";
    /**
     * Key names of intent extras. The matching values for "s" and "s_back" are S_PARAM_T_LOGIN and
     * S_BACK_PARAM_T_LOGIN, chosen by build type.
     */
    String LOGIN_KEY_BASIC_S_BACK = "s_back";
    String LOGIN_KEY_BASIC_URL_PARAM = "url_param";
    String LOGIN_KEY_BASIC_NET_ID = "net_id";

    /**
     * Both schemes begin with LOGIN_SCHEME_BASE ("shufootsite"), so a prefix test on the base
     * matches the top scheme and the back scheme alike.
     */
    String LOGIN_SCHEME_TOP = "shufootsitetop://";
    String LOGIN_SCHEME_BACK = "shufootsiteback://";



    // スキーム
    String LOGIN_SCHEME_BASE = "shufootsite";

    /**
     * Result prefix text compared as a string, including its trailing underscore.
     */
    String LOGIN_SCHEME_SUCCESS_NUM = "00_";


    // ログイン結果
    String LOGIN_STATUS_T = "t";
    /**
     * Login results are single lowercase letters, "t" or "f".
     */
    String LOGIN_STATUS_F = "f";


    String LOGIN_NET_ID = "2126";

    String T_LOGIN_USERNAME = "adgj";
    String T_LOGIN_PW = "mptw";


    /**
     * The suffix does not give the value. FRAGMENT_ID_0 and FRAGMENT_ID_4 both equal 4, so a
     * switch cannot use both as separate case labels. FRAGMENT_ID_8 is 2 and FRAGMENT_ID_1 is 0.
     */
    int FRAGMENT_ID_0 = 4;
    int FRAGMENT_ID_1 = 0;
    int FRAGMENT_ID_2 = 1;
    int FRAGMENT_ID_3 = 3;
    int FRAGMENT_ID_4 = 4;
    int FRAGMENT_ID_5 = 5;
    int FRAGMENT_ID_6 = 6;
    int FRAGMENT_ID_7 = 7;
    int FRAGMENT_ID_8 = 2;

    /**
     * Two shop-detail version numbers. API_SHOP has a version=%s slot that a number like these can
     * fill.
     */
    int SHOP_INFO_DEFAULT_VERSION = 1;
    int SHOP_INFO_VERSION = 2;

    String INFORMATION_DEFAULT_FRAGMENT = "shop-news";

    // カテゴリーごとの名称[ID, Name]
    String[][] ALL_CATEGORY = {{String.valueOf(CATEGORY_01), "すべて"},
            {String.valueOf(CATEGORY_02), "スーパー"},
            {String.valueOf(CATEGORY_03), "食品・菓子・飲料・酒・日用品・コンビニ"},
            {String.valueOf(CATEGORY_04), "ドラッグストア"},
            {String.valueOf(CATEGORY_05), "家具・ホームセンター"},
            {String.valueOf(CATEGORY_06), "家電店"},
            {String.valueOf(CATEGORY_07), "ショッピングセンター・百貨店"},
            {String.valueOf(CATEGORY_08), "ファッション"},
            {String.valueOf(CATEGORY_09), "キッズ・ベビー・おもちゃ"},
            {String.valueOf(CATEGORY_10), "眼鏡・コンタクト・ケア用品"},
            {String.valueOf(CATEGORY_11), "車・バイク"},
            {String.valueOf(CATEGORY_12), "スポーツ用品・自転車"},
            {String.valueOf(CATEGORY_13), "携帯・通信・家電"},
            {String.valueOf(CATEGORY_14), "通販・ネットショップ"},
            {String.valueOf(CATEGORY_15), "花・ギフト・手芸"},
            {String.valueOf(CATEGORY_16), "本・雑誌・音楽・DVD・映画・ゲーム"},
            {String.valueOf(CATEGORY_17), "リサイクル"},
            {String.valueOf(CATEGORY_18), "ヘルス&ビューティ・フィットネス"},
            {String.valueOf(CATEGORY_19), "マンション・戸建・リフォーム・レンタル収納"},
            {String.valueOf(CATEGORY_20), "旅行・ホテル・リゾート"},
            {String.valueOf(CATEGORY_21), "学習塾・カルチャー・教育・教習所"},
            {String.valueOf(CATEGORY_22), "レストラン・デリバリー・外食"},
            {String.valueOf(CATEGORY_23), "フォト・プリントサービス"},
            {String.valueOf(CATEGORY_24), "アミューズメント"},
            {String.valueOf(CATEGORY_25), "保険・共済・金融"},
            {String.valueOf(CATEGORY_26), "冠婚葬祭・イベント"},
            {String.valueOf(CATEGORY_27), "プレゼントキャンペーン・クーポン"},
            {String.valueOf(CATEGORY_28), "TV局・新聞社・フリーペーパー・その他"},
            {String.valueOf(CATEGORY_29), "生活・くらし"},
            {String.valueOf(CATEGORY_30), "政党・政治"},
            {String.valueOf(CATEGORY_31), "郵便局"},
            {String.valueOf(CATEGORY_32), "Shufoo!お知らせ"}
    };



    // 定数系
    String MESSAGE_LOADING = "読み込み中";
    /**
     * User-facing Japanese messages. The full text is inlined into callers at compile time.
     */
    String MESSAGE_CONNECTING = "設定中です";

    String MESSAGE_DATA_ERROR = "情報の取得ができませんでした";
    String MESSAGE_GETING_LOCATION = "現在地を取得中";
    String MESSAGE_SETTING_ERROR = "設定できませんでした";
    /**
     * The limit of 100 is written into the text itself, so changing MAX_FAV_SHOP does not change
     * this message.
     */
    String MESSAGE_FAV_EXCEEDED = "登録上限の100件を超えました。この店舗を登録するためには、[お気に入り店舗の管理]で、他の店舗を解除してください";
    /**
     * Concatenation of literals is still a constant expression, so this string is built by javac.
     * The \n pairs put a blank line between the lead sentence and the two bullet lines.
     */
    String MESSAGE_LOCATE_ERROR =
            "位置情報が取得できませんでした\n\n" + "・位置情報サービスをオンにしてください\n" +
                    "・電波状況の良い環境でご利用ください";
    String BUTTON_NAME_BACK = " 戻る ";

    //メモ状態コード
    String MEMO_STATUS_CD_N = "N";
    /**
     * Memo status codes are one-letter strings: N, C, D and R.
     */
    String MEMO_STATUS_CD_C = "C";
    String MEMO_STATUS_CD_D = "D";
    String MEMO_STATUS_CD_R = "R";

    // メモ履歴種別コード
    int MEMO_LOG_TYPE_CD_1 = 1;
    /**
     * Memo history type codes run from 1 to 3.
     */
    int MEMO_LOG_TYPE_CD_2 = 2;
    int MEMO_LOG_TYPE_CD_3 = 3;

    String MEMO_APP_PACKAGENAME = "jp.fujitane.android.shoppingmemo";
    String MEMO_APP_STORE_URL = "market://details?id=" + MEMO_APP_PACKAGENAME;

    // 検索から出す場合のID
    int SEARCH_TYPE_GPS = 0;
    /**
     * Each search type has a separate history code, and no fixed offset links the two: GPS goes
     * from 0 to 8, ZIPCODE from 4 to 10, AREA from 2 to 9, SHOPNAME from 6 to 11, MYAREA from 20
     * to 22, and ADDRESSINFO_VIEWER from 25 to 26. All 19 search type values are distinct.
     */
    int SEARCH_TYPE_ZIPCODE = 4;
    int SEARCH_TYPE_AREA = 2;
    int SEARCH_TYPE_SHOPNAME = 6;
    int SEARCH_TYPE_GPS_HISTORY = 8;
    int SEARCH_TYPE_ZIPCODE_HISTORY = 10;
    int SEARCH_TYPE_AREA_HISTORY = 9;
    int SEARCH_TYPE_SHOPNAME_HISTORY = 11;
    int SEARCH_TYPE_FAVORITE = 40;
    /**
     * The explicit public adds nothing, because interface fields are public static final anyway.
     */
    public int SEARCH_TYPE_SHOPINFO_FAVORITE = 13;
    public int SEARCH_TYPE_SHOPINFO_MINI = 36;
    public int SEARCH_TYPE_SHOPINFO_OTHER = 32;
    public int SEARCH_TYPE_VIEWER_URI = 37;
    public int SEARCH_TYPE_CAMPAIGN_COUPON = 38;
    public int SEARCH_TYPE_TITLE_CATEGORY = 39;
    public int SEARCH_TYPE_MYAREA = 20;
    public int SEARCH_TYPE_MYAREA_HISTORY = 22;
    public int SEARCH_TYPE_ADDRESSINFO_VIEWER = 25;
    public int SEARCH_TYPE_ADDRESSINFO_VIEWER_HISTORY = 26;

    /**
     * Held as text, so numeric use needs Integer.parseInt("30"), which gives 30.
     */
    String MAX_HISTORY = "30";
    /**
     * Two counts used as plain ints: 100 results and 34.
     */
    int NUMBER_OF_BELRALOR_API_RESULT = 100;
    int NUMBER_OF_BELRALOR_API_SEARCH = 34;

    // マイエリア設定
    int TYPE_GPS = 1;
    /**
     * Area-setting source types from 1 to 4, separate from the SEARCH_TYPE_ codes.
     */
    int TYPE_MYAREA = 2;
    int TYPE_FAVORITE = 3;
    int TYPE_SHOP = 4;

    // トラッキング用
    String TRACK_ACTION_MEMO_SEE = "メモ見る";
    /**
     * Action labels are Japanese strings, so they are compared by exact text.
     */
    String TRACK_ACTION_MEMO_CLOSE = "メモを閉じる";
    String TRACK_ACTION_FAV_COUPON_MEMO_ADD = "お気に入りクーポンお買い物メモクリップタップ";
    String TRACK_ACTION_FAV_COUPON_SHOP_ADD = "お気に入りクーポン店舗登録タップ";
    String TRACK_ACTION_FAV_COUPON_USE = "お気に入りクーポンを使うタップ";
    String TRACK_ACTION_T_CONNECT_CANCEL_DELETE = "Tポイント連携解除_削除するタップ";

    /**
     * The value starts with a space. A search for it in a cookie string only matches where the
     * name follows a space, not at index 0.
     */
    String COOKIE_PARAM = " pnt_auth=";

    // 登録上限値
    int MAX_FAV_SHOP = 100; // お気に入り店舗登録数
    /**
     * Same as the other fields, despite the public static final written here.
     */
    public static final int FAVORITE_SUMMARY = 50;
    int MAX_CLIP_CHIRASHI = 50; // チラシクリップ累計


    // お買い物メモ
    int MEMO_FAVORITE_ADD_MAX = 100; // お気に入り店舗登録数
    /**
     * The memo favorite limit of 100 matches MAX_FAV_SHOP by value but is a separate constant.
     */
    int MEMO_MEMO_ADD_MAX = 50; // メモ自動登録数

    int TICKER_TYPE_NONE = 0;
    /**
     * Ticker types run from 0 (none) to 3 (new).
     */
    int TICKER_TYPE_TODAY_LIMIT = 1;
    int TICKER_TYPE_TODAY_END = 2;
    int TICKER_TYPE_NEW = 3;

    // API系インターバル
    int DELAY = 500;

    // タイムアウト（ミリ秒）
    int API_TIMEOUT = 60000;
    /**
     * In milliseconds, per the comment above: 60000 is 60 s for API calls, 10000 is 10 s for GPS,
     * and the 30000 values are 30 s.
     */
    int GPS_TIMEOUT = 10000;
    int INFEED_TIMEOUT = 30000;
    int T_SITE_TIMEOUT = 30000;
    int WEBVIEW_TIMEOUT = 30000;
    int SAIJI_SPLASH_TIMEOUT = 10000;
    // リンクエリア描画
    int LINK_AREA_BACK_ALPHA = 60;
    /**
     * Color stored as a "0x" hex string with no alpha byte. Integer.decode accepts the prefix, so
     * Integer.decode("0xDC2E1A") gives 14429722. The alpha value is kept apart in
     * LINK_AREA_BACK_ALPHA.
     */
    String LINK_AREA_BACK_COLOR = "0xDC2E1A";
    float LINK_AREA_BORDER_WIDTH = 0.8F;
    float LINK_AREA_BORDER_WIDTH_THICK = 2.4F;
    /**
     * Link style codes are strings, "5" and "6", not ints.
     */
    String LINK_STYLE_THICK_LINE = "5";//太い線
    String LINK_STYLE_TRANSPARENT = "6";//透過
    /**
     * The border alpha is kept apart from LINK_AREA_BORDER_COLOR, for which Integer.decode gives
     * 16711680.
     */
    int LINK_AREA_BORDER_ALPHA = 179;
    String LINK_AREA_BORDER_COLOR = "0xFF0000";
    /**
     * Default delivery minute and time are plain ints, 0 and 1.
     */
    int DEFAULT_DELIVERY_MINUTE = 0;
    int DEFAULT_DELIVERY_TIME = 1;
    // 連携アプリ値
    String GOOGLE_NOW_CLIENT_ID = "YOUR_GOOGLE_CLIENT_ID";//	GoogleNow連携用
    String TREASURE_DATA_API_WRITE_ONLY_KEY = "YOUR_TREASURE_DATA_WRITE_ONLY_KEY";
    /**
     * All three notice defaults start false.
     */
    boolean DEFAULT_NOTICE_FLAG = false;
    boolean DEFAULT_LEAVE_FLAG = false;
    boolean DEFAULT_NOT_NOTICE_FLAG = false;
    /**
     * A time string in HH:mm:ss form, one hour.
     */
    String LIMIT_SLEEP_TIME = "01:00:00";
    /**
     * A double; 0.1 cannot be represented exactly in binary, so equality tests against computed
     * values may fail.
     */
    double DIFF = 0.1;

    // ページのレイアウト種別
    int PAGE_STYLE_TYPE_ONE = 1;
    /**
     * Page layout types from 1 to 3.
     */
    int PAGE_STYLE_TYPE_TWO_SINGLE = 2;
    int PAGE_STYLE_TYPE_TWO_DOUBLE = 3;



    // Shufoo Schemes
    int SCHEME_FAV_TOP = 5;
    /**
     * Across the app schemes (5, 6, 7, 12), the point-book schemes (1, 2, 3, 4, 8, 9),
     * SCHEME_KOKOCHIRA (10) and SCHEME_SMART_RECEIPT (11), each value from 1 to 12 is used exactly
     * once, so a switch can cover every group together.
     */
    int SCHEME_MINI_TOP = 6;
    int SCHEME_SETTING = 7;
    int SCHEME_TSITE_CONNECT = 12;



    // ポイント通帳 schemes
    int SCHEME_POINT_LAUNCH_PAGE = 4;
    /**
     * The numbers follow no declaration order: MEMBER_ADD is 1 and LAUNCH_PAGE is 4.
     */
    int SCHEME_POINT_MEMBER_ADD = 1;
    int SCHEME_POINT_MAIL_MODIFY = 3;
    int SCHEME_POINT_PASSWORD_REMIND = 2;
    int SCHEME_POINT_LAUNCH_LOGOFF = 8;
    int SCHEME_POINT_PRESENT_DETAIL = 9;

    int SCHEME_KOKOCHIRA = 10;
    /**
     * public static final is redundant here.
     */
    public static final int SCHEME_SMART_RECEIPT = 11;

    // trackaction 文字列

    String MEMO_APP_ACTIVITY = "jp.fujitane.android.shoppingmemo.ShoppingMemoActivity";
    /**
     * Each TRACK_ACTION_ID_STR_n label pairs with TRACK_ACTION_ID_n, the number n.
     */
    String TRACK_ACTION_ID_STR_1 = "メモ追加";
    int TRACK_ACTION_ID_1 = 1;
    String TRACK_ACTION_ID_STR_2 = "メモ削除";
    int TRACK_ACTION_ID_2 = 2;
    /**
     * NO and YES are 0 and 1.
     */
    int NOTICE_FROM_SHUFOO =	51	;
    int NO = 0;
    int YES = 1;

    // Webキー
    String WEB_KEY_SETTING = "100";
    /**
     * Web keys are numeric strings from "100" to "106". "103" is not defined.
     */
    String WEB_KEY_FREE_WORD = "101";
    String WEB_KEY_MENU = "102";
    String WEB_KEY_COUPON = "104";
    String WEB_KEY_SAIJI_CHIRASHI_LINK = "105";
    String WEB_KEY_SETTING_CONTACT = "106";

    /**
     * Channel and page names are Japanese literals. Analytics receives the exact text, so renaming
     * one changes the reported value.
     */
    String CHANEL_SHOPPING_MEMO = "メモ設定件数";
    // sitecatalyst 固有
    String CHANNEL_RCP = "RCP";
    String CHANNEL_COUPON = "クーポン";
    String CHANNEL_SETTING = "設定変更";

    String CHANNEL_INIT = "初回";

    /**
     * Lowercase ASCII page identifiers, unlike the Japanese PAGE_ names below.
     */
    String PAGE_SMRC_LINKOUT = "smrc_linkout";
    String PAGE_SMRC_APP_LAUNCH = "app_kidou";
    String PAGE_SMRC_SMRC_LAUNCH = "smrc_kidou";

    // ページ名
    String PAGE_ANNOUNCEMENT = "広告";
    /**
     * Some page constants share text. PAGE_BROWSER_WEB equals PAGE_WEB.
     * PAGE_KOKOCHIRA_WEB_INDIVIDUAL, PAGE_POPINFO_SETTING and PAGE_TITLE_POPINFO are all "ココチラ". A
     * reported page name therefore cannot tell these constants apart.
     */
    String PAGE_BROWSER_WEB = "ブラウザ";
    String PAGE_CHIRASHI = "チラシビューア";
    String PAGE_CHIRASHI_CLIP_COMPLETE = "キリトリ完了";
    String PAGE_CHIRASHI_WEB = "チラシ";
    String PAGE_CONNECT_ERROR = "通信エラーページ";
    /**
     * Same text as PAGE_TITLE_TODAY_DELIVERY_TIME; PAGE_DELIVERY_TIME_TOMORROW likewise equals
     * PAGE_TITLE_TOMORROW_DELIVERY_TIME.
     */
    String PAGE_DELIVERY_TIME = "今日の新着チラシ";
    String PAGE_DELIVERY_TIME_TOMORROW = "明日の新着チラシ";
    String PAGE_FAVORITE = "お気に入り";
    String PAGE_FAVORITE_EDIT = "お気に入り店舗の管理";
    String PAGE_FAVORITE_EDIT_0 = "お気に入り0件";
    String PAGE_FAVORITE_EDIT_2 = "お気に入り店舗管理";
    String PAGE_FAVORITE_LIST = "お気に入り店舗一覧";
    String PAGE_FAVORITE_SHOP_REGISTER = "初回お気に入り登録";
    String PAGE_FAVORITE_SHOP_SETTING = "お気に入り店舗の新着情報";
    String PAGE_FAV_COUPON_OPEN = "お気に入りクーポン詳細";
    String PAGE_FAV_COUPON_USED = "お気に入りクーポン利用完了";
    String PAGE_GARAPON = "garapon";
    String PAGE_INFO = "ヘルプ・その他";
    String PAGE_KOKOCHIRA_MSG_LIST = "ココチラ一覧";
    String PAGE_KOKOCHIRA_WEB_INDIVIDUAL = "ココチラ";
    String PAGE_KOKOCHIRA_WEB_LIST = "店舗ココチラ";
    String PAGE_LAUNCH = "起動";
    String PAGE_LAUNCH_IMAGE = "起動画像";
    String PAGE_LINK_XML = "リンクXML";
    String PAGE_MEMO_CHIRASHI_CLIP = "キリトリ画像表示";
    String PAGE_META_DETAIL = "メタ商品・イベント詳細表示";
    String PAGE_MINICHIRASHI_SETTING = "新着タイムライン";
    String PAGE_MINICHIRASHI_WEB = "タイムライン";
    String PAGE_MYPAGE = "マイページ";
    String PAGE_MY_AREA = "Myエリア設定";
    String PAGE_MY_AREA_INITIALIZING = "初期設定Myエリアを設定してね";
    String PAGE_MY_AREA_MINICHIRASHI = "マイエリア_タイムライン";
    String PAGE_NONE = "なし";
    String PAGE_PASSBOOK_ERROR = "ポイント通帳エラー表示";
    String PAGE_PASSBOOK_TOP = "ポイント通帳TOP";
    String PAGE_PICK_UP_DETAIL = "ピックアップ詳細";
    String PAGE_POPINFO_SETTING = "ココチラ";
    String PAGE_RECEIPT_CAM_CONFIRM = "RCP_カメラ_撮影後確認";
    String PAGE_RECEIPT_CAM_HELP = "RCP_カメラ_ヘルプ";
    String PAGE_RECEIPT_CAM_PERM = "RCP_カメラ_写真許可";
    String PAGE_RECEIPT_CAM_TAKE = "RCP_カメラ_撮影";
    String PAGE_RECEIPT_CAM_TUTORIAL = "RCP_カメラ_チュートリアル";
    String PAGE_RECEIPT_SETTINGS = "RCP_カメラ_設定許可";
    String PAGE_RECEIPT_STORAGE_PERM = "RCP_カメラ_アクセス許可";
    String PAGE_SEARCH_AREA = "エリアから探す";
    String PAGE_SEARCH_CATEGORY = "カテゴリから探す";
    String PAGE_SEARCH_NON_SHOP_TAB = "検索_郵便番号住所駅名";
    String PAGE_SEARCH_SHOP = "検索";
    String PAGE_SEARCH_SHOPNAME = "店舗名から探す";
    String PAGE_SEARCH_SHOP_CATEGORY = "検索_カテゴリ";
    String PAGE_SEARCH_SHOP_TAB = "検索_店舗名";
    String PAGE_SHOP = "店舗詳細";
    String PAGE_SHOPPING_ITEM_ADD = "アイテムを追加";
    String PAGE_SHOPPING_MEMO = "メモ";
    String PAGE_SHOPPING_MEMO_CLIP = "メモクリップ";
    String PAGE_SHOPPING_MEMO_CLIP_0 = "メモクリップ(0件)";
    String PAGE_SHOPPING_MEMO_FREEWORD = "メモフリーワード";
    String PAGE_SHUFOO_INFO_SETTING = "シュフーからのおすすめ情報";
    String PAGE_TIMELINE_SHOP = "タイムライン一覧(店舗)";
    String PAGE_TITLE_FAVORITE_SHOP = "お気に入り店舗の新着情報";
    String PAGE_TITLE_MINICHIRA = "新着タイムライン";
    String PAGE_TITLE_NOTICE = "おすすめDM";
    String PAGE_TITLE_POPINFO = "ココチラ";
    String PAGE_TITLE_TODAY_DELIVERY_TIME = "今日の新着チラシ";
    String PAGE_TITLE_TOMORROW_DELIVERY_TIME = "明日の新着チラシ";
    String PAGE_TOUR = "ツアー";
    String PAGE_TOUR_01 = "ツアー1";
    String PAGE_T_CONNECT_CANCEL_CONFIRM = "Tポイント連携解除_確認";
    String PAGE_T_PASSBOOK_DETAIL = "Tポイントカード詳細";
    String PAGE_WEB = "ブラウザ";

    // 変動データ用
    String SITECATALYST_PARAMETER_PAGE_NAME = "pageName";
    /**
     * Analytics variable names. The number in a constant's name is zero-padded, but the value is
     * not: SITECATALYST_PARAMETER_EVAR_01 holds "eVar1", not "eVar01".
     */
    String SITECATALYST_PARAMETER_CHANNEL = "channel";
    String SITECATALYST_PARAMETER_EVENTS = "events";
    String SITECATALYST_PRODUCTS = "products";
    String SITECATALYST_PARAMETER_EVAR_32 = "eVar32";
    String SITECATALYST_PARAMETER_EVAR_24 = "eVar24";
    String SITECATALYST_PARAMETER_EVAR_33 = "eVar33";
    String SITECATALYST_PARAMETER_EVAR_40 = "eVar40";
    String SITECATALYST_PARAMETER_EVAR_69 = "eVar69";
    String SITECATALYST_PARAMETER_EVAR_72 = "eVar72";
    String SITECATALYST_PARAMETER_EVAR_75 = "eVar75";

    String SITECATALYST_PARAMETER_EVAR_35 = "eVar35";
    String SITECATALYST_PARAMETER_EVAR_23 = "eVar23";
    String SITECATALYST_PARAMETER_EVAR_01 = "eVar1";
    String SITECATALYST_PARAMETER_EVAR_02 = "eVar2";
    String SITECATALYST_PARAMETER_EVAR_03 = "eVar3";
    String SITECATALYST_PARAMETER_EVAR_05 = "eVar5";
    String SITECATALYST_PARAMETER_EVAR_11 = "eVar11";
    String SITECATALYST_PARAMETER_EVAR_12 = "eVar12";
    String SITECATALYST_PARAMETER_EVAR_14 = "eVar14";
    String SITECATALYST_PARAMETER_EVAR_15 = "eVar15";
    String SITECATALYST_PARAMETER_EVAR_16 = "eVar16";
    String SITECATALYST_PARAMETER_EVAR_17 = "eVar17";
    String SITECATALYST_PARAMETER_EVAR_18 = "eVar18";
    String SITECATALYST_PARAMETER_EVAR_19 = "eVar19";
    String SITECATALYST_PARAMETER_EVAR_21 = "eVar21";
    String SITECATALYST_PARAMETER_EVAR_25 = "eVar25";
    String SITECATALYST_PARAMETER_EVAR_36 = "eVar36";
    String SITECATALYST_PARAMETER_EVAR_38 = "eVar38";
    String SITECATALYST_PARAMETER_EVAR_39 = "eVar39";
    String SITECATALYST_PARAMETER_EVAR_45 = "eVar45";
    String SITECATALYST_PARAMETER_EVAR_46 = "eVar46";
    String SITECATALYST_PARAMETER_EVAR_44 = "eVar44";
    String SITECATALYST_PARAMETER_EVAR_47 = "eVar47";
    String SITECATALYST_PARAMETER_EVAR_48 = "eVar48";
    String SITECATALYST_PARAMETER_EVAR_49 = "eVar49";
    String SITECATALYST_PARAMETER_EVAR_51 = "eVar51";
    String SITECATALYST_PARAMETER_EVAR_55 = "eVar55";


    /**
     * Prop names follow the same rule: PROP_05 holds "prop5".
     */
    String SITECATALYST_PARAMETER_PROP_32 = "prop32";
    String SITECATALYST_PARAMETER_PROP_24 = "prop24";
    String SITECATALYST_PARAMETER_PROP_33 = "prop33";
    String SITECATALYST_PARAMETER_PROP_40 = "prop40";
    String SITECATALYST_PARAMETER_PROP_69 = "prop69";
    String SITECATALYST_PARAMETER_PROP_72 = "prop72";
    String SITECATALYST_PARAMETER_PROP_75 = "prop75";
    String SITECATALYST_PARAMETER_PROP_23 = "prop23";
    String SITECATALYST_PARAMETER_PROP_01 = "prop1";
    String SITECATALYST_PARAMETER_PROP_02 = "prop2";
    String SITECATALYST_PARAMETER_PROP_03 = "prop3";
    String SITECATALYST_PARAMETER_PROP_05 = "prop5";
    String SITECATALYST_PARAMETER_PROP_11 = "prop11";
    String SITECATALYST_PARAMETER_PROP_12 = "prop12";
    String SITECATALYST_PARAMETER_PROP_14 = "prop14";
    String SITECATALYST_PARAMETER_PROP_15 = "prop15";
    String SITECATALYST_PARAMETER_PROP_16 = "prop16";
    String SITECATALYST_PARAMETER_PROP_18 = "prop18";
    String SITECATALYST_PARAMETER_PROP_19 = "prop19";
    String SITECATALYST_PARAMETER_PROP_21 = "prop21";
    String SITECATALYST_PARAMETER_PROP_25 = "prop25";
    String SITECATALYST_PARAMETER_PROP_38 = "prop38";
    String SITECATALYST_PARAMETER_PROP_39 = "prop39";
    String SITECATALYST_PARAMETER_PROP_45 = "prop45";
    String SITECATALYST_PARAMETER_PROP_46 = "prop46";
    String SITECATALYST_PARAMETER_PROP_44 = "prop44";
    String SITECATALYST_PARAMETER_PROP_47 = "prop47";
    String SITECATALYST_PARAMETER_PROP_48 = "prop48";
    String SITECATALYST_PARAMETER_PROP_49 = "prop49";
    String SITECATALYST_PARAMETER_PROP_51 = "prop51";
    String SITECATALYST_PARAMETER_PROP_55 = "prop55";

    /**
     * prop22 and the list names have no eVar counterpart here.
     */
    String SITECATALYST_PARAMETER_PROP_22 = "prop22";
    String SITECATALYST_PARAMETER_LIST1 = "list1";
    String SITECATALYST_PARAMETER_LIST3 = "list3";

    // マイページに加える時
    String SITECATALYST_PARAMETER_MYPAGE_INFO = "sc_vid=%s&sc_rsid=%s&sc_device=Android";

    /**
     * A page name defined away from the PAGE_ block above.
     */
    String PAGE_OTHER = "その他";

    String SITECATALYST_TPOINT = "tpoint";

    /**
     * Like the other key_ prefixes, this one ends in an underscore.
     */
    String KEY_MINI_GET_URL = "key_mini_get_url_";

    // プッシュ種別
    String PUSH_TYPE_ALLNOTIFY = "allnotify";
    /**
     * Several push types share a leading text: "info" begins "infologout", "info_announcement" and
     * "info_recommend"; "mini" begins "minifav" and "minimy". Matching must use equals, because
     * startsWith("info") would match four types.
     */
    String PUSH_TYPE_CHIRASHI = "chirashi";
    String PUSH_TYPE_FRESH = "fresh";
    String PUSH_TYPE_INFO = "info";
    String PUSH_TYPE_LOGOUT = "infologout";
    String PUSH_TYPE_MINI = "mini";
    String PUSH_TYPE_MINI_FAV = "minifav";
    String PUSH_TYPE_MINI_MY = "minimy";
    String PUSH_TYPE_NOTICE = "info_announcement";
    String PUSH_TYPE_RECOMMEND = "info_recommend";
    String PUSH_TYPE_SUMMARY = "favorite_summary";
    String PUSH_TYPE_TIMELINE = "favorite_timeline";
    String PUSH_TYPE_CALENDAR = "favorite_calendar";
    String PUSH_TYPE_TODAY = "myarea_today";
    String PUSH_TYPE_TOMORROW = "myarea_tomorrow";


    String REGULAR_EXPRESSION_PATTERN_HTML = "^(https?|ftp)(:\\/\\/[-_.!~*\\'()a-zA-Z0-9;\\/?:\\@&=+\\$,%#]+)$";

    /**
     * Single-character separators used as plain strings.
     */
    String LINE_SEPARATOR_COMMA = ",";
    String LINE_SEPARATOR_UNDERLINE = "_";
    /**
     * Base URLs that end in a slash, so a path can be appended directly.
     */
    String SERVER_MINICHIRASHI = "http://www.flyer-app.example/t/miniwv/";
    String SERVER_KOKOCHIRA = "http://www.flyer-app.example/t/kokochirawv/";
    String SINGLEQUATATION = "'";
    String DOUBLEQUATATION = "\"";
    /**
     * A quote is escaped by doubling it: with these, "it's" becomes "it''s".
     */
    String SINGLEQUATATION_ESCAPE = "''";
    String DOUBLEQUATATION_ESCAPE = "\"\"";

    // CSV解析用
    String REGEX_CSV_COMMA = ",(?=(([^\"]*\"){2})*[^\"]*$)";
    /**
     * Used with REGEX_CSV_COMMA, which splits only on commas followed by an even number of quotes
     * before the line ends, so commas inside quoted fields survive. a,"b,c",d splits into a, "b,c"
     * and d. This pattern then turns each doubled quote back into one: say ""hi"" becomes say
     * "hi".
     */
    String REGEX_DOUBLEQUOATATION ="\"\"";
    /**
     * Removes one quote at the start and one at the end of a field: "b,c" becomes b,c. A field
     * without surrounding quotes is left as it is.
     */
    String REGEX_SURROUND_DOUBLEQUATATION = "^\"|\"$";


    //マイエリア
    String CHANNEL_MY_AREA = "マイエリア";

    //お買い物メモ
    String CHANNEL_SHOPPING_MEMO = "お買物メモ";

    //ポイント通帳
    String CHANNEL_PASSBOOK = "ポイント通帳";

    /**
     * Preference keys for the point book. They use mixed case, so their exact spelling matters.
     */
    String KEY_POINT_MEMBER_ID = "Point_Member_Id";
    String KEY_POINT_ADD_TIME = "Point_Add_TIME";
    String KEY_POINT_TEMP_POINT = "Point_Temporary_Point";
    String KEY_POINT_AUTH_KEY = "Point_Auth_key";
    String KEY_POINT_SECURTY_ID = "Point_Security_Id";
    String SHUFOO_SERVER = ".flyer-app.example";
    String SHUFOO_POINT_SERVER = ".flyer-app.example/pnt/";

    /**
     * A full host name without a dot prefix, unlike SHUFOO_SERVER.
     */
    String SHUFOO_MYPAGE_COOKIE_SERVER = "www.flyer-app.example";

    // サーバーURL
    String API_ENCODING = "UTF-8";
    /**
     * URLs ending in "=" take their value by appending it. URLs containing %s are String.format
     * templates. String.format inserts arguments exactly as given, so any URL encoding with
     * API_ENCODING must be done before the call.
     */
    String API_CHIRASHI_LIST = "http://www.flyer-app.example/api/smartphone/chirashiListById.php?responseFormat=json&chirashiId=";
    String API_FAV_SHOP_LIST = "https://www.flyer-app.example/pnt/api/favoriteShopList.php?responseFormat=json";
    String API_FIRST_TOUR_PDCA = "http://www.flyer-app.example/contents/appli_tour_dux/initGroup.html?suid=%s&appVer=%s";
    String API_MYPAGE_OPEN = "http://www.flyer-app.example/contents/appli_mypageopen/mypageopen.json";
    /**
     * One %s slot, for the pntauth value.
     */
    String API_RECM_UNOPEN = "https://www.flyer-app.example/pnt/api/recommendUnopenedCount.php?responseFormat=json&pntauth=%s";
    /**
     * Two %s slots in this order: shopId, then version. A missing argument makes String.format
     * throw MissingFormatArgumentException.
     */
    String API_SHOP = "http://www.flyer-app.example/api/smartphone/shopDetailXML.php?shopId=%s&version=%s&kokochiraDisp=true&receiptDisp=true&metaDisp=true&metaSize=1";
    String DELIVERY_CHIRASHI_URL = "http://www.flyer-app.example/api/deliveryChirashi.php?responseFormat=json&mini=true";
    String SERVER_APP_INFO = "http://www.flyer-app.example/contents/update/appli/update_android.xml";
    String SERVER_POPINFO_AGREE = "http://www.flyer-app.example/contents/appli_tour_pdca/regular/agreement.html";
    String SERVER_PUSH = "https://www.flyer-app.example/t/flyerapp/push/regist_userdata_android.php";
    /**
     * Same text as URL_SEARCH_FOR_ADDRESS; SERVER_SEARCH_FOR_SHOPNAME likewise equals
     * URL_SEARCH_FOR_SHOPNAME.
     */
    String SERVER_SEARCH_FOR_ADDRESS = "http://www.flyer-app.example/t/shfapp/addresslist/?keyword=%s&version=2";
    String SERVER_SEARCH_FOR_SHOPNAME = "http://www.flyer-app.example/t/shfapp/shoplist/?keyword=%s&version=2";
    String SERVER_SHOPINFO = "http://www.flyer-app.example/api/smartphone/shopDetailXML.php";
    String URL_AGREE = "http://www.flyer-app.example/pnt/aboutAgreement.php";
    String URL_CALENDAR_TOP = "https://www.flyer-app.example/pnt/eventCalendarTop.php";
    String URL_EVENT_LIST = "https://www.flyer-app.example/pnt/eventList.php";
    String URL_GEO_KOKOCHIRA_DATA = "http://www.flyer-app.example/api/smartphone/getGeoKokochiraData.php?geoPointId=%s";
    String URL_INFORMATION = "http://www.flyer-app.example/pnt/privacyPolicy.php?forward=contactUser";
    String URL_LATEST_KOKOCHIRA_DATA = "http://www.flyer-app.example/api/smartphone/getLatestKokochiraData.php?kokoId=%s";
    String URL_MAILTO = "mailto:";
    /**
     * Geocoding request with one %s slot for the address. It asks for Japanese results limited to
     * Japan.
     */
    String URL_MAP_GET_ADDRESS = "http://maps.google.co.jp/maps/api/geocode/xml?address=%s&language=ja&sensor=true&components=country:jp";
    String URL_MYPAGE_TOP = "http://www.flyer-app.example/pnt/mypageTop.php";
    String URL_NOTICE_DATE = "http://www.flyer-app.example/t/deliverychirashi/servertime.php";
    /**
     * The secid value is appended to the end of the URL.
     */
    String URL_POINT_ADD_MEMBER = "https://www.flyer-app.example/pnt/memberAdd.php?secid=";
    String URL_POINT_MAIL_MODIFY = "https://www.flyer-app.example/pnt/mailModifyComplete.php?secid=";
    String URL_POINT_PASS_RESET = "https://www.flyer-app.example/pnt/passwordReset.php?secid=";
    String URL_POINT_SERVICE_AUTH = "https://www.flyer-app.example/pnt/api/checkAuth.php";
    String URL_POST_AD_CONTENTS = "http://www.flyer-app.example/contents/appli_premium_panel/premium_panel_android.xml";
    String URL_SAIJI_SPLASH = "http://www.flyer-app.example/t/flyerapp/splash/";
    String URL_SCHEME_PLAY_STORE = "market://";
    String URL_SCHEME_PLAY_STORE2 = "https://play.google.com/";
    String URL_SCHEME_SEARCH_FOR_ADDRESS = "shufooareasearch://";
    String URL_SCHEME_SEARCH_FOR_SHOPNAME = "shufooshopsearch://";
    /**
     * A keyword template with one %s slot.
     */
    String URL_SEARCH_FOR_ADDRESS = "http://www.flyer-app.example/t/shfapp/addresslist/?keyword=%s&version=2";
    String URL_SEARCH_FOR_SHOPNAME = "http://www.flyer-app.example/t/shfapp/shoplist/?keyword=%s&version=2";
    String URL_USAGE_V5 = "http://www.flyer-app.example/contents/about/Android/usage_v5.html";
    String LOCAL_FILE_CALENDAR_USE = "file:///android_asset/howto/html/howtoCalendar.html";

    // サムネイル画像パス
    String PATH_THUMB_FOR_LIST = "index/img/thumb/thumb_l.jpg";
    /**
     * These thumbnail paths have no leading slash, while PATH_THUMB_FOR_VIEWER starts with one, so
     * joining them to a base needs different handling.
     */
    String PATH_THUMB_FOR_LIST_M = "index/img/thumb/thumb_m.jpg";
    String PATH_THUMB_FOR_LIST_S = "index/img/thumb/thumb_s.jpg";
    String PATH_THUMB_FOR_VIEWER = "/index/img/thumb/thumb_sp.jpg";

    /**
     * A plain directory name with no slashes.
     */
    String RECEIPT_CAMERA_DIRECTORY = "receiptcamera";

    //ログ
    String URL_LOG = "http://log.flyer-app.example/log/s.gif?id=%s&suid=%s&shopid=%s&cid=%s&dev=Android&siteid=92&allianceId=%s&widgetId=%s";
    /**
     * The argument order is fixed by the template. URL_LOG takes 6 values (id, suid, shopid, cid,
     * allianceId, widgetId), and this login form adds mid as a seventh.
     */
    String URL_LOG_LOGIN = "http://log.flyer-app.example/log/s.gif?id=%s&suid=%s&shopid=%s&cid=%s&dev=Android&siteid=92&allianceId=%s&widgetId=%s&mid=%s";
    /**
     * Adds lat and lng after cid and before allianceId, for 8 values; the login form below adds
     * mid for 9. Passing lat and lng in another position shifts every later parameter.
     */
    String URL_LOG_WITH_AREA = "http://log.flyer-app.example/log/s.gif?id=%s&suid=%s&shopid=%s&cid=%s&dev=Android&siteid=92&lat=%s&lng=%s&allianceId=%s&widgetId=%s";
    String URL_LOG_WITH_AREA_LOGIN = "http://log.flyer-app.example/log/s.gif?id=%s&suid=%s&shopid=%s&cid=%s&dev=Android&siteid=92&lat=%s&lng=%s&allianceId=%s&widgetId=%s&mid=%s";
    /**
     * Seven slots: id, suid, shopid, cid, mid, widgetId and sec. "appli" is prepended to widgetId,
     * so "7" is sent as widgetId=appli7.
     */
    public static final String URL_LOG_POINT_SERVICE = "http://act.flyer-app.example/log/pnt.gif?id=%s&page=chirashi_view&suid=%s&dev=Android&shopid=%s&cid=%s&mid=%s&widgetId=appli%s&sec=%s";
    /**
     * One %s slot, for suid.
     */
    public static final String URL_DMP_TRACKING = "http://www.flyer-app.example/contents/appli_gc/index.html?suid=%s";
    /**
     * A fragment beginning with &, meant to be appended to a URL that already has a query string.
     */
    String KOKOCHIRA_LOG_PARAM_MEMBERID = "&memberId=%s";

    /**
     * Preference keys for the saved app version code and the saved version name.
     */
    String KEY_SAVED_APP_VER_CODE = "key_saved_app_ver_code";
    String KEY_SAVED_APP_VER = "key_saved_app_ver";
}
