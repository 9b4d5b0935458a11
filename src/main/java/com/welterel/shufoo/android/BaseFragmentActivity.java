/*
 * Runs the app's main screen: a five-item bottom navigation bar, a container whose fragment each
 * tab replaces, and overlays for onboarding permission pages, tutorials, notices and a full-screen
 * ad panel. mPageNumber is the shared state. onCreate takes it from the launch extras or from the
 * saved bundle, the navigation listener and changeTabByFragmentId update it, and changeFragment
 * builds the matching fragment after emptying the back stack. Many go* methods pass parameters to
 * the next screen by writing extras into this activity's own intent before switching tabs. A back
 * press goes first to the top fragment, then to the back stack, then to the Home tab, and finally
 * to an exit dialog.
 */
package com.welterel.shufoo.android;

import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.google.android.material.bottomnavigation.BottomNavigationItemView;
import com.google.android.material.bottomnavigation.BottomNavigationMenuView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.welterel.shufoo.android.api.APIChirashiList;
import com.welterel.shufoo.android.api.APIContents;
import com.welterel.shufoo.android.api.APIFavoriteShopList;
import com.welterel.shufoo.android.api.DiscCache;
import com.welterel.shufoo.android.constants.Constants;
import com.welterel.shufoo.android.constants.Page;
import com.welterel.shufoo.android.dao.ClipDao;
import com.welterel.shufoo.android.entities.MyArea;
import com.welterel.shufoo.android.extension.DpKt;
import com.welterel.shufoo.android.extension.FragmentManagerExtensionKt;
import com.welterel.shufoo.android.fragments.CurationsWebFragment;
import com.welterel.shufoo.android.fragments.FavoriteShopsFragment;
import com.welterel.shufoo.android.fragments.HomeWebFragment;
import com.welterel.shufoo.android.fragments.KokochiraMessageListFragment;
import com.welterel.shufoo.android.fragments.MemoFragment;
import com.welterel.shufoo.android.fragments.MyPageFragment;
import com.welterel.shufoo.android.fragments.PermissionRequestFragment;
import com.welterel.shufoo.android.fragments.SettingRootFragment;
import com.welterel.shufoo.android.fragments.ShopSearchFragment;
import com.welterel.shufoo.android.fragments.ShufooBaseFragment;
import com.welterel.shufoo.android.fragments.ShufooBaseWebFragment;
import com.welterel.shufoo.android.fragments.TermsFragment;
import com.welterel.shufoo.android.helper.CookieHelper;
import com.welterel.shufoo.android.helper.GeofencingHelper;
import com.welterel.shufoo.android.helper.SchemeParser;
import com.welterel.shufoo.android.helper.TransitionHelper;
import com.welterel.shufoo.android.helper.UiHelper;
import com.welterel.shufoo.android.logic.DialogLogic;
import com.welterel.shufoo.android.logic.MyAreaLogic;
import com.welterel.shufoo.android.logic.MyPageLogic;
import com.welterel.shufoo.android.logic.SendTreasureDataLogic;
import com.welterel.shufoo.android.permissions.BluetoothPermissionHandler;
import com.welterel.shufoo.android.permissions.LocationPermissionHandler;
import com.welterel.shufoo.android.permissions.NotificationPermissionHandler;
import com.welterel.shufoo.android.util.ActivityResumeChecker;
import com.welterel.shufoo.android.util.AnalyticsLogger;
import com.welterel.shufoo.android.util.AndroidUtil;
import com.welterel.shufoo.android.util.DateUtil;
import com.welterel.shufoo.android.util.EnvResolver;
import com.welterel.shufoo.android.util.ModelUtil;
import com.welterel.shufoo.android.util.WebTransitionUtil;
import com.welterel.shufoo.android.viewer.ViewerActivity;
import com.welterel.shufoo.android.viewparts.FooterButtonArea;
import com.welterel.shufoo.android.viewparts.FooterButtonAreaHandler;
import com.welterel.shufoo.android.viewparts.FreewordMemoTutorial;
import com.welterel.shufoo.android.viewparts.MainTutorial;
import com.welterel.shufoo.android.viewparts.ShopSearchTutorial;
import com.welterel.shufoo.android.viewparts.appbar.AppBarHandler;
import com.welterel.shufoo.android.viewparts.appbar.AppBarHolder;
import com.welterel.shufoo.android.viewparts.appbar.TabScreenHeader;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public class BaseFragmentActivity extends CallingModalActivity implements AndroidUtil.SoftKeyboardController, FragmentManager.OnBackStackChangedListener, AppBarHolder, TermsFragment.OnTermsFragmentClosedListener, FooterButtonAreaHandler {

    /**
     * Keys used inside this activity. SAVE_PAGE_NUMBER carries mPageNumber across recreation in
     * the instance-state bundle. DELAY_OPEN_KOKO is an intent extra that defers opening the
     * message list until onResume.
     */
    private interface KEY {

        String SAVE_PAGE_NUMBER = "save_page_number";
        String DELAY_OPEN_KOKO = "delay_open_koko_";
    }

    // 同じタブの再タップ判定をリセットする間隔(ms)
    private final static int TASK_ACTIVATION_INTERVAL = 100;

    /**
     * Repeating timer created by reloadFragmentFlagChangeTask on the first same-tab selection.
     * While it runs it keeps clearing mReloadFragmentFlag. onPause stops it through cancelTimer.
     */
    private Timer mTimer;
    private final Context context = this;
    /**
     * Page number of the tab being shown. It is -1 while a screen without a tab (tour,
     * registration, permission page) stands in for the tabs, and it is written to the
     * instance-state bundle.
     */
    private int mPageNumber = Page.Home.pageNumber();

    /**
     * Static so that loadPostAd can create the panel dialog and openPremiumPanel can show it
     * later. The dialog's dismiss listener sets it back to null.
     */
    public static PostAdDialogActivity mPostAdDialogActivity;
    private boolean mFirstActivationDialogShowed = false;

    /**
     * Maps page numbers to bottom-navigation item IDs. SparseIntArray.get returns 0 for a missing
     * key, so callers read 0 as "this page has no tab", as for Memo.
     */
    private final static SparseIntArray mBottomAndPageLinkMap = new SparseIntArray();

    // タブを増やしたら以下に追記して対応するタブのIDを追加
    static {
        mBottomAndPageLinkMap.put(Page.Home.pageNumber(), R.id.fMenu0);
        mBottomAndPageLinkMap.put(Page.Favorite.pageNumber(), R.id.fMenu1);
        mBottomAndPageLinkMap.put(Page.SearchShop.pageNumber(), R.id.fMenu2);
        mBottomAndPageLinkMap.put(Page.Curations.pageNumber(), R.id.fMenu3);
        mBottomAndPageLinkMap.put(Page.Point.pageNumber(), R.id.fMenu4);
    }

    /**
     * Request codes for startActivityForResult. onActivityResult checks the location-setting and
     * BLE-setting codes first and returns early for them.
     */
    private final static int REQUEST_CODE_SETMYAREA = 1;
    private final static int REQUEST_CODE_EDITFAV = 2;
    private final static int REQUEST_CODE_SETFAVMAN = 3;
    private final static int REQUEST_CODE_SETTODAY = 4;
    private final static int REQUEST_CODE_SETTOMORROW = 5;
    private final static int REQUEST_CODE_SETMINI = 6;
    private final static int REQUEST_CODE_SETFAVINFO = 7;
    private final static int REQUEST_CODE_SETOSHIRASE = 8;
    private final static int REQUEST_CODE_SETKOKOCHIRA = 9;
    private final static int REQUEST_CODE_SETCOUPON = 10;
    private final static int REQUEST_CODE_USE = 11;
    private final static int REQUEST_CODE_LOCATION_SETTING = 12;
    private final static int REQUEST_CODE_BLE_SETTING = 13;

    private Date mServerTime;


    /**
     * Exit-confirmation dialog built by handleBack. It is kept so that a back press while it is
     * showing does nothing.
     */
    private AlertDialog mAlertDialog;

    // record location
    private Location mLocation;

    /**
     * Listener for a single network location update. doGetLocation replaces it on each call, and
     * onDestroy unregisters it.
     */
    private LocationListener mNetworkLocationListener;

    // 各タブに戻った時にもう一度タッチした場合にリロードする為のフラグ
    private boolean mReloadFragmentFlag;

    /**
     * Set when the launch extras ask for the notices screen. decideWhereToGo opens the screen and
     * clears the flag.
     */
    private boolean mOpenInformationFlag;

    private View mMemoLaunchBtn;
    /**
     * Margin in dp that getAdViewSize subtracts from the screen width.
     */
    private final int PREPANE_MARGIN = 60;
    /**
     * Width in dp above which loadPostAd asks for the larger ad sizes.
     */
    private final int STANDARD_PREPANE_WIDTH = 320;

    /**
     * Pending permission handlers. onRequestPermissionsResult gives the result to the first
     * non-null one and then clears it.
     */
    private LocationPermissionHandler<BaseFragmentActivity> mLocationPermissionHandler;
    private LocationPermissionHandler<BaseFragmentActivity> mSecondReqLocationPermissionHandler;
    private BluetoothPermissionHandler<BaseFragmentActivity> mBluetoothPermissionHandler;
    private TabScreenHeader mTabScreenHeader;
    private FooterButtonArea mFooterButtonArea;

    private BottomNavigationView mBottomNavigationView;
    /**
     * Original tint and text colour lists of the navigation bar, captured in onCreate.
     * enableAllFooterIcons restores them after disableAllFooterIcons has replaced them with a
     * single grey.
     */
    private ColorStateList mBottomNavigationViewIconTintList;
    private ColorStateList mBottomNavigationViewTextColor;

    private AppBarHandler mAppBarHandler;

    private MyAreaLogic mMyAreaLogic;
    private SendTreasureDataLogic mSendTreasureDataLogic;
    private boolean mDelayedHiddenKeyboardFlag = false; // キーボードを閉じる処理を遅らせるフラグ

    /**
     * Static ad view created in loadPostAd and added to the panel dialog's area.
     */
    public static AdManagerAdView mPostAdView;

    @Override
    public FooterButtonArea getFooterButtonArea() {
        // Clears whatever buttons an earlier fragment put in the area, so each caller starts from
        // an empty footer.
        mFooterButtonArea.clear();
        return mFooterButtonArea;
    }

    @Override
    public void hideFooterButtonArea() {
        mFooterButtonArea.hideFooterButtonArea();
    }

    @Override
    public void showFooterButtonArea() {
        mFooterButtonArea.showFooterButtonArea();
    }

    @Override
    public void setFooterButtonAreaCompleteButtonEnabled(boolean enabled) {
        mFooterButtonArea.setCompleteButtonEnabled(enabled);
    }

    @Override
    public AppBarHandler getAppBarHandler() {
        return mAppBarHandler;
    }

    @Override
    public void onBackStackChanged() {
        // Each back-stack change refreshes the toolbar, so its contents follow the fragment now on
        // top.
        setupAppBar();
    }

    /**
     * Builds the views and picks the first page. The launch extras are used only on a fresh start;
     * after recreation the saved page is used instead. It then shows onboarding screens where
     * needed and selects the tab 800 ms later unless such a screen was shown.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // CookieSyncManager must exist before setCookie calls
        // CookieSyncManager.getInstance().sync().
        CookieSyncManager.createInstance(this);
        // タイトルバーを非表示
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.base_fragment_view);
        if (EnvResolver.isDebugBuild()) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        AndroidUtil.hardwareAccelerationSwitch(this, true);
        mFooterButtonArea = findViewById(R.id.footerArea);
        mMemoLaunchBtn = findViewById(R.id.memoLaunchBtn);
        // The top fragment gets a chance to react through OnLaunchMemoButtonListener before the
        // Memo page opens.
        mMemoLaunchBtn.setOnClickListener(view -> {
            final Fragment currentFragment = FragmentManagerExtensionKt.getCurrentTopFragment(getSupportFragmentManager());
            if (currentFragment instanceof OnLaunchMemoButtonListener) {
                ((OnLaunchMemoButtonListener) currentFragment).onBeforeLaunchMemoButtonPress();
            }
            goMemo();
        });
        mAppBarHandler = AppBarHandler.newInstance(this, (Toolbar) findViewById(R.id.toolbar));
        // Registers this activity so that onBackStackChanged can refresh the app bar.
        getSupportFragmentManager().addOnBackStackChangedListener(this);
        // Must run before the badge setters below, because they find badge views that this call
        // inflates into the navigation items.
        createFooterMenu();
        if (getResources().getBoolean(R.bool.is_tablet)) {
            // On tablets the badges' right padding is widened once layout has given the tab items
            // a width.
            setBadgePaddingOnTablet();
        }

        // 復元時は使用しない情報を削除
        handleRestore(savedInstanceState);

        // 各ページへの処理
        mCancelLoadTabPage = false;
        final Bundle extras = getIntent().getExtras();
        // Launch extras are read only on a fresh start. On recreation, handleRestore has already
        // removed them and restored mPageNumber.
        if (extras != null && savedInstanceState == null) {

            // Values not matched below leave mPageNumber at its Home default. For example, 9
            // selects Point and 2 selects Favorite.
            int tempActivation = extras.getInt("Activity", Page.Home.pageNumber());

            if (tempActivation == 9) {
                mPageNumber = Page.Point.pageNumber();
            } else if (tempActivation == 2) {
                mPageNumber = Page.Favorite.pageNumber();
            } else if (tempActivation == 16) {
                // The Memo target also puts key_open_memo in the intent, next to the page choice.
                getIntent().putExtra("key_open_memo", true);
                mPageNumber = Page.Memo.pageNumber();
            } else if (tempActivation == 99) {
                // A scheme launch carries a page name in key_url_. Names not matched by any branch
                // below leave Home selected.
                if (extras.getBoolean("scheme", false)) {
                    String schemestr = extras.getString("key_url_");
                    // A value such as "page=setting" is cut to the text after the first '=', here
                    // "setting", which then selects Home.
                    if (schemestr.startsWith("page=")) {
                        final String[] items = schemestr.split("=");
                        schemestr = items[1];
                    }

                    if (schemestr.startsWith("mini")) {
                        mPageNumber = Page.Home.pageNumber();
                    } else if (schemestr.startsWith("fav")) {
                        mPageNumber = Page.Favorite.pageNumber();
                    } else if (schemestr.equals("setting")) {
                        mPageNumber = Page.Home.pageNumber();
                    } else if (schemestr.equals("setfavmanage")) {
                        mPageNumber = Page.Favorite.pageNumber();
                    } else if (isOpenIgnoreTabByShufooScheme(schemestr)) {
                        mPageNumber = Page.Home.pageNumber();
                    } else if (schemestr.startsWith("post")) {
                        mPageNumber = Page.Home.pageNumber();
                    } else if (SchemeParser.inLaunchPageName(schemestr, new String[]{"recipetop", "column", "curations"})) {
                        mPageNumber = Page.Curations.pageNumber();
                    } else if (SchemeParser.inLaunchPageName(schemestr, new String[]{"osusumemyarea", "osusumelocation"})) {
                        mPageNumber = Page.SearchShop.pageNumber();
                    }
                }
            } else if (tempActivation == 15) {
                mPageNumber = Page.Point.pageNumber();
            } else if (tempActivation == 17) {
                mPageNumber = Page.SearchShop.pageNumber();
            } else if (tempActivation == 19) {
                // Main画面に戻ります
                mPageNumber = Page.Home.pageNumber();
            } else if (tempActivation == 20) {
                // お知らせを開く
                mOpenInformationFlag = true;
                // The notice type starts empty and is set from whichever push flag is present. A
                // scheme URL with a second parameter then overrides it.
                String notificationType = "";
                if (extras.getBoolean("key_summary_from_push", false)) {
                    notificationType = "shop-news";
                } else if (extras.getBoolean("key_notice_from_push", false)) {
                    notificationType = "news";
                } else if (extras.getBoolean("key_info_from_push", false)) {
                    notificationType = "recommend-dm";
                }
                if (extras.getBoolean("scheme", false)) {
                    String schemestr = extras.getString("key_url_");
                    if (schemestr.startsWith("page=")) {
                        // For "page=a&b=c", splitting on '&' gives "b=c", and splitting that on
                        // '=' gives "c", which becomes the notice type. A URL without '&' keeps
                        // the type taken from the push flags.
                        final String[] items = schemestr.split("&");
                        if (items.length > 1) {
                            schemestr = items[1];

                            final String[] items2 = schemestr.split("=");
                            notificationType = items2[1];
                        }
                    }
                    extras.putBoolean("scheme", false);
                }
                // Passes the type through the intent. The notices screen itself is opened later by
                // decideWhereToGo, because mOpenInformationFlag is now set.
                getIntent().putExtra("key_notify_page_type", notificationType);
            } else if (tempActivation == 22) {
                // Opens a registration screen instead of a tab. The id passed is the text after
                // the first '=' in key_url_. Setting -1 and mCancelLoadTabPage stops the delayed
                // tab selection.
                mPageNumber = -1;
                mCancelLoadTabPage = true;
                // マイエリア登録
                TransitionHelper.addFavoriteRegisterFragment(getSupportFragmentManager(), extras.getString("key_url_").split("=")[1], true);
            } else if (tempActivation == 23) {
                mPageNumber = Page.Curations.pageNumber();
                // Home is chosen only when the parsed value exists and asks for the web view on
                // Home. A null parse result keeps Curations.
                final SchemeParser.ShufooPlus shufooPlus = SchemeParser.shufooPlus(extras.getString("key_url_"));
                if (shufooPlus != null && shufooPlus.getShouldOpenWebOnHome()) {
                    mPageNumber = Page.Home.pageNumber();
                } else {
                    mPageNumber = Page.Curations.pageNumber();
                }
            } else if (tempActivation == 24) {
                mPageNumber = Page.Curations.pageNumber();
            }
        }
        // 初回起動時のアクティベーション
        if (extras != null && extras.getInt("Activity", 2) == 7) {
            getIntent().removeExtra("Activity");

            // アクティベーションURLはHomeView処理
            mPageNumber = -1;
            mCancelLoadTabPage = true;
            /* shufooWebViewから受け取るURL */
            final String mTestShufooWebViewUrl = getIntent().getStringExtra("key_url_");
            // A network URL opens the tour fragment.
            if (URLUtil.isNetworkUrl(mTestShufooWebViewUrl)) { // NETWORKの場合はWEBVIEWで開く
                TransitionHelper.addABTourFragment(getSupportFragmentManager());
            } else if (mTestShufooWebViewUrl.startsWith("shufoomyarea")) { // scheme対応
                // For the area scheme, the third parsed segment may carry a company_id=value
                // parameter. Without that parameter, null is passed on.
                final String param = WebTransitionUtil.parseScheme(mTestShufooWebViewUrl).get(2);
                final String company_id = param.contains("company_id=")
                        ? param.split("=")[1]
                        : null;
                // マイエリア登録
                TransitionHelper.addFavoriteRegisterFragment(getSupportFragmentManager(), company_id);
            }

            // Ties the notification permission page, ad loading and the move to Home to the
            // back-stack changes that follow the screen just added.
            setupNotificationPermissionPageAfterInitialAB();
        } else {
            final SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            // This first-run preference defaults to true, so a device with no stored value shows
            // the tour, with a fixed agreement URL placed in key_url_.
            final boolean KEY_7_2_2_FIRST_RUNNING_ = defaultSharedPreferences.getBoolean("key_7_2_2_first_running_", true);
            // 初回起動の場合
            if (KEY_7_2_2_FIRST_RUNNING_) {
                // アクティベーションURLはHomeView処理
                mPageNumber = -1;
                mCancelLoadTabPage = true;
                getIntent().putExtra("key_url_", "https://www.flyer-portal.example/contents/appli_tour_pdca/regular/agreement.html");

                TransitionHelper.addABTourFragment(getSupportFragmentManager());
            }
            // The Bluetooth page is considered only when the stored request flag is set and both
            // location and notification permissions are granted. Otherwise the ad panel is loaded
            // straight away.
            if (ModelUtil.readBoolean(this, "key_should_bt_permission_request", false) && LocationPermissionHandler.isNormalLocationPermissionGranted(this) && NotificationPermissionHandler.isGranted(this)) {
                if (BluetoothPermissionHandler.isGranted(this)) {
                    // Bluetooth is already granted, so the flag is cleared and this check is
                    // skipped on later launches.
                    ModelUtil.saveBoolean(this, "key_should_bt_permission_request", false);
                    loadPostAd();
                } else if (extras != null && extras.getBoolean("skip_bt_check", false)) {
                    loadPostAd();
                } else {
                    // アクティベーションURLはHomeView処理
                    mPageNumber = -1;
                    mCancelLoadTabPage = true;
                    // Shows the Bluetooth page instead of a tab. When it closes, the callback
                    // loads the ad panel and switches to Home.
                    loadBTPermissionPage(() -> {
                        loadPostAd();
                        goHomeTop();
                        return null;
                    });
                    loadPostAd();
                }
            } else {
                loadPostAd();
            }
        }

        initialSetupAppBar();
        // 不要となったクリップチラシを削除
        deleteInvalidClipChirashi(this);

        setBadgeCountOrAttention();
        setFavBadgeCount();

        // Any branch that put up a screen without a tab forces -1 here, overriding a page chosen
        // from the extras.
        if (mCancelLoadTabPage) {
            // 現在のページはなし
            mPageNumber = -1;
        }

        // Google Play Services の確認
        AndroidUtil.checkGoogleApiAndOpenErrorDialog(this);

