/*
 * Runs the launch screen. On creation it applies one-time preference migrations and initializes
 * the analytics, ad and database libraries. It then turns the launch intent (a custom-scheme URL,
 * a dynamic link, push extras or beacon content) into a target key plus extras, which it writes
 * back into the activity's own intent. Several asynchronous jobs run in parallel: update check,
 * unopened-recommendation count, favorite new-flyer count, my-area prefecture lookup, terms check
 * and attribution loading, and each sets a completion flag. doStartActivity polls those flags
 * every 100 ms; once all are set it builds the destination intent from targetKey and the stored
 * extras, starts it and finishes this activity.
 */
package com.welterel.shufoo.android;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Window;
import android.webkit.CookieSyncManager;
import android.widget.ImageView;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.welterel.shufoo.android.api.APIFavoriteShopList;
import com.welterel.shufoo.android.api.APIGetPrefName;
import com.welterel.shufoo.android.api.APIGetTerms;
import com.welterel.shufoo.android.api.APIRecommendUnopened;
import com.welterel.shufoo.android.api.APIShop;
import com.welterel.shufoo.android.api.ApiSetKokochiraOpenLog;
import com.welterel.shufoo.android.api.DiscCache;
import com.welterel.shufoo.android.api.LatestKokochiraDataBean;
import com.welterel.shufoo.android.api.mapper.GetTermsMapper;
import com.welterel.shufoo.android.api.mapper.MyareaPrefMapper;
import com.welterel.shufoo.android.dao.AppsFlyerDao;
import com.welterel.shufoo.android.dao.CompatibleDao;
import com.welterel.shufoo.android.dao.PopinfoDao;
import com.welterel.shufoo.android.dao.PushDeliveryTimeDao;
import com.welterel.shufoo.android.dao.ShufooDBAccessor;
import com.welterel.shufoo.android.dao.impl.M_ShoppingMemoItemImpl;
import com.welterel.shufoo.android.entities.Chirashi;
import com.welterel.shufoo.android.entities.Favorite;
import com.welterel.shufoo.android.entities.MyArea;
import com.welterel.shufoo.android.fragments.TermsFragment;
import com.welterel.shufoo.android.helper.AppsFlyerHelper;
import com.welterel.shufoo.android.helper.GeofencingHelper;
import com.welterel.shufoo.android.helper.SchemeParser;
import com.welterel.shufoo.android.helper.ShopInfoOrViewer;
import com.welterel.shufoo.android.helper.TransitionHelper;
import com.welterel.shufoo.android.helper.UpdateCheck;
import com.welterel.shufoo.android.logic.MyAreaLogic;
import com.welterel.shufoo.android.logic.MyPageLogic;
import com.welterel.shufoo.android.logic.PostAdLogic;
import com.welterel.shufoo.android.services.MyFirebaseMessagingService;
import com.welterel.shufoo.android.util.ActivityResumeChecker;
import com.welterel.shufoo.android.util.AnalyticsLogger;
import com.welterel.shufoo.android.util.AndroidUtil;
import com.welterel.shufoo.android.util.Logger;
import com.welterel.shufoo.android.util.ModelUtil;
import com.welterel.shufoo.android.util.RemoteConfigManager;
import com.welterel.shufoo.android.util.WebTransitionUtil;
import com.treasuredata.android.TreasureData;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.valnerio.entities.coordination.ContentInfo;
import jp.valnerio.enumurate.ContentLogCategory;
import jp.valnerio.manager.BbManager;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public class LaunchActivity extends ShufooBaseActivity implements UpdateCheck.UpdateCheckCallback, APIRecommendUnopened.APIRecommendUnopenedListener, TermsFragment.OnTermsFragmentClosedListener {
    /**
     * Public static count of new flyers at favorite shops, so it outlives this activity.
     * endUpdateCheck resets it to 0 and the favorite-count paths fill it before
     * saveFavChirashiInfo stores it.
     */
    public static int sNewChirashiCount;
    /**
     * parseScheme tests these patterns with find(), so a match anywhere in the string counts. It
     * checks them in a fixed order and the first hit wins.
     */
    private final static Pattern shopInfoPattern = Pattern.compile("shufooshopinfo://([0-9]+)/?");
    private final static Pattern chirashiInfoPattern = Pattern
            .compile("shufoochirashiinfo://(([0-9]+)/?([0-9]*))/?");
    private final static Pattern shopFavPattern = Pattern.compile("shufooshopfav://([0-9]+)/?");
    /**
     * parseScheme only uses the match as a test; the security ID it stores is the URI's encoded
     * authority, not this group.
     */
    private final static Pattern memberAddPattern = Pattern.compile("shufoomemberadd://([0-9a-z]+)/?");
    private final static Pattern pwdRemindPattern = Pattern.compile("shufoopwdremind://([0-9a-z]+)/?");
    private final static Pattern mailModifyPattern = Pattern.compile("shufoomailmodify://([0-9a-z]+)/?");
    /**
     * For the search and memo patterns, group 0 (the whole matched text) is forwarded as the
     * "key_url_" extra.
     */
    private final static Pattern searchPattern = Pattern.compile("shufoosearch(shop|area)://.*");
    private final static Pattern memoPattern = Pattern.compile("shufoomemo(clip|freeword)://.*");
    /**
     * Group 1 is the tab name given to solveTab and group 2 the URL-encoded target. Because the
     * first (.+) is greedy, group 1 runs up to the last "&url=" in the string.
     */
    private final static Pattern webviewPattern = Pattern.compile("shufoowebview://\\?tab=(.+)&url=(.+)");
    private final static Pattern setsuidPattern = Pattern.compile("shufoosetsuid://\\?suid=(.+)");
    private final static Pattern addFavShopPattern = Pattern.compile("shufooaddfavshop://\\?companyid=(.+)");

    /**
     * Stays -1 until endAPIRecommendUnopened stores the API result, including after a failed
     * request.
     */
    public static int sRecomUnopenCount = -1;

    /**
     * Bound to the looper of the thread that constructs the activity, so every 100 ms poll of
     * doStartActivity runs there. onDestroy removes its pending callbacks.
     */
    private Handler mHandler = new Handler();

    private String shopId;
    private String mContentsId;
    /**
     * Destination selector read by doStartActivity. It starts from the "Activity" extra (99 when
     * absent), and parseScheme, push extras and beacon content can overwrite it, with later writes
     * winning. At routing time a missing my area forces 7; otherwise a kokochira push forces 15
     * when Common.isBefore4_3 is false.
     */
    private int targetKey;
    private ImageView iv;

    /**
     * Sent as the "schemetype" extra for target 9. The shufoomemberadd, shufoopwdremind and
     * shufoomailmodify schemes set 1, 2 and 3; "my..." launch transitions set 4 or 9.
     */
    private int mSchemeType;
    private final String QUERY_PARAMETER_CID = "cid";
    private final String QUERY_PARAMETER_CID_NONE = "None";

    /**
     * Server time reported by the update check. getFavNewCount passes it to the refresh decision,
     * and saveFavChirashiInfo stores it.
     */
    private Date mServerTime;
    /**
     * doStartActivity waits for this flag, the four below and the attribution flag from
     * AppsFlyerHelper. This class only ever sets them to true and never clears them.
     */
    private boolean mUpdateEndFlag = false;
    private boolean mUnopenEndFlag = false;
    private boolean mFavoriteEndFlag = false;

    private boolean mGetMyareaPrefFlag = false;

    /**
     * Set only by endTermsAgree, whether terms were agreed, absent, rejected with "ng" or failed
     * to load.
     */
    private boolean mTermsAgreeEndFlag = false;

    private String mMetaId;

    /**
     * Read from the "key_kokochira_push_" extra. When true, doStartActivity can switch to target
     * 15 and forward mLatestKokochiraDataBean.
     */
    private boolean mKokochiraPushFlag = false;
    private LatestKokochiraDataBean mLatestKokochiraDataBean;

    private boolean mShouldCheckBackgroundPermission = false;

    private PostAdLogic mPostAdLogic = new PostAdLogic();

    /**
     * Holds a terms result that arrived before the update check finished. endUpdateCheck handles
     * and clears it, so handleTerms runs only after mUpdateEndFlag is true.
     */
    private GetTermsMapper mGetTermsMapper;

    /** Terms that could not be shown because the state was saved; onResume shows them. */
    private GetTermsMapper mTermsOnResume;

    @Override
    public void onBackPressed() {
        // finish() follows the default back handling, so back always closes the launch screen.
        super.onBackPressed();
        // メイン画面は終了
        finish();
    }

    /**
     * A push or scheme launch makes doStartActivity send skip_bt_check=true. mIsFromScheme is set
     * only when the intent carries data, not for dynamic links or beacon content.
     */
    private boolean mIsFromPush = false;
    private boolean mIsFromScheme = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        GoogleApiAvailability gm = GoogleApiAvailability.getInstance();
        gm.isGooglePlayServicesAvailable(this);

        // Sets up TreasureData: logging off, default database "meta", then the shared instance is
        // created and told to append a unique ID, device model and locale to each event.
        TreasureData.disableLogging();  // デバッグログ抑止
        TreasureData.sharedInstance().setDefaultDatabase("meta");
        TreasureData td = TreasureData.initializeSharedInstance(this,
                "YOUR_TREASURE_DATA_WRITE_KEY");
        td.enableAutoAppendUniqId();
        td.enableAutoAppendModelInformation();
        td.enableAutoAppendLocaleInformation();

        // These run before the DAO, logic and API calls later in onCreate.
        ShufooDBAccessor.init(this);
        CookieSyncManager.createInstance(this);
        // AppsFlyerを初期化する
        AppsFlyerHelper.initialize(this);

        //AppsFlyerのParamを取得
        boolean apiFinishFlag = AppsFlyerHelper.getInstance().getAppsFlyerParam(this);

        // 最終中断日時をクリアする
        ActivityResumeChecker.clearLastPauseDate();

        MyFirebaseMessagingService.sendAppSettingsIfAppUpdated(getApplicationContext());

        // requestWindowFeature must precede setContentView; Android rejects window features
        // requested after content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.launch);

        final Intent intent = this.getIntent();

        // For a kokochira push, the open is logged at once when the bean is present. The flag and
        // bean are kept for routing.
        mKokochiraPushFlag = intent.getBooleanExtra("key_kokochira_push_", false);
        if (mKokochiraPushFlag) {
            mLatestKokochiraDataBean = (LatestKokochiraDataBean)intent
                    .getSerializableExtra("key_kokochira_latest_data_");
            if (mLatestKokochiraDataBean != null) {
                new ApiSetKokochiraOpenLog().deliverKokochiraOpenLog(this,
                        mLatestKokochiraDataBean);
            }
        }

        // Dynamic links resolve asynchronously, so this listener can run after onCreate returns.
        // If routing has not happened yet, its parseScheme still changes targetKey and the extras
        // doStartActivity reads. Because it is registered with this activity, it is removed when
        // the activity stops.
        FirebaseDynamicLinks.getInstance().getDynamicLink(getIntent())
                .addOnSuccessListener(this, new OnSuccessListener<PendingDynamicLinkData>() {
                    @Override
                    public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {
                        // Get deep link from result (may be null if no link is found)
                        Uri url = null;
                        if (pendingDynamicLinkData != null) {
                            url = pendingDynamicLinkData.getLink();

                            if (url != null) {
                                try {
                                    String scheme = URLDecoder.decode(url.toString().split("scheme=")[1],"UTF-8");
                                    Log.d("firebaseDynamicLinks", "scheme = " + scheme);
                                    parseScheme(scheme);
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                });

        // Default 99 sends a plain launch to BaseFragmentActivity with "Activity"=99.
        this.targetKey = intent.getIntExtra("Activity", 99);

        // Runs the guarded one-time migrations and clears the disk cache on every launch.
        this.checkPreferenceState();

        // ゴミを削除
        clearTempImgFiles();

        MyPageLogic logic = new MyPageLogic(this.getBaseContext());
        // Non-null data means the app was opened from a scheme URL. parseScheme sets targetKey and
        // writes its extras into this same intent.
        String mediaUrl = intent.getDataString();
        if (mediaUrl != null) {
            // スキームからのアクセス
            this.parseScheme(mediaUrl, intent, logic);

            mIsFromScheme = true;

            //AppsFlyerのIMIDを取得
            AppsFlyerHelper.getInstance().getImid(this, mediaUrl);

        }

        // Read once here and handed to getMyareaPref and getTerms; doStartActivity reads my area
        // again at routing time.
        MyArea mMyArea = new MyAreaLogic().getMyArea(this);
        getMyareaPref(mMyArea);

        // These checks run after parseScheme, so a push target overrides a scheme target.
        // Calendar, etc, timeline, today and tomorrow pushes map to 19; summary, notice and info
        // pushes map to 20.
        if (intent.getBooleanExtra("key_etc_from_push", false) || intent.getBooleanExtra("key_calendar_from_push", false)) {
            this.targetKey = 19;
        } else if (intent.getBooleanExtra("key_summary_from_push", false)) {
            this.targetKey = 20;
        } else if (intent.getBooleanExtra("key_notice_from_push", false)
                || intent.getBooleanExtra("key_info_from_push", false)) {
            this.targetKey = 20;
        } else if (intent.getBooleanExtra("key_timeline_from_push", false) ||
                intent.getBooleanExtra("key_today_chirashi_from_push", false) ||
                intent.getBooleanExtra("key_tomorrow_chirashi_from_push", false)) {
            this.targetKey = 19;
        }

        // Shufooからの配信通知からのアクセス
        if (intent.getBooleanExtra("is_shufoo_push", false)) {
            // Logs the open with the push's type and shop ID, then marks the launch as
            // push-originated for skip_bt_check.
            AnalyticsLogger.sendPushOpenLog(this,
                    intent.getStringExtra("type"), intent.getStringExtra("shopid"));
            mIsFromPush = true;
        }

        // ユーザープロパティをアップデート
        AnalyticsLogger.sendUserPropertyOnLaunch(this);

        logic.getLoginStatus();
        // The count arrives in endAPIRecommendUnopened, which sets mUnopenEndFlag.
        new APIRecommendUnopened(this).start(logic);
        // 買い物メモのCSV取り込み
        new M_ShoppingMemoItemImpl().csvImport(this);
        if (!apiFinishFlag) {
            // TermAgreeを取得
            getTerms(mMyArea);
        }

        // Ads SDK initialization; its completion callback is empty and does not gate routing.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        // BeaconBankからの起動判定
        Long beaconId = intent.getLongExtra("BB_BeaconID", -1);
        // getLongExtra returns -1 when the extra is absent, so only beacon launches enter. An
        // http(s) content URL opens in a browser; any other non-empty URL goes through
        // parseScheme. A view log is sent either way.
        if (beaconId >= 0) {
            ContentInfo contentInfo = intent.getExtras().getParcelable("BB_Content");
            if (!contentInfo.getUrl().isEmpty()) {
                if (contentInfo.getUrl().startsWith("http")) {
                    // Webbrowser
                    Uri uri = Uri.parse(contentInfo.getUrl());
                    Intent i = new Intent(Intent.ACTION_VIEW, uri);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                    // finish() does not end onCreate: the remaining setup still runs and polling
                    // starts, and onDestroy later removes the pending callbacks.
                    finish();
                } else {
                    // Shufoo
                    this.parseScheme(contentInfo.getUrl(), intent, logic);
                }
            }

            // 閲覧ログを送信
            BbManager.getInstance(getApplicationContext()).registerContentLog(
                    contentInfo.getId(), ContentLogCategory.VIEW, beaconId,
                    contentInfo.getGroupId(), contentInfo.getUserGroupId());
        }

        // Constructing the checker starts the check; this activity is its callback and receives
        // endUpdateCheck.
        new UpdateCheck(LaunchActivity.this, LaunchActivity.this);

        // Fetches the maintenance config with a Kotlin callback that does nothing, so routing does
        // not wait for it.
        RemoteConfigManager.shared.fetchServerMaintenanceConfig(this, () -> null);

        // First poll; if any condition is still pending, it reschedules itself.
        doStartActivity();
    }

    private void parseScheme(String mediaUrl) {
        // Used by the dynamic-link listener. It parses against the activity's current intent, so
        // its extras land where doStartActivity reads them.
        Intent intent = this.getIntent();
        MyPageLogic logic = new MyPageLogic(this.getBaseContext());
        this.parseScheme(mediaUrl, intent, logic);
    }

    /**
     * Applies the first matching pattern. Most branches set targetKey and put "key_url_" and
     * "scheme"=true into the given intent; the shufoosetsuid branch only saves the SUID. Input
     * that matches nothing leaves targetKey and the extras untouched. Returns the "cid" query
     * parameter from Uri.getQueryParameter, null when absent.
     */
    private String parseScheme(String mediaUrl, Intent intent, MyPageLogic logic) {
        Matcher matcher = shopInfoPattern.matcher(mediaUrl);
        Matcher matcherChirashi = chirashiInfoPattern.matcher(mediaUrl);
        Matcher matcherFav = shopFavPattern.matcher(mediaUrl);
        Matcher matcherAdd = memberAddPattern.matcher(mediaUrl);
        Matcher matcherRemind = pwdRemindPattern.matcher(mediaUrl);
        Matcher matcherModify = mailModifyPattern.matcher(mediaUrl);
        Matcher matcherSearch = searchPattern.matcher(mediaUrl);
        Matcher matcherMemo = memoPattern.matcher(mediaUrl);
        Matcher matcherWebView = webviewPattern.matcher(mediaUrl);
        Matcher matcherSetSuid = setsuidPattern.matcher(mediaUrl);
        Matcher matcherAddFavShop = addFavShopPattern.matcher(mediaUrl);

        // Shop info is tested first, so it wins over any later pattern that would also match.
        if (matcher.find()) {
            // 店舗情報ページ
            this.shopId = matcher.group(1);
            this.targetKey = 4;
        } else if (matcherChirashi.find()) {
            // チラシビュアー
            this.shopId = matcherChirashi.group(2);
            this.mContentsId = matcherChirashi.group(3);
            this.targetKey = 6;
        } else if (matcherFav.find()) {
            // お気に入り店舗登録
            this.shopId = matcherFav.group(1);
            this.targetKey = 2;
            // "scheme" tells the destination the launch came from a URL; doStartActivity copies it
            // from this intent for most targets.
            intent.putExtra("scheme", true);
        } else if (matcherAdd.find()) {
            // 会員登録
            logic.setSecurtyID(Uri.parse(mediaUrl).getEncodedAuthority());
            this.targetKey = 9;
            this.mSchemeType = 1;
        } else if (matcherRemind.find()) {
            // パスワード再発行
            logic.setSecurtyID(Uri.parse(mediaUrl).getEncodedAuthority());
            this.targetKey = 9;
            this.mSchemeType = 2;
        } else if (matcherModify.find()) {
            // メールアドレス変更
            logic.setSecurtyID(Uri.parse(mediaUrl).getEncodedAuthority());
            this.targetKey = 9;
            this.mSchemeType = 3;
        } else if (matcherSearch.find()) {
            // サーチWebView
            this.targetKey = 17;
            intent.putExtra("key_url_", matcherSearch.group(0));
            intent.putExtra("scheme", true);
        } else if (matcherMemo.find()) {
            // 買い物メモ
            this.targetKey = 16;
            intent.putExtra("key_url_", matcherMemo.group(0));
            intent.putExtra("scheme", true);
        } else if (matcherWebView.find()) {
            // WebView
            this.targetKey = solveTab(matcherWebView.group(1));

            // If decoding fails, targetKey keeps the tab's value and neither the URL nor the
            // scheme extra is written.
            try {
                intent.putExtra("key_url_",
                                "shufoowebview_url://?" + Common.addParam(this, URLDecoder.decode(matcherWebView.group(2), "UTF-8")));
                intent.putExtra("scheme", true);
            } catch (UnsupportedEncodingException e) {
            }
        } else if (matcherSetSuid.find()) {
            // SUIDを保存
            String suid = matcherSetSuid.group(1);
            // No targetKey change here, so routing uses whatever target was already set.
            Common.saveSUID(this, suid);
        } else if (matcherAddFavShop.find()) {
            // お気に入り店舗登録WebView
            this.targetKey = 22;
            intent.putExtra("key_url_", matcherAddFavShop.group(0));
            intent.putExtra("scheme", true);
        } else if(SchemeParser.isShufooPlus(mediaUrl)) {
            // Shufoo Plus
            this.targetKey = 23;
            intent.putExtra("key_url_", mediaUrl);
            intent.putExtra("scheme", true);
        } else {
            // WebTransitionUtilのパターン
            ArrayList<String> parseList = WebTransitionUtil.parseScheme(mediaUrl);
            if (parseList != null && parseList.get(1).equals("shufoo") && parseList.get(2).equals("launch")) {
                String transitionUrl = parseList.get(4);
                String transitionType = "";
                if (transitionUrl.isEmpty()) {
                    transitionUrl = parseList.get(3);
                    // Example: "type=favtop&x=1" gives split("=")[1] = "favtop&x", and the "&" cut
                    // yields "favtop".
                    transitionType = transitionUrl.split("=")[1].split("&")[0];
                } else {
                    transitionType = transitionUrl.split("=")[1];
                }

                // Needed for the element-4 case above, where split("=")[1] can still contain "&".
                if (transitionType.contains("&")) {
                    transitionType = transitionType.split("&")[0];
                }

                // Prefix tests are ordered: "my" comes first, so "mymemo" reaches 16; "favtop"
                // precedes the generic "fav"; exact "setting" precedes prefix "set"; "postmyarea"
                // and "postlocation" precede "post". A type that matches no branch leaves
                // targetKey as it was.
                if (transitionType.startsWith("my")) {
                    // マイページ系
                    this.targetKey = 9;
                    if (transitionType.startsWith("mypresentdetail")) {
                        this.mSchemeType = 9;
                        intent.putExtra("key_url_", transitionUrl);
                    } else if (transitionType.startsWith("mymemo")) {
                        // Routes to 16 without writing "key_url_" or "scheme", so doStartActivity
                        // forwards whatever this intent already holds.
                        this.targetKey = 16;
                    } else {
                        this.mSchemeType = 4;
                        intent.putExtra("key_url_", transitionType);
                    }
                } else if (transitionType.startsWith("favtop")) {
                    // お気に入りトップ
                    this.targetKey = 99;
                    intent.putExtra("key_url_", transitionUrl);
                    intent.putExtra("scheme", true);
                } else if (transitionType.equals("setting")) {
                    // 設定
                    this.targetKey = 99;
                    intent.putExtra("key_url_", transitionType);
                    intent.putExtra("scheme", true);
                } else if (transitionType.equals("home") ||
                        transitionType.startsWith("postmyarea") ||
                        transitionType.startsWith("postlocation")) {
                    // チラシ : home / postmyarea / postlocation
                    this.targetKey = 19;
                    intent.putExtra("key_url_", mediaUrl);
                    intent.putExtra("scheme", true);
                } else if (transitionType.equals("home_event")) {
                    intent.putExtra("scheme", true);
                    intent.putExtra("key_url_", transitionUrl);
                } else if (transitionType.startsWith("information")) {
                    // お知らせ一覧
                    this.targetKey = 20;
                    intent.putExtra("scheme", true);
                    intent.putExtra("key_url_", transitionUrl);
                } else if (transitionType.startsWith("post") ||
                         transitionType.startsWith("fav") ||
                         transitionType.startsWith("other") ||
                         transitionType.startsWith("set") ||
                         transitionType.equals("notice") ||
                         transitionType.equals("help")) {
                    // post / fav / other / set / notice / help
                    this.targetKey = 99;
                    intent.putExtra("key_url_", transitionType);
                    intent.putExtra("scheme", true);
                } else if (transitionType.startsWith("mini") || transitionType.startsWith("kokochira")) {
                    // 特設ページ : mini / kokochira
                    this.targetKey = 99;
                    intent.putExtra("key_url_", transitionUrl);
                    intent.putExtra("scheme", true);
                } else if (transitionType.equals("recipetop") || transitionType.equals("curations") || transitionType.startsWith("column") || transitionType.startsWith("osusume")) {
                    // 記事系ページ
                    this.targetKey = 99;
                    intent.putExtra("key_url_", mediaUrl);
                    intent.putExtra("scheme", true);
                }
            }
        }

        return this.getQueryParameter(mediaUrl, QUERY_PARAMETER_CID);
    }

    private final void trySyncServerFavList() {
        // トークン取得済みの場合のみサーバの配信時間を更新する
        final String DeviceId = MyFirebaseMessagingService.getToken(this);
        if(TextUtils.isEmpty(DeviceId)) {
            return;
        }
        new PushDeliveryTimeDao() {
            @Override
            protected void endRead(Exception ex) {}
        }.updateServerDeliveryTime(this);
    }

    private void clearTempImgFiles() {
        // レシートカメラの一時画像ディレクトリを削除する
        ModelUtil.deleteDirectory(this, "receiptcamera");
    }

    private void checkPreferenceState() {
        // Each one-time step is guarded by a boolean whose default means "not run yet". commit()
        // writes each flip synchronously before the next step.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);

        // 新規インストールの初回起動かどうか
        if (!pref.getBoolean("key_installed_", false)) {
            pref.edit().putBoolean("key_installed_", true).commit();
        }
        // Runs once: clears today's-flyer icon state and syncs delivery time to the server. If
        // "key_initialization_execution_" was true, it is reset to false instead and the sync is
        // skipped.
        if (pref.getBoolean("key_7_1_0_first_running_", true)) {
            // 本日のチラシアイコンの状態情報を削除
            CompatibleDao.TodayChirashiStatusDao.removeTodayChirashiStatus(this);

            // アプリ起動時の初期化処理が実行されたか
            if (pref.getBoolean("key_initialization_execution_", false)) {
                pref.edit().putBoolean("key_initialization_execution_", false).commit();
            } else {
                trySyncServerFavList();
            }

            pref.edit().putBoolean("key_7_1_0_first_running_", false).commit();
        }
        // 4.X.X 対応(初回起動判定キー更新)
        if (pref.getBoolean("key_4_X_X_first_running_", true)) {
            CompatibleDao.TodayChirashiStatusDao.removeTodayChirashiStatus(this);
            pref.edit().putBoolean("key_4_X_X_first_running_", false).commit();
        }

        // Removes the obsolete orientation key only when it is present.
        if (pref.contains("ScreenOrientation_Orientation")) {
            // 画面向きの設定キーを削除する
            pref.edit().remove("ScreenOrientation_Orientation").commit();
        }

        // Unlike the guarded steps above, the disk cache is cleared on every launch.
        DiscCache cache = new DiscCache(getBaseContext());
        cache.clearCache();
    }

    private String getQueryParameter(String mediaUrl, String key) {
        // Uri.parse splits the query; the result is null when the key is missing.
        return Uri.parse(mediaUrl).getQueryParameter(key);
    }

    @Override
    protected void onResume() {
        super.onResume();

        //スプラッシュ表示ログ
        AnalyticsLogger.sendSplashScreenLog(this);

        // Shows terms deferred because the fragment could not be added after state was saved. The
        // field is cleared before the retry, so a second failure stores the mapper again.
        if (mTermsOnResume != null) {
            final GetTermsMapper getTermsMapper = mTermsOnResume;
            mTermsOnResume = null;
            handleTerms(getTermsMapper);
        }
    }

    /**
     * Reschedules itself every 100 ms through mHandler until all six conditions hold; only then
     * does routing begin.
     */
    private void doStartActivity() {
        // 起動時の各処理が完了するまで待つ
        boolean endFlg = AppsFlyerHelper.getInstance().isFlyerDataLoadedEndFlg();
        if (!mUpdateEndFlag || !mUnopenEndFlag || !mFavoriteEndFlag || !endFlg || !mGetMyareaPrefFlag || !mTermsAgreeEndFlag) {
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    doStartActivity();
                }
            }, 100);
            return;
        }

        Intent dest = null;

        MyAreaLogic myAreaLogic = new MyAreaLogic();
        MyArea myArea = myAreaLogic.getMyArea(this);

        // No my area forces the first-run tour (7), overriding any scheme, push or beacon target.
        if (myArea == null) {
            this.targetKey = 7;
        }

        // On every non-tour launch, with Common.isBefore4_3 false, geofencing follows PopinfoDao's
        // setting; a kokochira push then replaces the target with 15.
        if (7 != this.targetKey) {
            if (!Common.isBefore4_3) {
                // ジオフェンスの有効化・無効化
                if (PopinfoDao.getUsingPopinfo(this)) {
                    GeofencingHelper.startGeofencing();
                } else {
                    GeofencingHelper.stopGeofencing();
                }

                if (mKokochiraPushFlag) {
                    // kokochiraのプッシュから起動した場合
                    this.targetKey = 15;
                }
            }

        }

        // Opens the viewer directly. On success dest stays null, so nothing else is started and
        // this activity is not finished here. An exception falls back to BaseFragmentActivity.
        if (6 == this.targetKey) {
            ShopInfoOrViewer shopInfoOrViewer = new ShopInfoOrViewer();

            try {
                shopInfoOrViewer.callViewer(this, this.shopId, this.mContentsId, true);
            } catch (final Exception e) {
                // ビュアーを開けない場合はメイン画面へ
                dest = new Intent(LaunchActivity.this, BaseFragmentActivity.class);
                dest.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            }
        } else if (7 == this.targetKey) {
            dest = new Intent(LaunchActivity.this, FirstTourActivity.class);
            dest.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            //初回起動ログ
            AnalyticsLogger.sendOnboardStartLog(this);

        } else if (4 == this.targetKey) {
            dest = new Intent(LaunchActivity.this, BaseFragmentActivity.class);
            dest.putExtra("Activity", 4);
            dest.putExtra("shopid", this.shopId);
            dest.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        } else if(this.targetKey == 9) {
            dest = new Intent(LaunchActivity.this, BaseFragmentActivity.class);
            dest.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            dest.putExtra("Activity", 9);
            dest.putExtra("scheme", true);
            dest.putExtra("schemetype", this.mSchemeType);
            Intent receivedIntent = this.getIntent();
            dest.putExtra("key_url_", receivedIntent.getStringExtra("key_url_"));
        } else if (this.targetKey == 10 || this.targetKey == 12) {
            Intent receivedIntent = this.getIntent();
            boolean recoFromPush = receivedIntent.getBooleanExtra("key_recom_from_push_", false);
            receivedIntent.removeExtra("key_recom_from_push_");

            dest = new Intent(LaunchActivity.this, BaseFragmentActivity.class);
            dest.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            dest.putExtra("Activity", 9);
            dest.putExtra("scheme", false);
            dest.putExtra("key_recom_from_push_", recoFromPush);
        } else if (this.targetKey == 99) {
            Intent receivedIntent = this.getIntent();
            dest = new Intent(LaunchActivity.this, BaseFragmentActivity.class);
            dest.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            dest.putExtra("Activity", 99);
            dest.putExtra("scheme", receivedIntent.getBooleanExtra("scheme", false));
            dest.putExtra("key_url_", receivedIntent.getStringExtra("key_url_"));
        } else if (this.targetKey == 2) {
            Intent receivedIntent = this.getIntent();
            dest = new Intent(LaunchActivity.this, BaseFragmentActivity.class);
            dest.putExtra("scheme", receivedIntent.getBooleanExtra("scheme", false));
            dest.putExtra("key_url_", receivedIntent.getStringExtra("key_url_"));
            dest.putExtra("Activity", 2);
            dest.putExtra("shopid", this.shopId);
        } else if (this.targetKey == 16) {
            Intent receivedIntent = this.getIntent();
            dest = new Intent(LaunchActivity.this, BaseFragmentActivity.class);
            dest.putExtra("Activity", 16);
            dest.putExtra("key_open_memo", true);
            dest.putExtra("scheme", receivedIntent.getBooleanExtra("scheme", false));
            dest.putExtra("key_url_", receivedIntent.getStringExtra("key_url_"));
        } else if (this.targetKey == 19) {
            // Besides the scheme extras, forwards each push-origin flag and the push's shop ID.
            Intent receivedIntent = this.getIntent();
            dest = new Intent(LaunchActivity.this, BaseFragmentActivity.class);
            dest.putExtra("Activity", 19);
            dest.putExtra("key_from_push_calendar",
                    receivedIntent.getBooleanExtra("key_calendar_from_push", false));
            dest.putExtra("key_timeline_from_push",
                    receivedIntent.getBooleanExtra("key_timeline_from_push", false));
            dest.putExtra("key_today_chirashi_from_push",
                    receivedIntent.getBooleanExtra("key_today_chirashi_from_push", false));
            dest.putExtra("key_tomorrow_chirashi_from_push",
                    receivedIntent.getBooleanExtra("key_tomorrow_chirashi_from_push", false));
            dest.putExtra("shopid", receivedIntent.getStringExtra("shopid"));
            dest.putExtra("scheme", receivedIntent.getBooleanExtra("scheme", false));
            dest.putExtra("key_url_", receivedIntent.getStringExtra("key_url_"));
        // Menu
        } else if (this.targetKey == 15) {
            dest = new Intent(LaunchActivity.this, BaseFragmentActivity.class);
            dest.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            dest.putExtra("Activity", 15);
            dest.putExtra("scheme", true);
            dest.putExtra("key_kokochira_push_", mKokochiraPushFlag);
            dest.putExtra("key_kokochira_latest_data_", mLatestKokochiraDataBean);
        } else if(this.targetKey == 20) {
            Intent intent = this.getIntent();
            dest = new Intent(LaunchActivity.this, BaseFragmentActivity.class);
            dest.putExtra("key_summary_from_push",
                    intent.getBooleanExtra("key_summary_from_push", false));
            // If both extras are set, the notice flag wins and the info flag is not forwarded.
            if (intent.getBooleanExtra("key_notice_from_push", false)) {
                dest.putExtra("key_notice_from_push", true);
            } else if (intent.getBooleanExtra("key_info_from_push", false)) {
                dest.putExtra("key_info_from_push", true);
            }
            dest.putExtra("Activity", 20);
            dest.putExtra("scheme", intent.getBooleanExtra("scheme", false));
            dest.putExtra("key_url_", intent.getStringExtra("key_url_"));
        } else if (17 == this.targetKey) {
            Intent intent = this.getIntent();
            dest = new Intent(LaunchActivity.this, BaseFragmentActivity.class);
            dest.putExtra("Activity", 17);
            dest.putExtra("scheme", intent.getBooleanExtra("scheme", false));
            dest.putExtra("key_url_", intent.getStringExtra("key_url_"));
        } else if (24 == this.targetKey) {
            Intent intent = this.getIntent();
            dest = new Intent(LaunchActivity.this, BaseFragmentActivity.class);
            dest.putExtra("Activity", 24);
            dest.putExtra("scheme", intent.getBooleanExtra("scheme", false));
            dest.putExtra("key_url_", intent.getStringExtra("key_url_"));
        } else if(this.targetKey == 22) {
            Intent intent = this.getIntent();
            dest = new Intent(LaunchActivity.this, BaseFragmentActivity.class);
            dest.putExtra("Activity", 22);
            dest.putExtra("scheme", intent.getBooleanExtra("scheme", false));
            dest.putExtra("key_url_", intent.getStringExtra("key_url_"));
        } else if(this.targetKey == 23) {
            Intent intent = this.getIntent();
            dest = new Intent(LaunchActivity.this, BaseFragmentActivity.class);
            dest.putExtra("Activity", 23);
            dest.putExtra("scheme", intent.getBooleanExtra("scheme", false));
            dest.putExtra("key_url_", intent.getStringExtra("key_url_"));
        } else {
            // Reached for any "Activity" value not handled above; forwards "movetomyareasearch"
            // and clears the stack.
            dest = new Intent(LaunchActivity.this, BaseFragmentActivity.class);
            dest.putExtra("movetomyareasearch", getIntent().getBooleanExtra("movetomyareasearch", false));
            dest.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }

        // dest is null only after the viewer opened successfully.
        if(dest != null) {
            dest.putExtra("key_check_backtround_permission", mShouldCheckBackgroundPermission);
            // BT有効化をスキップするかのフラグ
            boolean isSkipSetBt = false;
            if(mIsFromPush || mIsFromScheme) {
                isSkipSetBt = true;
            }
            dest.putExtra("skip_bt_check", isSkipSetBt);
            startActivity(dest);
            // メイン画面は終了
            LaunchActivity.this.finish();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Removes pending polls so doStartActivity cannot start a destination after this activity
        // is destroyed.
        mHandler.removeCallbacksAndMessages(null);
        AndroidUtil.cleanupView(this.iv);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }

    // 更新チェック完了時の処理
    @Override
    public void endUpdateCheck(Date serverTime, boolean needsGetFavCount, boolean needsDmpTracking) {
        // Update-check callback. It marks the check done, stores the server time and resets the
        // shared count before any favorite count runs.
        mUpdateEndFlag = true;
        mServerTime = serverTime;
        LaunchActivity.sNewChirashiCount = 0;

        if (needsDmpTracking) {
            new AppsFlyerDao(this).updateTrackingTrigger(false);

            // When the tracking page starts, terms are marked done and the method returns before
            // pending terms or the favorite count are handled.
            if (AppsFlyerHelper.getInstance().startDmpTrackingPage(this, true)) {
                endTermsAgree();
                return;
            }
        }

        // Terms that arrived during the update check are shown only now.
        if (mGetTermsMapper != null) {
            handleTerms(mGetTermsMapper);
            mGetTermsMapper = null;
        }

        MyAreaLogic myAreaLogic = new MyAreaLogic();
        MyArea myArea = myAreaLogic.getMyArea(this);

        // Without my area or a server time, no favorite count is attempted and the flag is set at
        // once.
        if (myArea == null || mServerTime == null) {
            mFavoriteEndFlag = true;
        } else {
            if (needsGetFavCount) {
                getFavNewCount();
            } else {
                mFavoriteEndFlag = true;
            }
        }

    }

    private void getFavNewCount() {
        // If checkFavNewChirashiPropriety says a refresh is due, it resets the stored count and
        // watched flag and calls the API. Otherwise it reuses the stored count, unless that count
        // is marked watched, in which case the count stays 0. Any exception just completes the
        // flag.
        try {
            // 新着チェックが必要か判定
            if (APIFavoriteShopList.checkFavNewChirashiPropriety(LaunchActivity.this, mServerTime)) {
                APIFavoriteShopList.updateFavNewChirashiCount(LaunchActivity.this, 0);
                APIFavoriteShopList.updateFavNewChirashiWatched(LaunchActivity.this,
                        false);
                // お気に入りの新着チェック
                MyPageLogic logic = new MyPageLogic(this.getBaseContext());
                this.startFavNewChirashiAPI(logic.isLogin());
            } else {
                // 対象外の場合は現在値を保持する
                // ただし既読の場合は新着に表示しない
                mFavoriteEndFlag = true;
                if (!APIFavoriteShopList.getFavNewChirashiWatched(LaunchActivity.this)) {
                    LaunchActivity.sNewChirashiCount = APIFavoriteShopList.getFavNewChirashiCount(LaunchActivity.this);
                }
            }
        } catch (Exception e) {
            mFavoriteEndFlag = true;
        }
    }

    private final void startFavNewChirashiAPI(final boolean isLogin) throws Exception {
        // Logged-in users get the count from APIFavoriteShopList. Others query APIShop with the
        // comma-joined local favorite IDs and count flyers whose ticker_ equals 3. Each callback
        // sets mFavoriteEndFlag first; on an error it returns without saving, so the reference
        // date is not advanced.
        if (isLogin) {
            APIFavoriteShopList api = new APIFavoriteShopList(LaunchActivity.this, new APIFavoriteShopList.APIFavoriteShopListListener() {
                @Override
                public void endAPIFavoriteShopListListener(APIFavoriteShopList shopList, Exception ex) {
                    mFavoriteEndFlag = true;
                    if (ex != null) {
                        return;
                    }
                    // An empty list keeps the count at 0 from endUpdateCheck but still saves,
                    // advancing the reference date.
                    if (shopList.shopList == null || shopList.shopList.size() == 0) {
                        // レスポンスが返ってきたらサーバーデータの最終参照日時を更新する。
                        saveFavChirashiInfo();
                        return;
                    }

                    sNewChirashiCount = shopList.mNewChirashiCount;

                    // レスポンスが返ってきたらサーバーデータの最終参照日時を更新する。
                    saveFavChirashiInfo();
                }
            });

            api.start("chirashi");
        } else {
            // 店舗が1件もない場合はAPI接続を行わない
            final String shopIds = Favorite.getShopIds(",");
            // With no local favorites, the request is skipped and the zero count and current
            // server time are saved.
            if (shopIds.length() == 0) {
                saveFavChirashiInfo();
                mFavoriteEndFlag = true;
                Logger.debug("未ログイン お気に入り件数取得処理中止");
                return;
            }

            APIShop api = new APIShop(LaunchActivity.this, new APIShop.APIShopHolder() {
                @Override
                public void endAPIShop(APIShop shop, Exception ex) {
                    mFavoriteEndFlag = true;
                    if (ex != null) {
                        return;
                    }
                    if (shop == null) {
                        return;
                    }

                    ArrayList<Chirashi> shopList = shop.mChirashiList;
                    if (shopList == null || shopList.size() == 0) {
                        saveFavChirashiInfo();
                        return;
                    }

                    int chirashiSize = shopList.size();
                    final int favChirashi = 3;
                    // Example: flyers with ticker_ 3, 1 and 3 add 2 to sNewChirashiCount.
                    for (int i = 0; i < chirashiSize; i++) {
                        if (favChirashi == shopList.get(i).ticker_) {
                            LaunchActivity.sNewChirashiCount++;
                        }
                    }

                    // レスポンスが返ってきたらサーバーデータの最終参照日時を更新する。
                    saveFavChirashiInfo();
                }
            }, shopIds, 40);
            api.start();
        }
    }

    /**
     * 現在件数の保存<br/>
     */
    private void saveFavChirashiInfo() {
        // Saves mServerTime and sNewChirashiCount together. The count must be final before this
        // call, because it is read at the moment of saving.
        Logger.debug("call saveFavChirashiInfo()");
        // サーバーデータの最終参照日時を更新する。
        APIFavoriteShopList.saveFavNewChirashiDate(LaunchActivity.this, mServerTime);

        // 新着件数を保存する。
        APIFavoriteShopList.updateFavNewChirashiCount(LaunchActivity.this, LaunchActivity.sNewChirashiCount);
    }

    @Override
    public void endAPIRecommendUnopened(
            APIRecommendUnopened recoUnopen,
            Exception exception,
            int getUnopenCount) {

        // Stored even when exception is non-null, and the flag is set either way, so a failed
        // request does not hold up launch.
        sRecomUnopenCount = getUnopenCount;
        mUnopenEndFlag = true;
    }

    @Override
    public void onTermsFragmentClosed() {
        // Once terms have been shown, closing this fragment is what completes the terms condition.
        endTermsAgree();
    }

    private void getMyareaPref(MyArea mMyArea) {

        // No my area means nothing to look up, so the condition completes immediately.
        if (mMyArea == null) {
            mGetMyareaPrefFlag = true;
            return;
        }

        // Looks up the prefecture by latitude and longitude. Only status 1 saves zip code,
        // prefecture name and address; every callback path sets the flag, so errors do not block
        // launch.
        new APIGetPrefName().call(mMyArea.getLat(), mMyArea.getLng(), new Function2<Exception, MyareaPrefMapper, Unit>() {
            @Override
            public Unit invoke(Exception e, MyareaPrefMapper myareaPrefMapper) {
                if(e != null || myareaPrefMapper == null) {
                    mGetMyareaPrefFlag = true;
                    return null;
                }

                if(myareaPrefMapper.status == 1) {
                    Common.saveMyAreaAddress(LaunchActivity.this, myareaPrefMapper.zipcode, myareaPrefMapper.prefName, myareaPrefMapper.address);
                }
                mGetMyareaPrefFlag = true;
                return null;
            }
        });
    }

    private int solveTab(String tabName) {
        // Maps the webview scheme's tab name to a target key; any other name, such as "settings",
        // gives 99.
        switch (tabName) {
            case "home":
                return 19;
            case "bookmark":
                return 2;
            case "curations":
                return 24;
            case "mypage":
                return 9;
            case "searchshop":
                return 17;
            default:
                return 99;
        }
    }

    /**
     * 利用規約の同意確認を行う
     * @param areaInfo
     */
    private void getTerms(MyArea areaInfo) {
        // フラグメントを既に処理済みかをチェックする。
        if (getSupportFragmentManager().findFragmentById(R.id.splash_root) instanceof TermsFragment) {
            // Returning here leaves mTermsAgreeEndFlag to be set when the visible fragment closes.
            Logger.debug("TermsFragment already visible");
            return;
        }

        // エリア設定済の場合はSuidを入れる
        String suid;
        // With no area set, an empty SUID is sent instead of the stored one.
        if (null == areaInfo) {
            suid = "";
        } else {
            suid = Common.getSUID(this);
        }

        // 会員IDがなければ空文字を使う
        String membershipId = new MyPageLogic(this).getMemberID();
        if (null == membershipId) {
            membershipId = "";
        }

        // A successful result is handled now if the update check has finished; otherwise it is
        // parked in mGetTermsMapper. Any error or null mapper completes the terms condition so
        // launch continues.
        new APIGetTerms().call(suid, membershipId, new Function2<Exception, GetTermsMapper, Unit>() {
            @Override
            public Unit invoke(Exception e, GetTermsMapper getTermsMapper) {
                // 利用規約の同意確認は万が一ネットワークエラーで失敗してもアプリを継続して利用できる
                if (e == null && getTermsMapper != null) {
                    if (mUpdateEndFlag) {
                        handleTerms(getTermsMapper);
                    } else {
                        mGetTermsMapper = getTermsMapper;
                    }
                    return null;
                }

                endTermsAgree();
                return null;
            }
        });
    }

    private void handleTerms(GetTermsMapper getTermsMapper) {
        String result = getTermsMapper.result;
        // "ng" or an empty terms list completes the condition at once. Otherwise the fragment is
        // shown and completion waits for onTermsFragmentClosed.
        if ("ng".equals(result)) {
            // 結果がngの場合は表示せずに完了扱いとする
            endTermsAgree();
        } else {
            if (GetTermsMapper.isEmptyTerms(getTermsMapper)) {
                // 同意確認が必要な利用規約がない
                endTermsAgree();
            } else {
                // 利用規約の同意確認があった場合は先に同意して貰う
                String path = getTermsMapper.path;
                // Strips one leading slash, so "/terms/v2" becomes "terms/v2".
                if(path != null && path.startsWith("/")) {
                    path = path.substring(1);
                }
                try {
                    TransitionHelper.addTermsFragment(getSupportFragmentManager(), R.id.splash_root, path);
                } catch (IllegalStateException ex) {
                    Logger.debug("addTermsFragment IllegalStateException");
                    ex.printStackTrace();
                    mTermsOnResume = getTermsMapper;
                }
            }
        }
    }

    /**
     * 利用規約の同意確認が完了した場合の処理
     */
    private void endTermsAgree() {
        // Marks terms done and saves "key_check_term_v6" with apply(), which writes
        // asynchronously. It then starts BbManager monitoring with the current SUID as extra info.
        mTermsAgreeEndFlag = true;

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putBoolean("key_check_term_v6", mTermsAgreeEndFlag);
        editor.apply();

        BbManager manager = BbManager.getInstance(getApplicationContext());
        manager.startMonitoring();
        Log.d("ValneRio","Start Monitoring");
        manager.setExtraInfo(Common.getSUID(this), "");
        Log.d("ValneRio","extra2: ");
    }
}