// ==============================
// ナビゲーションバー
// ==============================
        mBottomNavigationView = findViewById(R.id.bottomNavigationView);
        // Captured before any call to disableAllFooterIcons, so these are the bar's selector
        // colours.
        mBottomNavigationViewIconTintList = mBottomNavigationView.getItemIconTintList();
        mBottomNavigationViewTextColor = mBottomNavigationView.getItemTextColor();

        mBottomNavigationView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
                // Throws for an item id outside the five tab items.
                final int nextPageNumber = resolveNextPageNumber(menuItem);

                // Returning false rejects the selection, so the bar keeps its current highlight
                // when the shown tab refuses to reload.
                if (canLoad(nextPageNumber)) {
                    enableAllFooterIcons();
                    mPageNumber = nextPageNumber;
                } else {
                    return false;
                }

                // mPageNumber already equals the selected page here, so the same-page test inside
                // passes and reloadFragment runs unless the short-interval flag is still set.
                checkReloadOnCategoryMenu(mPageNumber);

                // The tab header is rebuilt before changeFragment replaces the fragment, and
                // changeFragment then reloads its content.
                mTabScreenHeader = mAppBarHandler.setupTabAppBar();
                changeFragment();
                enableAllFooterIcons();

                // バッジを更新
                setBadgeFromCookie();

                // Home and Favorite refresh the auth, version and area cookies before their pages
                // load.
                final int itemId = menuItem.getItemId();
                switch (itemId) {
                    case R.id.fMenu0:
                    case R.id.fMenu1:
                        setCookie();
                        break;
                }

                // The first accepted tab selection ends the startup suppression.
                if (mCancelLoadTabPage) {
                    mCancelLoadTabPage = false;
                }
                return true;
            }
        });

        // When onboarding showed a screen without a tab, nothing is scheduled here. The onboarding
        // callbacks call goHomeTop instead.
        if (!mCancelLoadTabPage) {
            final boolean fromKokochiraPush = extras != null && extras.getBoolean("key_kokochira_push_", false);
            // Runs on the main thread's looper 800 ms after creation.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    if (savedInstanceState == null) {
                        // On a fresh start, selects the tab for mPageNumber or builds its page
                        // directly.
                        menuMovementProcessing();
                    } else {
                        // タブに対応しないページの場合はフッターを非選択状態にする
                        if (mBottomAndPageLinkMap.get(mPageNumber) == 0) {
                            disableAllFooterIcons();
                        }
                    }

                    if (savedInstanceState == null) {
                        // decideWhereToGo runs only on a fresh start, after the tab is chosen, so
                        // its shop, viewer or notices screen opens above that tab.
                        decideWhereToGo();
                    }

                    if (fromKokochiraPush) {
                        callKokochiraListFragment();
                    }
                }

            }, 800);
        }
    }

    /**
     * Shows the Bluetooth permission page and calls onEnd after the second back-stack change that
     * follows. The first change clears the stored request flag and arms a second listener. The
     * second listener fires on the next change and runs onEnd. Each listener removes itself first,
     * so each runs once.
     */
    private void loadBTPermissionPage(final Function0<Unit> onEnd) {
        TransitionHelper.addBluetoothPermissionRequestFragment(getSupportFragmentManager());
        getSupportFragmentManager()
                .addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
                    @Override
                    public void onBackStackChanged() {
                        BaseFragmentActivity.this
                                .getSupportFragmentManager()
                                .removeOnBackStackChangedListener(this);
                        ModelUtil.saveBoolean(BaseFragmentActivity.this, "key_should_bt_permission_request", false);
                        // Bluetooth権限ページ表示後バックスタックが変更した場合に処理
                        getSupportFragmentManager()
                                .addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
                                    @Override
                                    public void onBackStackChanged() {
                                        BaseFragmentActivity.this
                                                .getSupportFragmentManager()
                                                .removeOnBackStackChangedListener(this);
                                        onEnd.invoke();
                                    }
                                });
                    }
                });
    }

    /**
     * Chains four one-shot back-stack listeners. The first change arms the second listener. The
     * second change adds the notification permission page and arms the third. The third change
     * arms the fourth through a posted task. The fourth change stores the Bluetooth request flag
     * when notifications were granted, then runs onEnd.
     */
    private void setupNotificationPermissionPageAfterInitialAB() {
        getSupportFragmentManager()
                .addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
                    @Override
                    public void onBackStackChanged() {
                        // Runs once at the end of the chain: it logs that onboarding finished,
                        // loads the ad panel and switches to Home.
                        final Function0<Unit> onEnd = () -> {
                            AnalyticsLogger.sendOnboardCompleteLog(BaseFragmentActivity.this);

                            loadPostAd();

                            goHomeTop();
                            return null;
                        };

                        BaseFragmentActivity.this
                                .getSupportFragmentManager()
                                .removeOnBackStackChangedListener(this);
                        // Backスタックに変更した際に通知権限ページを表示
                        getSupportFragmentManager()
                                .addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
                                    @Override
                                    public void onBackStackChanged() {
                                        getSupportFragmentManager()
                                                .removeOnBackStackChangedListener(this);
                                        TransitionHelper.addNotificationPermissionRequestFragment(
                                                getSupportFragmentManager());

                                        // 通知権限ページ表示後バックスタックが変更した場合に処理
                                        getSupportFragmentManager()
                                                .addOnBackStackChangedListener(
                                                        new FragmentManager.OnBackStackChangedListener() {
                                                            @Override
                                                            public void onBackStackChanged() {
                                                                getSupportFragmentManager()
                                                                        .removeOnBackStackChangedListener(
                                                                                this);
                                                                // armed after this change is told: the manager calls its listeners by index, so with
                                                                // HomeWebFragment's behind this one the new one would hear this same change
                                                                new Handler().post(() -> getSupportFragmentManager()
                                                                        .addOnBackStackChangedListener(
                                                                                new FragmentManager
                                                                                        .OnBackStackChangedListener() {
                                                                                    @Override
                                                                                    public void
                                                                                    onBackStackChanged() {
                                                                                        getSupportFragmentManager()
                                                                                                .removeOnBackStackChangedListener(
                                                                                                        this);
                                                                                        // onCreate reads this flag on a later launch to
                                                                                        // decide whether to show the Bluetooth permission
                                                                                        // page.
                                                                                        if (NotificationPermissionHandler.isGranted(
                                                                                                BaseFragmentActivity
                                                                                                        .this)) {
                                                                                            ModelUtil.saveBoolean(
                                                                                                    BaseFragmentActivity
                                                                                                            .this,
                                                                                                    "key_should_bt_permission_request",
                                                                                                    true);
                                                                                        }
                                                                                        onEnd.invoke();
                                                                                    }
                                                                                }));
                                                            }
                                                        });
                                    }
                                });
                    }
                });
    }

    /**
     * Stores today as the last login day when the notice-badge flag is on and the stored day
     * differs. The default "-1" never equals a date. The flag is then turned off in every case, so
     * the date is updated at most once while the flag stays off.
     */
    public void updateNoticeBadgeState() {
        final boolean ON_NOTICE_BADGE = ModelUtil.readBoolean(this, "key_notice_badge_on", true);
        final String LAST_LOGIN_DAY = ModelUtil.readString(this, "key_last_login_day",
                "-1");
        final String TODAYS_DATE = DateUtil.getTodaysDate();
        // 本日ログインしていなかったら、お知らせ最終ログイン日を本日に変更
        if (ON_NOTICE_BADGE && !LAST_LOGIN_DAY.equals(TODAYS_DATE)) {
            ModelUtil.saveString(this, "key_last_login_day", TODAYS_DATE);
        }
        ModelUtil.saveBoolean(this, "key_notice_badge_on", false);
    }

    private void setupAppBar() {
        mAppBarHandler.setup();
    }

    private void initialSetupAppBar() {
        mAppBarHandler.initialSetup();
    }


    /**
     * True once "key_first_activation_" has been stored as false. Its default of true makes a
     * fresh install count as a first activation.
     */
    private boolean isNotFirstActivation() {
        return !ModelUtil.readBoolean(this, "key_first_activation_", true);
    }

    /**
     * Converts a navigation item to its page number. Any id outside the five tab items throws, and
     * onNavigationItemSelected does not catch it.
     */
    private int resolveNextPageNumber(@NonNull final MenuItem menuItem) {
        final int KEY_0 = Page.Home.pageNumber();
        final int KEY_1 = Page.Favorite.pageNumber();
        final int KEY_2 = Page.SearchShop.pageNumber();
        final int KEY_3 = Page.Curations.pageNumber();
        final int KEY_4 = Page.Point.pageNumber();
        final int itemId = menuItem.getItemId();
        switch (itemId) {
            case R.id.fMenu0:
                return KEY_0;
            case R.id.fMenu1:
                return KEY_1;
            case R.id.fMenu2:
                return KEY_2;
            case R.id.fMenu3:
                return KEY_3;
            case R.id.fMenu4:
                return KEY_4;
            default:
                throw new RuntimeException("存在しないID");
        }
    }

    /**
     * Restores mPageNumber, which is 0 if the key is missing. It also removes the deep-link and
     * push extras from the intent so a recreated activity does not replay the launch navigation.
     * "scheme" is set to false rather than removed.
     */
    private void handleRestore(@Nullable final Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return;
        }

        mPageNumber = savedInstanceState.getInt(KEY.SAVE_PAGE_NUMBER);

        final Intent intent = getIntent();
        if (intent != null) {
            intent.putExtra("scheme", false);
            intent.removeExtra("Activity");
            intent.removeExtra("schemetype");
            intent.removeExtra("key_recom_from_push_");
            intent.removeExtra("movetomyareasearch");
            intent.removeExtra("key_open_memo");
            intent.removeExtra("key_meta_id_");
            intent.removeExtra("shopid");
            intent.removeExtra("key_url_");
            intent.removeExtra("key_kokochira_push_");
            intent.removeExtra("key_kokochira_latest_data_");
            intent.removeExtra("key_summary_from_push");
            intent.removeExtra("key_timeline_from_push");
            intent.removeExtra("key_from_push_calendar");
            intent.removeExtra("key_notice_from_push");
            intent.removeExtra("key_today_chirashi_from_push");
            intent.removeExtra("key_tomorrow_chirashi_from_push");
        }
    }

    /**
     * True for names that start with "set" or "other", contain "kokochira", or equal "notice" or
     * "help". In onCreate, "setting" and "setfavmanage" are matched by earlier branches and never
     * reach here.
     */
    private boolean isOpenIgnoreTabByShufooScheme(final String url) {

        return url.startsWith("set") // setsomething
                || url.startsWith("other") // other
                || url.contains("kokochira") // kokochira
                || url.equals("notice") // notice
                || url.equals("help") // help
                ;
    }

    /**
     * Widens the favourite badge on the second tab item and the other badge on the fifth.
     */
    private void setBadgePaddingOnTablet() {
        final View favBadgeLayout = findViewById(R.id.favBadgeLayout);
        final View badgeLayout = findViewById(R.id.badgeLayout);
        final View fMenu1 = findViewById(R.id.fMenu1);
        final View fMenu4 = findViewById(R.id.fMenu4);
        setBadgePaddingRight(favBadgeLayout, fMenu1);
        setBadgePaddingRight(badgeLayout, fMenu4);
    }

    /**
     * Waits for a layout pass, then adds a quarter of the menu item's width to the badge's right
     * padding; for example, a 200 px item adds 50 px. The listener removes itself in both paths,
     * so a zero width leaves the padding unchanged and the padding is never added twice.
     */
    private void setBadgePaddingRight(final View badge, final View fMenu) {
        badge.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                final int menuWidth = fMenu.getWidth();
                if (menuWidth == 0) {
                    badge.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    return;
                }
                // メニュー幅の1/4を右パディングに加算する
                final int padding = menuWidth / 4;
                badge.setPadding(badge.getPaddingLeft(), badge.getPaddingTop(), badge.getPaddingRight() + padding, badge.getPaddingBottom());
                badge.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });
    }

    /**
     * フッターのリコメンド件数バッジを更新する
     */
    public final void setBadgeCountOrAttention() {
        // MyPageLogic を使って, ログイン, 非ログイン状態を判断
        final boolean isAuth = (new MyPageLogic(this)).isLogin();

        // LaunchActivity で保存されているリコメント件数
        final int mBadgeCount = LaunchActivity.sRecomUnopenCount;
        final View badgeLayout = findViewById(R.id.badgeLayout);
        final TextView badgeText = findViewById(R.id.badge);

        // The phone padding depends on the digit count and is a no-op on tablets.
        setBadgePaddingForSmartphone(badgeLayout, mBadgeCount);

        // 非ログイン状態 あるいは, 通知件数アリの場合表示
        final int viewState = (isAuth && mBadgeCount <= 0) ? View.GONE : View.VISIBLE;
        // Hidden only for a logged-in user with no unopened items. A logged-out user sees "!". A
        // logged-in user sees the raw count, for example "120", with no cap, unlike the favourites
        // badge.
        UiHelper.safeSetVisibility(this, R.id.badgeLayout, viewState);
        UiHelper.safeSetVisibility(this, R.id.badge, viewState);

        if (!isAuth) {
            final TextView tv = findViewById(R.id.badge);
            tv.setText("!");
        } else if (mBadgeCount > 0) {
            badgeText.setText(String.valueOf(mBadgeCount));
        }
    }

    /**
     * お気に入りタブの新着バッジを更新する.
     */
    private void setFavBadgeCount() {
        // お気に入り新着
        final int newCount = LaunchActivity.sNewChirashiCount;

        // Sized for the count before it is capped, so 150 gets the wider-count padding even though
        // "99" is shown.
        setBadgePaddingForSmartphone(findViewById(R.id.favBadgeLayout), newCount);

        // A zero or negative count goes through disableFavBadge, which may also mark new flyers as
        // watched.
        if (newCount <= 0) {
            disableFavBadge();
        } else {
            final View groupView = (View) findViewById(R.id.favBadge).getParent();

            // 表示にする.
            groupView.setVisibility(View.VISIBLE);

            final int tempCount;
            // Caps the label at two digits: 150 new items show "99".
            if (99 < newCount) {
                tempCount = 99;
            } else {
                tempCount = newCount;
            }
            ((TextView) findViewById(R.id.favBadge)).setText(String.valueOf(tempCount));
        }
    }

    /**
     * お気に入りタブバッジを消す
     */
    public final void disableFavBadge() {
        // Works on the parent group of the badge text, the layout that createFooterMenu inflated
        // into the Favorite item.
        final RelativeLayout groupView = (RelativeLayout) findViewById(R.id.favBadge).getParent();

        // Acts only on a visible badge, so repeated calls do not mark the items watched again.
        if (groupView.getVisibility() == View.VISIBLE) {
            // Badge非表示
            groupView.setVisibility(View.GONE);

            // New flyers are marked as watched only when the Favorite tab is the current page.
            if (mPageNumber == Page.Favorite.pageNumber()) {
                // フラグだけ更新する
                APIFavoriteShopList.updateFavNewChirashiWatched(this, true);
            }
        }
    }

    /**
     * Phones only. It sets left, top and bottom padding to 0 and right padding to 13 dp for counts
     * up to 9 or 9 dp above that, so 12 gets 9 dp and the two-digit label has more room.
     */
    private void setBadgePaddingForSmartphone(final View view, final int count) {
        final boolean isTablet = getResources().getBoolean(R.bool.is_tablet);

        if (isTablet) {
            return; // only smartphone
        }

        final int paddingLeft = 0;
        final int paddingTop = 0;
        final int paddingRight = count <= 9 ? DpKt.getDp(13) : DpKt.getDp(9);
        final int paddingBottom = 0;
        view.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
    }

    /**
     * 呼び出し元Activityを判断して各画面へ遷移するメソッド
     */
    private void decideWhereToGo() {
        final Intent i = getIntent();
        // Reads the "Activity" extra again after the tab is chosen. Cases 4 and 6 reset it to 0 so
        // the action cannot repeat. Any other value falls to the default branch.
        final int callingActivity = i.getIntExtra("Activity", 0);

        switch (callingActivity) {
            // 店舗情報を呼び出す
            case 4:
                i.putExtra("Activity", 0);
                TransitionHelper.forceCallShopInfoFragment(this, i.getStringExtra("shopid"));
                break;

            // ビューアを開く
            case 6:
                i.putExtra("Activity", 0);

                final String shopid = i.getStringExtra("shopid");
                final APIContents contents = (APIContents) i.getSerializableExtra("APIContents");

                // Opens the viewer with the shop id and the serialized contents from the launch
                // intent. Its result arrives in onActivityResult with request code 0.
                final Intent intent = new Intent(this, ViewerActivity.class);
                intent.putExtra("SearchType", 37);
                intent.putExtra("shopid", shopid);
                intent.putExtra("APIContents", contents);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivityForResult(intent, 0);
                break;

            // もとのタブに留まる
            default:
                if (mOpenInformationFlag) {
                    addInformation();
                    mOpenInformationFlag = false;
                }
                break;
        }
    }

    /**
     * The bar's first child is its menu view. Badge layouts are inflated into the second and fifth
     * items and hidden; the badge setters later find them by id and toggle their parent layouts.
     */
    private void createFooterMenu() {
        final BottomNavigationView bnv = findViewById(R.id.bottomNavigationView);
        final BottomNavigationMenuView menuView = (BottomNavigationMenuView) bnv.getChildAt(0);

        final View favView = menuView.getChildAt(1);
        final View pointView = menuView.getChildAt(4);

        final BottomNavigationItemView favItemView = (BottomNavigationItemView) favView;
        LayoutInflater.from(this).inflate(R.layout.bnv_badge_fav, favItemView, true);
        final RelativeLayout favLayout = (RelativeLayout) findViewById(R.id.favBadge).getParent();
        favLayout.setVisibility(View.GONE);

        final BottomNavigationItemView pointItemView = (BottomNavigationItemView) pointView;
        LayoutInflater.from(this).inflate(R.layout.bnv_badge_mypage, pointItemView, true);
        final RelativeLayout pointLayout = (RelativeLayout) findViewById(R.id.badge).getParent();
        pointLayout.setVisibility(View.GONE);
    }

    /**
     * アプリインストール直後のチュートリアル表示を制御.
     */
    private void checkFirstActivation() {
        // Guards so the first-activation check runs at most once per activity instance.
        if (mFirstActivationDialogShowed) {
            return;
        }

        // While first activation is still recorded, it is switched off here unless the tutorial
        // has been marked as ended.
        if (ModelUtil.readBoolean(this, "key_first_activation_", true)) {
            /* チュートリアル閉じられてなかったら表示の時点でfalseに */
            if (!ModelUtil.readBoolean(this, "key_tutorial_ended_", false)) {
                ModelUtil.saveBoolean(this, "key_first_activation_", false);
            }
            mFirstActivationDialogShowed = true;
        }
    }

    /**
     * A different page can always load. For the same page, the tab fragment in the container
     * decides through canReload, which prevents a second load while one is running.
     */
    private boolean canLoad(final int nextPageNumber) {
        // 今とは違う画面へは常に遷移できる
        if (nextPageNumber != mPageNumber) {
            return true;
        }
        // ２重ロード防止機構
        final Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.tabFragmentBase);
        switch (Page.getPage(mPageNumber)) {
            case Favorite:
                if (currentFragment instanceof FavoriteShopsFragment) {
                    return ((FavoriteShopsFragment) currentFragment).canReload();
                }
            case Curations:
                if (currentFragment instanceof CurationsWebFragment) {
                    return ((CurationsWebFragment) currentFragment).canReload();
                }
            case Home:
                if (currentFragment instanceof HomeWebFragment) {
                    return ((HomeWebFragment) currentFragment).canReload();
                }
            case Point:
                if (currentFragment instanceof MyPageFragment) {
                    return ((MyPageFragment) currentFragment).canReload();
                } else {
                    return true;
                }
            default:
                return true; //未実装の場合は現状通りの挙動
        }
    }

    /* Cookieのpnt_recommend_unopened_countからバッジを更新する */
    public final void setBadgeFromCookie() {
        // For a cookie "pnt_recommend_unopened_count=3", the text after '=' parses to 3, which is
        // stored and redrawn. A value that is not a number leaves the count unchanged.
        final String cookies[] = CookieHelper.getCookies();

        for (final String cookie : cookies) {
            if (cookie.contains("pnt_recommend_unopened_count=")) {
                try {
                    LaunchActivity.sRecomUnopenCount = Integer.parseInt(cookie.split("=")[1]);
                    setBadgeCountOrAttention();
                } catch (Exception e) {
                    // 数値じゃない場合は何もしない
                }
            }
        }
    }

    public void showMemoLaunchButton() {
        mMemoLaunchBtn.setVisibility(View.VISIBLE);
    }

    public void hideMemoLaunchButton() {
        mMemoLaunchBtn.setVisibility(View.GONE);
    }

    /**
     * Cookieに認証情報, バージョン, マイエリアの緯度経度を設定する.
     */
    private void setCookie() {
        // Syncs after each cookie so the web views see it. The My Area position is then written
        // twice: as WGS coordinates and as the getTkyLocation result.
        final CookieManager manager = CookieManager.getInstance();
        final MyPageLogic myPageLogic = new MyPageLogic(this);
        manager.setCookie("www.flyer-portal.example", myPageLogic.makePntAuth());
        CookieSyncManager.getInstance().sync();
        manager.setCookie("www.flyer-portal.example", myPageLogic.makePntVersion());
        CookieSyncManager.getInstance().sync();

        final MyAreaLogic myAreaLogic = new MyAreaLogic();
        final MyArea myArea = myAreaLogic.getMyArea(this);
        CookieHelper.setMyAreaWgsLatLng(myArea.getLat(), myArea.getLng());

        final Location tkyLocation = MyAreaLogic.getTkyLocation(myArea);
        CookieHelper.setMyAreaTkyLatLng(tkyLocation.getLatitude(), tkyLocation.getLongitude());
    }

    /**
     * True while startup has chosen a screen without a tab. It stops the delayed tab selection in
     * onCreate and is cleared by the first accepted tab selection.
     */
    private boolean mCancelLoadTabPage;

    /**
     * 現在のページ番号に対応するFragmentを作成する.
     */
    private Fragment createFragment() {
        // Builds a new fragment for mPageNumber. Pages outside the six listed cases return null.
        switch (Page.getPage(mPageNumber)) {
            case Home:
                return Fragment.instantiate(context, HomeWebFragment.class.getName());
            case Curations:
                return CurationsWebFragment.newInstance();
            case Favorite:
                return FavoriteShopsFragment.newInstance();
            case SearchShop:
                return ShopSearchFragment.newInstance();
            case Point:
                // The Point page is always created with key_info_from_push set to false.
                final Bundle args = new Bundle();
                args.putBoolean("key_info_from_push", false);
                return Fragment.instantiate(context, MyPageFragment.class.getName(), args);
            case Memo:
                return MemoFragment.newInstance();
            default:
                break;
        }

        return null;
    }

    /**
     * A page with a tab is opened by selecting its item, which runs the navigation listener.
     * mPageNumber is set to -1 first so that canLoad sees a different page and accepts the
     * selection. A page without a tab (lookup 0) is built directly and every icon is greyed.
     */
    private void menuMovementProcessing() {
        // 指定のタブに遷移します
        final int id = mBottomAndPageLinkMap.get(mPageNumber);
        final boolean shouldJump = id != 0;
        if (shouldJump) {
            mPageNumber = -1;
            mBottomNavigationView.setSelectedItemId(id);
        } else {
            checkReloadOnCategoryMenu(mPageNumber);
            changeFragment();
            // 画面遷移したのでフッターを非選択状態にする
            disableAllFooterIcons();
        }
    }

    /**
     * Stops loaders of tabs other than the current page, empties the back stack, and replaces the
     * tab container with a new fragment. The memo button shows only over Home and Favorite.
     * commitAllowingStateLoss lets the commit go through even when it runs from a delayed task
     * after the state was saved.
     */
    private void changeFragment() {
        final FragmentManager fm = getSupportFragmentManager();
        cancelLoading(fm);
        // バックスタックをクリア
        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }

        final Fragment fragment = createFragment();

        mAppBarHandler.reloadTabHeaderContent();
        mMemoLaunchBtn.setVisibility((fragment instanceof HomeWebFragment || fragment instanceof FavoriteShopsFragment) ? View.VISIBLE : View.GONE);

        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.tabFragmentBase, fragment)
                .commitAllowingStateLoss();
    }

    /**
     * 表示中でないタブのローダーをストップする.
     */
    private void cancelLoading(final FragmentManager fm) {
        // Compares against mPageNumber at call time, so the navigation listener sets the new page
        // before calling changeFragment. A NullPointerException while walking the fragments is
        // ignored.
        final int id = mPageNumber;
        try {
            for (Fragment fragment : fm.getFragments()) {
                if (fragment instanceof FavoriteShopsFragment) {
                    if (id != Page.Favorite.pageNumber()) {
                        ((FavoriteShopsFragment) fragment).stopLoading();
                    }
                } else if (fragment instanceof MyPageFragment) {
                    if (id != Page.Point.pageNumber()) {
                        ((MyPageFragment) fragment).stopLoading();
                    }
                }
            }
        } catch (NullPointerException ignored) {
        }
    }

    /**
     * 現在開いている画面のカテゴリをもう一度押した場合,
     * 画面をリロードする処理.
     *
     * @param newPage 押されたタブ
     */
    private void checkReloadOnCategoryMenu(final int newPage) {
        // Only a selection of the page already current can reload. The first such selection sets
        // the flag and reloads. Further ones do nothing until the timer clears the flag, which
        // happens within about TASK_ACTIVATION_INTERVAL ms.
        if (mPageNumber == newPage) {
            if (mTimer == null) {
                reloadFragmentFlagChangeTask();
            }
            if (!mReloadFragmentFlag) {
                // カテゴリをまだロードしていない場合は、ロードさせる.
                // カウントが時間切れになるまでの間、同じカテゴリが押されてもロードさせない.
                mReloadFragmentFlag = true;

                // リロード処理実行.
                reloadFragment();
            }
        }
    }

    //  各タブのメニューボタンをもう一度タッチした場合の処理.
    public void reloadFragment() {
        // プレミアムパネルオープン処理呼び出し
        openPremiumPanel();

        // 初回起動時の表示
        checkFirstActivation();
    }

    /*
     * 各タブのメニューボタンを押した場合に、一定時間内リロードを走らせないためのフラグ変更タスク.
     * タイマー処理.
     */
    public void reloadFragmentFlagChangeTask() {
        // Non-daemon timer whose task runs at once and then every TASK_ACTIVATION_INTERVAL ms on
        // the timer's own thread. The task only clears the flag and keeps running until
        // cancelTimer.
        mTimer = new Timer(false);
        mTimer.schedule(new TimerTask() {
            public void run() {
                mReloadFragmentFlag = false;
            }
        }, 0, TASK_ACTIVATION_INTERVAL);
    }

    //  カテゴリタッチ間隔を図るタイマーを落とす.
    private void cancelTimer() {
        // Called from onPause. The next same-tab selection starts a new timer because mTimer is
        // null again.
        mReloadFragmentFlag = false;
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    /**
     * Without the normal location permission, nothing is requested and mLocation keeps its old
     * value.
     */
    private void getLocation() {
        if (!LocationPermissionHandler.isNormalLocationPermissionGranted(this)) {
            return;
        }

        doGetLocation();
    }

    /**
     * Stores the newer of the GPS and network last-known fixes; for example, a GPS time of 1000
     * and a network time of 2000 keep the network fix. If both are null, mLocation becomes null.
     * It then waits for one fresh network update.
     */
    private void doGetLocation() {
        final LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            return;
        }
        // GPS と ネットワークのプロバイダから, 最新の情報をくださいと要求.
        final Location gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        final Location networkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

        synchronized (this) {
            if (gpsLocation == null) {
                mLocation = networkLocation;
            } else if (networkLocation == null) {
                mLocation = gpsLocation;
            } else {
                // 時刻が新しいほうをとる.
                mLocation = (gpsLocation.getTime() < networkLocation.getTime() ? networkLocation : gpsLocation);
            }
        }

        // Unregisters the previous listener so at most one of these listeners is registered at a
        // time.
        if (mNetworkLocationListener != null) {
            locationManager.removeUpdates(mNetworkLocationListener);
        }
        mNetworkLocationListener = new LocationListener() {

            public void onLocationChanged(final Location location) {
                try {
                    // context is this activity, so this is the same lock used by doGetLocation and
                    // location().
                    synchronized (context) {
                        mLocation = location;
                        locationManager.removeUpdates(this);
                    }
                } catch (NullPointerException ne) {
                }
            }

            @Override
            public void onStatusChanged(final String provider, final int status, final Bundle extras) {

            }

            @Override
            public void onProviderEnabled(final String provider) {

            }

            @Override
            public void onProviderDisabled(final String provider) {

            }
        };
        // Minimum time and distance of 0, so the first network fix is delivered at once. The
        // listener then unregisters itself after storing that fix.
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, mNetworkLocationListener);
    }


    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Restored by handleRestore when the activity is recreated.
        outState.putInt(KEY.SAVE_PAGE_NUMBER, mPageNumber);
    }

    /**
     * "key_initialized_" acts as a one-time pass: when it is set, it is cleared and the alive
     * check is skipped. Otherwise, when ActivityResumeChecker reports the activity is not alive,
     * restart relaunches LaunchActivity and finishes this one.
     */
    @Override
    protected void onResume() {
        // アプリ起動状態を保存
        final boolean isAliveActivity = ActivityResumeChecker.isAliveActivity();
        if (ModelUtil.readBoolean(this, "key_initialized_", false)) {
            ModelUtil.saveBoolean(this, "key_initialized_", false);
        } else if (!isAliveActivity) {
            restart();
        }

        // MyPoint一時保存値（追加分）を表示
        final MyPageLogic myPageLogic = new MyPageLogic(this);
        myPageLogic.setTempPoint();

        super.onResume();

        // ここチラ遅延呼び出し
        if (getIntent().getBooleanExtra(KEY.DELAY_OPEN_KOKO, false)) {
            // The extra is removed before the delayed call, so the deferred list opens once per
            // request.
            getIntent().removeExtra(KEY.DELAY_OPEN_KOKO);
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    callKokochiraListFragment();
                }
            }, 100);
        }

        // スクリーンログ
        ((MainTutorial) findViewById(R.id.mainTutorial)).sendScreenLogIfShowing();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The disc cache is cleared only when the activity is finishing, not on an ordinary pause.
        if (isFinishing()) {
            new DiscCache(context).clearCache();
        }

        cancelTimer();
    }

    @Override
    protected void onDestroy() {
        // Stops the pending network location request so the listener does not outlive the
        // activity.
        if (mNetworkLocationListener != null) {
            final LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            if (locationManager != null) {
                locationManager.removeUpdates(mNetworkLocationListener);
            }
            mNetworkLocationListener = null;
        }
        super.onDestroy();
    }

    /**
     * メモリ不足エラーを検知するメソッド
     */
    @Override
    public void onLowMemory() {
        if (Constants.isDebug) {
            Log.d("BaseFragmentActivity", "onLowMemory");
        }
    }

    @Override
    public void onWindowFocusChanged(final boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    public int getPageNumber() {
        return mPageNumber;
    }

    /* キーボードを遅延して閉じる */
    @Override
    public void delayedHideKeyboard() {
        // Acts only on page numbers 1 or 2, with an EditText focused and no hide already pending.
        // The keyboard is hidden 200 ms later unless cancelDelayedHideKeyboard clears the flag
        // first.
        if (mPageNumber == 1 || mPageNumber == 2) {
            final View focusedView = getCurrentFocus();
            if (!mDelayedHiddenKeyboardFlag && focusedView != null) {
                if (focusedView instanceof EditText) {
                    mDelayedHiddenKeyboardFlag = true;
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            if (mDelayedHiddenKeyboardFlag) {
                                final InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                                mgr.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
                                mDelayedHiddenKeyboardFlag = false;
                            }
                        }
                    }, 200);
                }
            }
        }
    }

    @Override
    public void cancelDelayedHideKeyboard() {
        mDelayedHiddenKeyboardFlag = false;
    }

    /**
     * Returns from the system settings screens are handled by request code and end early. All
     * other results are routed by boolean extras in data. Any exception in this routing, including
     * one from a null data, is dropped by the surrounding catch.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            // OSの設定画面から遷移してきた場合
            if (requestCode == REQUEST_CODE_LOCATION_SETTING) {
                if (LocationPermissionHandler.isBackgroundLocationPermissionGranted(this) && BluetoothPermissionHandler.isGranted(this)) {
                    GeofencingHelper.startGeofencingIfKokochiraOn(this);
                }
                return;
            }
            if (requestCode == REQUEST_CODE_BLE_SETTING) {
                if (LocationPermissionHandler.isBackgroundLocationPermissionGranted(this) && BluetoothPermissionHandler.isGranted(this)) {
                    BluetoothPermissionHandler.runDependsServices(this);
                }
                return;
            }
            // 各画面からの遷移
            if (data.getBooleanExtra(TransitionHelper.DESTINATION.SHOP_INFO, false)) {
                TransitionHelper.forceCallShopInfoFragment(this, data.getStringExtra("shopid"));
            } else if (data.getBooleanExtra(TransitionHelper.DESTINATION.MEMO, false)) {
                goMemo(MemoFragment.InitialTabPosition.Clip);
            } else if (data.getBooleanExtra("poptoroot", false)) {
                // WebのNavBarで他のページに遷移してきたか
                if (data.getIntExtra("key_viewer_to_other_tab_", 0) == 2) {
                    // A value of 2 means the viewer asked for another tab, and the page name
                    // chooses which one.
                    final String pageName = data.getStringExtra("key_viewer_to_mypage_pagename_");
                    WebTransitionUtil.changeTab(this, pageName);
                }

                // Records whether the message list was in the back stack before the pop below
                // removes everything from the first entry up.
                final boolean isWebView = AndroidUtil.checkBackStackEntry(getSupportFragmentManager(), KokochiraMessageListFragment.class.getName());

                final FragmentManager fm = getSupportFragmentManager();
                final FragmentManager.BackStackEntry firstEntry = fm.getBackStackEntryAt(0);
                fm.popBackStack(firstEntry.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);

                /* 前の画面を開く */
                if (isWebView) {
                    fm.popBackStack(KokochiraMessageListFragment.class.getName(), 0);
                }
            } else if (data.getBooleanExtra("key_call_notice", false)) {
                goSetNotices();
            }

            // モーダルビューに遷移
            if (data.getBooleanExtra("key_modal_by_viewer_", false)) {
                // 再遷移禁止
                data.removeExtra("key_modal_by_viewer_");
                // The extras are removed before use so the same result cannot open the modal a
                // second time.
                final String url = data.getStringExtra("key_url_");
                data.removeExtra("key_url_");
                TransitionHelper.callModalFragment(this, url, null, true, "Recom", "second_");
            }

            // 明細ビューからの戻りで強制遷移
            if (data.getBooleanExtra("key_go_bookmark_memo_from_viewer", false)) {
                goMemo(MemoFragment.InitialTabPosition.BookmarkChirashi);
            }
        } catch (final Exception ignored) {
        }
    }

    /**
     * Handles one pending request at a time, in a fixed priority: location, then the second
     * location request, then Bluetooth. Without a pending handler, the result goes to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        if (mLocationPermissionHandler != null) {
            mLocationPermissionHandler.permissionResult(requestCode, permissions, grantResults);
            mLocationPermissionHandler = null;
        } else if (mSecondReqLocationPermissionHandler != null) {
            mSecondReqLocationPermissionHandler.permissionResult(requestCode, permissions, grantResults);
            mSecondReqLocationPermissionHandler = null;
        } else if (mBluetoothPermissionHandler != null) {
            mBluetoothPermissionHandler.permissionResult(requestCode, permissions, grantResults);
            mBluetoothPermissionHandler = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /*
     * プレミアムパネル表示処理
     */
    private void openPremiumPanel() {
        // Shows the ad panel only when a loaded ad has set the flag, first activation is over, the
        // page is Home, Favorite, SearchShop or Curations, and nothing sits in baseFragmentRoot.
        // The flag is removed before showing, so one loaded ad gives at most one display. This
        // runs from both onAdLoaded and reloadFragment.
        final boolean setPrepleFlg = ModelUtil.readBoolean(this, "key_open_prepane", false);
        final boolean notFirstActivation = isNotFirstActivation();
        final boolean targetTab = isPremiumPanelTargetTab();

        if (!setPrepleFlg || !notFirstActivation || !targetTab || !isNotLocationDialog()) {
            return;
        }

        ModelUtil.remove(this, "key_open_prepane");

        mPostAdDialogActivity.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(final DialogInterface dialog) {
                // On dismiss, the first MyPageFragment found starts its animation and the static
                // dialog reference is cleared.
                final List<Fragment> fragmentList = getSupportFragmentManager().getFragments();
                if (fragmentList.isEmpty()) {
                    return;
                }
                for (final Fragment fragment : fragmentList) {
                    if (fragment instanceof MyPageFragment) {
                        final MyPageFragment f = (MyPageFragment) fragment;
                        f.startAnimation();
                        break;
                    }
                }
                mPostAdDialogActivity = null;
            }
        });

        mPostAdDialogActivity.show();
        AnalyticsLogger.sendPremiumPanelScreenLog(this);
    }

    /**
     * True when no fragment sits in the baseFragmentRoot container.
     */
    private boolean isNotLocationDialog() {
        final Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.baseFragmentRoot);
        return fragment == null;
    }

    private boolean isPremiumPanelTargetTab() {
        return mPageNumber == Page.Home.pageNumber() || mPageNumber == Page.Favorite.pageNumber() || mPageNumber == Page.SearchShop.pageNumber() || mPageNumber == Page.Curations.pageNumber();
    }

    /**
     * Back is handled entirely by handleBack, and this method returns without calling the
     * superclass for that key.
     */
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                handleBack();
                return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Order of handling: the footer button area is hidden, then the top fragment or its web
     * history may consume the press, then the back stack is popped, then a non-Home page returns
     * to Home, and on Home the app exits.
     */
    private void handleBack() {
        hideFooterButtonArea();

        if (handleBackButtonByChildFragment()) {
            return;
        }

        // 最上位階層でないなら
        final FragmentManager fragmentManager = getSupportFragmentManager();
        final int index = fragmentManager.getBackStackEntryCount();

        // Pops one entry only when a tab page is current, the stack is not empty and no permission
        // request page is among the fragments. Otherwise it falls through to the Home or exit
        // handling.
        if (-1 != mPageNumber && index > 0 && !visiblePermissionRequest(fragmentManager)) {
            final FragmentManager fm = getSupportFragmentManager();
            // 一つ戻る
            fm.popBackStack();
        } else {
            // ホーム画面以外
            if (mPageNumber != Page.Home.pageNumber()) {
                // お気に入り読み込み時にTOPに戻るを実行すると、そのまま非同期スレッドがバックグラウンドで続行されるための予防
                cancelLoading(getSupportFragmentManager());
                goHomeTop();
            } else {
                if (mAlertDialog != null && mAlertDialog.isShowing()) {
                    return;
                }
                // The confirmation is shown once: the stored flag defaults to true and is saved as
                // false when the dialog is built. Later back presses on Home finish the activity
                // at once.
                if (!ModelUtil.readBoolean(this, "key_should_back_confirm", true)) {
                    finish();
                    return;
                }
                ModelUtil.saveBoolean(this, "key_should_back_confirm", false);
                // The negative button finishes the activity. The positive button only closes the
                // dialog, and setCancelable(false) blocks dismissing it by tapping outside.
                mAlertDialog = new AlertDialog.Builder(this).setMessage(R.string.dialog_message_app_finish).setNegativeButton(R.string.dialog_label_finish, new DialogInterface.OnClickListener() {

                    public void onClick(final DialogInterface dialog, final int which) {
                        finish();
                    }
                }).setPositiveButton(R.string.dialog_label_cancel, null).create();

                mAlertDialog.setOnDismissListener(null);
                mAlertDialog.setCancelable(false);
                mAlertDialog.show();
                DialogLogic.addReference(mAlertDialog);
            }
        }
    }

    /**
     * True when any fragment in the manager's list is a PermissionRequestFragment, whether or not
     * it is on screen.
     */
    private boolean visiblePermissionRequest(@NonNull final FragmentManager fragmentManager) {
        final List<Fragment> fragmentList = fragmentManager.getFragments();
        return fragmentList.stream().anyMatch(f -> f instanceof PermissionRequestFragment);
    }

    /**
     * Returns true when the top fragment handled back itself or when its web view went back a
     * page.
     */
    private boolean handleBackButtonByChildFragment() {
        final Fragment parentFragment = FragmentManagerExtensionKt.getCurrentTopFragment(getSupportFragmentManager());
        if (parentFragment instanceof OnBackButtonListener && ((OnBackButtonListener) parentFragment).onBackButtonPressed()) {
            return true;
        }
        if (parentFragment instanceof ShufooBaseWebFragment && ((ShufooBaseWebFragment) parentFragment).backWebView()) {
            return true;
        }
        return false;
    }

    /**
     * Implemented by fragments that want the back press before the activity's own handling. It is
     * checked only on the current top fragment.
     */
    public interface OnBackButtonListener {
        /**
         * @return Trueの場合バックハンドリングが完了したことを意味します
         */
        boolean onBackButtonPressed();
    }

    /**
     * Implemented by the top fragment to act before the memo launch button switches to the Memo
     * page.
     */
    public interface OnLaunchMemoButtonListener {
        void onBeforeLaunchMemoButtonPress();
    }

    /** A tab page that is told when the pictures it shows have been updated. */
    public interface PageAttachmentInterface {
        void pictureUpdateDidLoad();
    }

    /**
     * Opens in the noFooterFragmentRoot container, the same container the other settings and edit
     * transitions below use.
     */
    public final void goSetMyArea() {
        TransitionHelper.addMyAreaFragment(getSupportFragmentManager(), R.id.noFooterFragmentRoot);
    }


    public final void goEditFav() {
        TransitionHelper.addFavoriteEditFragment(getSupportFragmentManager(), R.id.noFooterFragmentRoot);
    }

    public final void goEditFavFromSetting() {
        TransitionHelper.addFavoriteEditFragmentFromSetting(getSupportFragmentManager(), R.id.noFooterFragmentRoot);
    }

    public final void goEditFavWithBundle(final Bundle bundle) {
        TransitionHelper.addFavoriteEditFragmentWithBundle(getSupportFragmentManager(), R.id.noFooterFragmentRoot, bundle);
    }

    private void goEditFavLogin() {
        goEditFav();
    }

    public final void goSetKokoChira() {
        // On older OS versions this goes to Home instead, posted to the main looper so it runs
        // after the current call.
        if (Common.isBefore4_3) { // 古いOSは遷移させない
            new Handler(getMainLooper()).post(new Runnable() {
                public void run() {
                    goHomeTop();
                }
            });
        } else {
            TransitionHelper.addSetKokochiraFragment(getSupportFragmentManager(), R.id.noFooterFragmentRoot);
        }
    }

    public final void goSetNotices() {
        TransitionHelper.callNoticeSettingFragment(this, new Bundle());
    }

    public final void callBackToSetting() {
        backToSetting();
    }

    /**
     * Switches to the Point tab first, then opens settings over the fragment found in the tab
     * container.
     */
    private void backToSetting() {
        changeTabByFragmentId(Page.Point.pageNumber());
        callSettingFragment();
    }

    /**
     * Empties the back stack, then opens Memo 300 ms later on the main looper.
     */
    public final void goMemoPopped(final MemoFragment.InitialTabPosition position) {
        final FragmentManager fm = getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        new Handler(Looper.getMainLooper()).postDelayed(() ->
                goMemo(position), 300L);
    }

    public final void goMemo() {
        goMemo(MemoFragment.InitialTabPosition.Freeword);
    }

    /**
     * The recipe id reaches the memo screen through the activity's intent.
     */
    public final void goFreewordMemoPopped(final String recipeId) {
        getIntent().putExtra("key_memo_tab_notify_recipe_id", recipeId);
        goMemoPopped(MemoFragment.InitialTabPosition.Freeword);
    }

    /**
     * The initial memo tab is stored in the intent before the page switch.
     */
    public final void goMemo(final MemoFragment.InitialTabPosition position) {
        getIntent().putExtra("key_memo_tab_initial_tab_position", position.getValue());
        changeTabByFragmentId(Page.Memo.pageNumber());
    }

    public final void goSearch() {
        changeTabByFragmentId(Page.SearchShop.pageNumber());
    }


    public final void goInformation() {
        AnalyticsLogger.tapTodayChirashiNew(this);
        addInformation();
    }

    public final void goCurations() {
        changeTabByFragmentId(Page.Curations.pageNumber());
    }

    /**
     * Marks the intent as a scheme launch with url in key_url_ and then switches tab. Several go*
     * methods below follow this same pattern.
     */
    public final void goCurations(final String url) {
        final Intent intent = getIntent();
        intent.putExtra("scheme", true);
        intent.putExtra("key_url_", url);
        changeTabByFragmentId(Page.Curations.pageNumber());
    }

    public final void goRecipe() {
        AnalyticsLogger.tapHeaderRecipe(this);
        changeTabByFragmentId(Page.SearchRecipe.pageNumber());
    }

    public final void goHomeFromABTourWeb() {
        goHomeTop();
    }

    /**
     * Switches to Home first, so the shop info screen opens above the Home tab.
     */
    public final void goShopInfoFromABTourWeb(String shopId) {
        goHomeTop();
        TransitionHelper.forceCallShopInfoFragment(this, shopId);
    }

    public final void goSearchWithString(final String url) {
        final Intent intent = getIntent();
        intent.putExtra("scheme", true);
        intent.putExtra("key_url_", url);
        changeTabByFragmentId(Page.SearchShop.pageNumber());
    }

    public final void goMypageTop() {
        changeTabByFragmentId(Page.Point.pageNumber());
    }

    public final void goMypageWithTSite() {
        final Intent intent = getIntent();
        intent.putExtra("scheme", true);
        intent.putExtra("schemetype", 12);

        changeTabByFragmentId(Page.Point.pageNumber());
    }

    public final void goMypageMemberAgree() {
        final Intent intent = getIntent();
        intent.putExtra("scheme", true);
        intent.putExtra("schemetype", 8);
        intent.putExtra("key_url_", getString(R.string.mymemagree));

        changeTabByFragmentId(Page.Point.pageNumber());
    }

    public final void goMypageLogin() {
        goMypageWithString(getString(R.string.mylogin), true);
    }

    public final void goMypageMemberModify() {
        goMypageWithString(getString(R.string.mymemmodify), false);
    }

    public final void goMypageReminder() {
        goMypageWithString(getString(R.string.mypwdremind), true);
    }


    public final void goMypagePHistory() {
        goMypageWithString(getString(R.string.mypnthistory), false);
    }


    public final void goMypagePresentList() {
        goMypageWithString(getString(R.string.mypresentlist), false);
    }

    public final void goMypagePrizeGiftList() {
        goMypageWithString(getString(R.string.myprizegiftlist), false);
    }

    /**
     * For id "42", key_url_ becomes "page=" + the string resource + "&presendId=42".
     */
    public final void goMypagePresentDetail(String id) {
        final Intent intent = getIntent();
        intent.putExtra("scheme", true);
        intent.putExtra("schemetype", 9);
        intent.putExtra("key_url_", "page=" + getString(R.string.mypresentdetail) + "&presendId=" + id);
        changeTabByFragmentId(Page.Point.pageNumber());
    }

    public final void goMypageRecommend() {
        goMypageWithString(getString(R.string.myrecdlist), false);
    }

    /**
     * schemetype is 8 when isAuth is true and 4 otherwise, and the page string goes in key_url_.
     */
    private void goMypageWithString(final String str, final boolean isAuth) {
        final int schemeType = isAuth ? 8 : 4;
        final Intent intent = getIntent();
        intent.putExtra("scheme", true);
        intent.putExtra("schemetype", schemeType);
        intent.putExtra("key_url_", str);
        changeTabByFragmentId(Page.Point.pageNumber());
    }

    public final void goFavorite() {
        changeTabByFragmentId(Page.Favorite.pageNumber());
    }

    public final void goFavoriteWithString(final String url) {
        final Intent intent = getIntent();
        intent.putExtra("scheme", true);
        intent.putExtra("key_url_", url);
        changeTabByFragmentId(Page.Favorite.pageNumber());
    }

    public final void goOtherWithString(final String url) {
        final Intent intent = getIntent();
        intent.putExtra("scheme", true);
        intent.putExtra("key_url_", url);
        changeTabByFragmentId(4);
    }

    /**
     * On older OS versions this goes to Home instead of opening the message page.
     */
    public final void goKokoChira(final String url) {
        if (Common.isBefore4_3) {
            goHomeTop();
        } else {
            goOtherWithString(url);
        }

    }

    /**
     * When already on Memo, popping to the last entry inclusive removes only the top entry. With
     * an empty stack nothing happens.
     */
    public final void goShoppingMemoTop() {
        if (mPageNumber != Page.Memo.pageNumber()) {
            changeTabByFragmentId(Page.Memo.pageNumber());
        } else {
            final FragmentManager fragmentManager = getSupportFragmentManager();
            if (fragmentManager.getBackStackEntryCount() != 0) {
                // 最後のバックスタックエントリーまで戻る
                final FragmentManager.BackStackEntry lastEntry = fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount()-1);
                if (lastEntry == null) {
                    return;
                }
                fragmentManager.popBackStack(lastEntry.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        }
    }

    public final void goShoppingMemoTopWithString(final String url) {
        final Intent intent = getIntent();
        intent.putExtra("key_open_memo", true);
        intent.putExtra("scheme", true);
        intent.putExtra("key_url_", url);
        changeTabByFragmentId(Page.Memo.pageNumber());
    }

    public final void goHomeTop() {
        changeTabByFragmentId(Page.Home.pageNumber());
    }

    public final void goHomeTop(final String url) {
        final Intent intent = getIntent();
        intent.putExtra("scheme", true);
        intent.putExtra("key_url_", url);
        changeTabByFragmentId(Page.Home.pageNumber());
    }

    /**
     * The key_open_setting_root extra goes in the intent before the switch to Home.
     */
    public final void goHomeWithSettingRoot() {
        getIntent().putExtra("key_open_setting_root", true);
        changeTabByFragmentId(Page.Home.pageNumber());
    }

    // イベント一覧見る
    public final void goHomeEvent() {
        final Intent intent = getIntent();
        intent.putExtra("scheme", true);
        intent.putExtra("key_url_", "page=home_event");
        changeTabByFragmentId(Page.Home.pageNumber());
    }

    public final void goHomeNewShop() {
        final Intent intent = getIntent();
        intent.putExtra("scheme", true);
        intent.putExtra("key_url_", "page=home_newShop");
        changeTabByFragmentId(Page.Home.pageNumber());
    }

    public final void goNotificationPageWithString(final String recomId) {
        getIntent().putExtra("key_notify_page_type", recomId);
        addInformation();
    }

    /**
     * Opens the web activity with REQUEST_CODE_USE and a slide-up transition.
     */
    public final void goUseWebView(final String url) {
        final Intent intent = new Intent(this, UseWebActivity.class);
        intent.putExtra("key_url_", url);
        startActivityForResult(intent, REQUEST_CODE_USE);
        overridePendingTransition(R.anim.act_slide_in_up_enter, R.anim.act_slide_in_up_exit);
    }

    /**
     * Sets the target page and runs the tab jump. For pages with a tab, menuMovementProcessing
     * resets mPageNumber to -1 first, so even the current tab is accepted.
     */
    private void changeTabByFragmentId(final int fragmentIndex) {
        mPageNumber = fragmentIndex;
        menuMovementProcessing();
    }

    // 保持している位置情報を返し, 新しい位置情報をリクエストする
    public final Location location() {
        // Returns the fix held before this call. The new request only updates mLocation later, so
        // a call soon after launch can return null. The returned value is also written to the GPS
        // cookie.
        final Location temp;
        synchronized (this) {
            temp = mLocation;

            // リクエスト
            getLocation();
        }
        CookieHelper.setGpsLatLng(temp);
        return temp;
    }

    public void setLocation(final Location location) {
        mLocation = location;
    }

    /**
     * True when no panel dialog object exists.
     */
    public boolean isInVisiblePostAdDialog() {
        return mPostAdDialogActivity == null;
    }

    /**
     * 設定画面を開く
     */
    public final void callSettingFragment() {
        // Works only when the tab fragment is a ShufooBaseFragment. It opens the settings root
        // first if that screen is not visible, then opens settings.
        final Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.tabFragmentBase);
        if (fragment instanceof ShufooBaseFragment) {
            final boolean isVisible = (AndroidUtil.isVisibleFragment(getSupportFragmentManager(), SettingRootFragment.class));
            if (!isVisible) {
                callSettingRootFragment();
            }
            TransitionHelper.callSettingFragment((ShufooBaseFragment) fragment);
        }
    }

    /**
     * 設定ルート画面を開く
     */
    public final void callSettingRootFragment() {
        final Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.tabFragmentBase);
        if (fragment instanceof ShufooBaseFragment) {
            TransitionHelper.callSettingRootFragment((ShufooBaseFragment) fragment);
        }
    }

    /**
     * ここチラ表示.
     */
    private void callKokochiraListFragment() {
        // While the lock screen restricts input, on OS versions from 6 on, the list is deferred
        // through DELAY_OPEN_KOKO and opened in onResume.
        final KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        if (km.inKeyguardRestrictedInputMode() && !Common.isBefore6) {
            // ロック画面時は表示を遅延させる
            getIntent().putExtra(KEY.DELAY_OPEN_KOKO, true);
        } else {
            TransitionHelper.forceCallKokochiraListFragment(this);
        }
    }

    /**
     * ここチラの一覧ページを開く
     */
    public final void callKokochiraListWeb(final String shoptype) {
        final String webviewName = KokochiraDetailWebFragment.class.getName();
        // Builds the tag from the web fragment's class name plus "List". The detail method below
        // uses "Detail".
        final String tag = String.format("%sList", webviewName);
        getIntent().putExtra("shopid", shoptype);
        callKokochiraWebView(tag);
    }

    /**
     * ここチラの明細ページを開く
     */
    public final void callKokochiraDetailWeb(final String id) {
        final String webviewName = KokochiraDetailWebFragment.class.getName();
        final String tag = String.format("%sDetail", webviewName);
        getIntent().putExtra("key_kokochira_id_", id);
        callKokochiraWebView(tag);
    }

    /**
     * ここチラをWebViewで開きます
     */
    private void callKokochiraWebView(final String tag) {
        getSupportFragmentManager();
        TransitionHelper.callKokochiraDetailWebFragment(this, tag);
    }

    /**
     * Webからモーダルを表示する場合に使用する.
     */
    public void callModalAfterTransition(final int page, final String temp) {
        // The modal's parameters travel in key_url_ behind a fixed prefix, and the chosen page is
        // then opened.
        final Intent intent = getIntent();
        intent.putExtra("scheme", true);
        intent.putExtra("key_url_", "shufoowebview_url://?" + temp);
        changeTabByFragmentId(page);
    }

    /**
     * 無効になったチラシのクリップを削除.
     */
    private void deleteInvalidClipChirashi(final Context context) {
        // クリップのチラシIDの一覧を取得
        final ArrayList<String> clipIDList = ClipDao.getClipedIDs();
        // With no clipped flyers there is nothing to check, so no API call is made.
        if (clipIDList.size() == 0) {
            return;
        }

        final APIChirashiList.APIChirashiListListener delegate = new APIChirashiList.APIChirashiListListener() {

            @Override
            public void endAPIChirashiList(final Exception err, final APIChirashiList result) {
                // On an API error no clips are removed. A failure while deleting is only printed.
                if (err != null) {
                    return;
                }

                try {
                    // 無いチラシのクリップを削除
                    final ClipDao dao = new ClipDao(null);
                    dao.deleteWithChirashiIDs(context, result.invalidChirashiIDs);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        final APIChirashiList chAPI = new APIChirashiList();
        chAPI.start(this, clipIDList, delegate);
    }

    /**
     * アプリ再起動処理
     */
    private void restart() {
        // Relaunches the start activity and finishes this one. onResume calls it when the activity
        // is judged not alive.
        final Intent reloadIntent = new Intent(BaseFragmentActivity.this, LaunchActivity.class);
        startActivityForResult(reloadIntent, 0);
        finish();
    }

    /**
     * Puts back the selector icons on items 0 to 4 and the colour lists captured in onCreate, so
     * the selected item is highlighted again.
     */
    private void enableAllFooterIcons() {
        final MenuItem homeItem = mBottomNavigationView.getMenu().getItem(0);
        homeItem.setIcon(ContextCompat.getDrawable(this, R.drawable.bnv_selector_home));
        mBottomNavigationView.getMenu().getItem(1).setIcon(ContextCompat.getDrawable(this, R.drawable.bnv_selector_favorite));
        mBottomNavigationView.getMenu().getItem(2).setIcon(ContextCompat.getDrawable(this, R.drawable.bnv_selector_search));
        mBottomNavigationView.getMenu().getItem(3).setIcon(ContextCompat.getDrawable(this, R.drawable.bnv_selector_recipe));
        mBottomNavigationView.getMenu().getItem(4).setIcon(ContextCompat.getDrawable(this, R.drawable.bnv_selector_point));

        mBottomNavigationView.setItemIconTintList(mBottomNavigationViewIconTintList);
        mBottomNavigationView.setItemTextColor(mBottomNavigationViewTextColor);
    }

    /**
     * Sets plain icons and one disabled colour on every item, so no tab looks selected while a
     * page without a tab is shown.
     */
    private void disableAllFooterIcons() {
        mBottomNavigationView.getMenu().getItem(0).setIcon(ContextCompat.getDrawable(this, R.drawable.home_icon_android));
        mBottomNavigationView.getMenu().getItem(1).setIcon(ContextCompat.getDrawable(this, R.drawable.favorite_icon_android));
        mBottomNavigationView.getMenu().getItem(2).setIcon(ContextCompat.getDrawable(this, R.drawable.icon_search_android));
        mBottomNavigationView.getMenu().getItem(3).setIcon(ContextCompat.getDrawable(this, R.drawable.icon_recipe_android));
        mBottomNavigationView.getMenu().getItem(4).setIcon(ContextCompat.getDrawable(this, R.drawable.icon_point_android));

        final ColorStateList colorStateList = ColorStateList.valueOf(ContextCompat.getColor(this, R.color.footerIconDisableColor));
        mBottomNavigationView.setItemIconTintList(colorStateList);
        mBottomNavigationView.setItemTextColor(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.footerIconDisableColor)));
    }

    public void showFooter() {
        mBottomNavigationView.setVisibility(View.VISIBLE);
    }

    public void hideFooter() {
        mBottomNavigationView.setVisibility(View.GONE);
    }

    /**
     * Callbacks from showDMComingView. Each is called after the overlay has been removed.
     */
    public interface DMLetterClickListener {
        void onDMCloseBtnClick();

        void onDMLetterClick();
    }

    /**
     * DM表示用View
     * Show/hide
     */

    public final void showDMComingView(final DMLetterClickListener listener) {
        // Adds an overlay to baseFragmentRoot. Its empty click listener consumes taps so they do
        // not reach the views behind it. Both buttons remove the overlay before calling the
        // listener.
        final RelativeLayout viewBase = findViewById(R.id.baseFragmentRoot);
        // ビューをインフレートする
        final View dmView = getLayoutInflater().inflate(R.layout.dm_coming_layout, viewBase, false);
        // 背面へクリックが伝わらないようにするためクリックイベントつけとく dummy
        dmView.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View view) {

            }
        });
        final View.OnClickListener buttonClickListener = new View.OnClickListener() {
            public void onClick(final View view) {
                viewBase.removeView(dmView);
                listener.onDMCloseBtnClick();
            }
        };
        // クローズボタンイベント付与
        final View closeButtonView = dmView.findViewById(R.id.buttonDmComingLayoutClose);
        closeButtonView.setOnClickListener(buttonClickListener);

        final View.OnClickListener letterClickListener = new View.OnClickListener() {
            public void onClick(final View view) {
                viewBase.removeView(dmView);
                listener.onDMLetterClick();
            }
        };
        // 封筒画像クリックイベント付与
        final View letterImageView = dmView.findViewById(R.id.dmComingLetter);
        letterImageView.setOnClickListener(letterClickListener);
        viewBase.addView(dmView);
    }

    /**
     * The logic object is created on first use and shared by both send methods.
     */
    public void sendTDClickMeta(String category, String label, String recipeId, String shopName, SendTreasureDataLogic.SendTDCallBack callback) {
        if(mSendTreasureDataLogic == null) {
            mSendTreasureDataLogic = new SendTreasureDataLogic(this);
        }
        mSendTreasureDataLogic.sendTDClickMeta(category, label, recipeId, shopName, callback);
    }

    public void sendTDShowMeta(String category, String recipeId, SendTreasureDataLogic.SendTDCallBack callback) {
        if(mSendTreasureDataLogic == null) {
            mSendTreasureDataLogic = new SendTreasureDataLogic(this);
        }
        mSendTreasureDataLogic.sendTDShowMetaDetail(category, recipeId, callback);
    }

    @Override
    public void onTermsFragmentClosed() {
        // Re-runs the tab jump for the page chosen before the terms screen was shown.
        menuMovementProcessing();
    }

    public void showShopSearchTutorial(final Rect targetRect, final Rect secondTargetRect, final Function0<Unit> onComplete) {
        final ShopSearchTutorial tutorial = findViewById(R.id.shopSearchTutorial);
        tutorial.show(targetRect, secondTargetRect, onComplete);
    }

    public void showFreewordMemoTutorialIfNeed(final Rect rect) {
        if (ModelUtil.readBoolean(context, "key_is_freeword_memo_tutorial_visible_ended", false)) {
            return;
        }

        final FreewordMemoTutorial tutorial = findViewById(R.id.freewordMemoTutorial);
        tutorial.show(rect, () -> {
            ModelUtil.saveBoolean(context, "key_is_freeword_memo_tutorial_visible_ended", true);
            return null;
        });
    }

    public void showMainTutorialIfNeed(final int rectTop, final int rectBottom) {
        if (ModelUtil.readBoolean(context, "key_is_main_first_visible_ended", false)) {
            return;
        }

        final MainTutorial tutorial = findViewById(R.id.mainTutorial);
        // Each nav item's width is the bar's right edge divided by the item count: 1080 px and
        // five items give 216. The search rect then spans 216 to 432 px and the memo rect 432 to
        // 648 px.
        final int navBarItemWidth = mBottomNavigationView.getRight() / mBottomNavigationView.getMenu().size();
        final Rect memoBarRect = new Rect(navBarItemWidth * 2, mBottomNavigationView.getTop(), navBarItemWidth * 3, mBottomNavigationView.getBottom());
        final Rect searchBarRect = new Rect(navBarItemWidth, mBottomNavigationView.getTop(), navBarItemWidth * 2, mBottomNavigationView.getBottom());
        // The app-bar highlight spans the full content width and grows by 6 px above and below the
        // given rows.
        final Rect adjustedAppbarRect = new Rect(0, rectTop - 6, findViewById(android.R.id.content).getRight(), rectBottom + 6);
        tutorial.show(adjustedAppbarRect, memoBarRect, searchBarRect, () -> {
            ModelUtil.saveBoolean(context, "key_is_main_first_visible_ended", true);
            return null;
        });
    }

    public void sendShopSearchTutorialScreenLog() {
        ((ShopSearchTutorial) findViewById(R.id.shopSearchTutorial)).sendScreenLog();
    }

    /**
     * Clears any earlier panel flag, creates the panel dialog and the ad view, and starts the ad
     * request. The flag is set again only when an ad loads, and onAdLoaded then tries
     * openPremiumPanel.
     */
    private void loadPostAd() {
        ModelUtil.remove(this, "key_open_prepane");

        final String areacd = getAreaCode();
        Log.d("MobileAdsSDK", areacd);

        mPostAdDialogActivity = new PostAdDialogActivity(this);
        mPostAdDialogActivity.create();


        mPostAdView = new AdManagerAdView(this);
        mPostAdView.setAdUnitId("/00000000/AD_UNIT_ID_PLACEHOLDER" /*広告ユニットID*/);
        // Wide screens get the larger ad sizes. For example, 332 dp is over 320, so the
        // medium-rectangle and portrait sizes are requested.
        if (getAdViewSize() > STANDARD_PREPANE_WIDTH) {
            mPostAdView.setAdSizes(AdSize.MEDIUM_RECTANGLE, new AdSize(320, 480), new AdSize(600, 500), new AdSize(640, 960));
        } else {
            mPostAdView.setAdSizes(new AdSize(240, 360), new AdSize(225, 188));
        }
        mPostAdDialogActivity.getPrepaneArea().addView(mPostAdView);

        final AdManagerAdRequest.Builder builder = new AdManagerAdRequest.Builder();
        // Area targeting is added only when a stored area code exists. The default is empty.
        if (!areacd.isEmpty()) {
            builder.addCustomTargeting("area", areacd);
        }
        final AdManagerAdRequest adRequest = builder.build();
        mPostAdView.loadAd(adRequest);
        mPostAdView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(final LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
                Log.d("MobileAdsSDK", loadAdError.toString());
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                Log.d("MobileAdsSDK", "Load Ad for prepane");

                // The flag is set before openPremiumPanel, which requires it and removes it when
                // it shows the panel.
                BaseFragmentActivity.this.setPrepaneFlg();
                openPremiumPanel();
            }

            @Override
            public void onAdClicked() {
                super.onAdClicked();
                AnalyticsLogger.tapPremiumPanel(BaseFragmentActivity.this);
            }
        });
    }

    /**
     * プレミアムパネル表示フラグ
     */
    private void setPrepaneFlg() {
        ModelUtil.saveBoolean(this, "key_open_prepane", true);
    }

    /**
     * Screen width in dp minus PREPANE_MARGIN. For example, 1080 px at density 2.75 gives 392.7
     * dp, truncated to 392, minus 60 gives 332.
     */
    private int getAdViewSize() {
        final Display display = this.getWindowManager().getDefaultDisplay();
        final DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        final float density = outMetrics.density;
        final float widthPixels = outMetrics.widthPixels;

        final float adWidth = widthPixels / density;
        return (int) adWidth - PREPANE_MARGIN;
    }

    /**
     * Returns an empty string when no area code is stored.
     */
    private String getAreaCode() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        return prefs.getString("pref name", "");
    }

    /**
     * Updates the notice badge state before opening the notices screen.
     */
    private void addInformation() {
        updateNoticeBadgeState();
        TransitionHelper.addInformationFragment(this, getSupportFragmentManager());
    }

}
