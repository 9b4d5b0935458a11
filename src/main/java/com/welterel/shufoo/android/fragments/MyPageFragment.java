/*
 * Runs the my-page tab as a WebView screen. On view creation it pops any passbook fragment, sets
 * up the WebView with a JavaScript bridge, builds the start URL from the launching intent's
 * extras, sets auth, version and my-area cookies, and loads that URL. Navigation requests go
 * through shouldOverrideUrl: non-http(s) schemes and flyer URLs stay in the WebView, portal-host
 * URLs are reloaded through loadUrl, and other links open in an external activity. Page start and
 * finish callbacks switch the app bar by page path and arm the start-event animation and review
 * dialog on the top page. _mpl is created in checkFirstActivation and must exist before cookie,
 * URL or page-start code uses it.
 */
package com.welterel.shufoo.android.fragments;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceManager;

import com.welterel.shufoo.android.BaseFragmentActivity;
import com.welterel.shufoo.android.LaunchActivity;
import com.welterel.shufoo.android.R;
import com.welterel.shufoo.android.api.APIRecommendUnopened;
import com.welterel.shufoo.android.constants.Constants;
import com.welterel.shufoo.android.dao.impl.SmartReceiptDaoImpl;
import com.welterel.shufoo.android.dao.impl.T_ShoppingMemoImpl;
import com.welterel.shufoo.android.entities.MyArea;
import com.welterel.shufoo.android.helper.CookieHelper;
import com.welterel.shufoo.android.logic.MyAreaLogic;
import com.welterel.shufoo.android.logic.MyPageLogic;
import com.welterel.shufoo.android.state.HttpOrHttps;
import com.welterel.shufoo.android.services.MyFirebaseMessagingService;
import com.welterel.shufoo.android.util.AnalyticsLogger;
import com.welterel.shufoo.android.util.AndroidUtil;
import com.welterel.shufoo.android.util.CanReloadChecker;
import com.welterel.shufoo.android.util.Logger;
import com.welterel.shufoo.android.util.WebTransitionUtil;
import com.welterel.shufoo.android.viewparts.appbar.AppBarHandler;
import com.welterel.shufoo.android.viewparts.appbar.TabScreenHeader;
import com.welterel.shufoo.android.viewparts.appbar.WebPageHeader;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public class MyPageFragment extends ShufooBaseWebFragment implements BaseFragmentActivity.PageAttachmentInterface, APIRecommendUnopened.APIRecommendUnopenedListener, CanReloadChecker {
    
    /**
     * Query parameter that loadUrl appends to top-page URLs; its presence also stops loadUrl from
     * appending it a second time.
     */
    public static final String PARAM_START_EVENT = "app_start_event=1";

    /**
     * Stays true until the first page finishes loading; canReload returns its negation, so reload
     * is refused before then.
     */
    private boolean mFirstLoad = true;
    /**
     * Set when a top page starts loading, or when startAnimation runs before the load has ended;
     * willPageFinished reads it to decide whether to start the animation.
     */
    private boolean mNeedSwitchAnimation = false;
    private View mView;
    public boolean mFragmentFirstLoading = false;
    /**
     * Created in checkFirstActivation; bakeCookie, createUrl and willPageStarted dereference it,
     * so they depend on that call having run first.
     */
    private MyPageLogic _mpl;
    /**
     * mHeader and mBackHeader are kept exclusive: setupTabAppBar clears mBackHeader, and
     * setupBackAppBar clears mHeader when it gets a back header.
     */
    public TabScreenHeader mHeader = null;
    public WebPageHeader mBackHeader = null;
    /**
     * Back stack name that removePassbookFragment pops inclusively.
     */
    public static final String TAG_PASSBOOK_LIST = "tag_passbook_list";
    private boolean _initialLoginState;
    protected FrameLayout mProgressDialog;
    /**
     * Back handler for the back header: it pops a fragment shown in the WebView frame (the
     * passbook) first, then steps back through WebView history, and otherwise falls back to the
     * top page.
     */
    private Function0<Unit> mOnBack = new Function0<Unit>() {
        @Override
        public Unit invoke() {
            if(getFragmentManager().findFragmentById(R.id.myPageWebViewFrame) != null){ //ポイント通帳が表示されている
                getFragmentManager().popBackStack();
            } else if (webView.canGoBack()) {
                webView.goBack();
            } else {
                loadUrl("https://www.flyer-portal.example/pnt/mypageTop.php");
            }
            return null;
        }
    };

    private Function0<Unit> mOnBackCalendar = new Function0<Unit>() {
        @Override
        public Unit invoke() {
            loadUrl("https://www.flyer-portal.example/pnt/eventCalendarTop.php");
            return null;
        }
    };

    /**
     * Close handler passed to setupCloseAppBar; it goes through loadUrl, so the top page gets the
     * start-event parameter.
     */
    private Function0<Unit> mOnTop = new Function0<Unit>() {
        @Override
        public Unit invoke() {
            loadUrl("https://www.flyer-portal.example/pnt/mypageTop.php");
            return null;
        }
    };

    @Override
    protected void setHierarchy() {
        hierarchy = "first_";
    }

    @Override
    public void loadJSTrack() {
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void setupAppBar(AppBarHandler appBarHandler) {
        super.setupAppBar(appBarHandler);
        appBarHandler.setupTabAppBar();
    }

    /**
     * mHeader is left unchanged when there is no handler, but mBackHeader is cleared either way.
     */
    private void setupTabAppBar() {
        AppBarHandler appBarHandler = getAppBarHandler();
        if (appBarHandler != null) {
            mHeader = appBarHandler.setupTabAppBar();
        }
        mBackHeader = null;
    }

    private void setupCloseAppBar(String title) {
        getAppBarHandler().setupCloseAppBar(title, mOnTop);
    }

    /**
     * With no handler, both header fields keep their current values.
     */
    private void setupBackAppBar(String title, Function0<Unit> back) {
        if (getAppBarHandler() == null) {
            return;
        }
        mBackHeader = getAppBarHandler().setupMyPageAppBar(title, back);
        if (mBackHeader != null) {
            mHeader = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.tab_mypage_fragment_view, container, false);
        // Clears any leftover passbook entry so the new view starts with the WebView frame free.
        removePassbookFragment();
        // Needs mView, so it must run after inflation.
        initSettingWebView();
        mChannel = "マイページ";
        checkViewPagerAttach();
        return mView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void checkViewPagerAttach(){
        checkFirstActivation();
    }

    /**
     * 表示するURLを生成し、クッキーを設定してから読み込む
     */
    private void checkFirstActivation(){

        // When detached, nothing is loaded and _mpl stays null.
        Activity activity = getActivity();
        if(activity == null){
            return;
        }
        mFragmentFirstLoading = true;

        FragmentActivity fragmentActivity = getActivity();
        _mpl = new MyPageLogic(fragmentActivity);
        // createUrl may delete point data and log out, so the cookies are baked after that has
        // happened.
        String url = this.createUrl(fragmentActivity);
        bakeCookie(fragmentActivity);
        this.loadUrl(url);
    }

    @Override
    public void onStart() {
        super.onStart();
        Activity activity = getActivity();
        if (activity != null) {
            // Cancels the info notification each time this tab starts.
            NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(MyFirebaseMessagingService.ID_INFO);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // getOriginalUrl can be empty before any load, which the isEmpty check covers; the
        // recommendation list is reloaded on every resume.
        String originalUrl = webView.getOriginalUrl();
        if ( !TextUtils.isEmpty(originalUrl) && originalUrl.contains("recommendList.php") ) {
            this.webView.reload();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping mView after cleanup keeps the fragment from holding the destroyed view tree.
        AndroidUtil.cleanupView(mView);
        mView = null;
    }

    @Override
    public void loadDefaultURL() {

    }

    @Override
    public final void stopLoading() {
        this.webView.stopLoading();
    }

    /**
     * クッキーを設定
     */
    private void bakeCookie(final Activity activity){

        CookieManager cookie = CookieManager.getInstance();

        //PntAuth
        cookie.setCookie("www.flyer-portal.example", this._mpl.makePntAuth());
        // Synced after each setCookie so every cookie is flushed before the next step.
        CookieSyncManager.getInstance().sync();

        //PntVersion
        cookie.setCookie("www.flyer-portal.example", this._mpl.makePntVersion());
        CookieSyncManager.getInstance().sync();

        //マイエリア
        MyAreaLogic myAreaLogic = new MyAreaLogic();
        // getMyArea's result is dereferenced directly for both coordinate pairs below.
        MyArea myAreaInfo = myAreaLogic.getMyArea(activity);

        CookieHelper.setMyAreaWgsLatLng(myAreaInfo.getLat(), myAreaInfo.getLng());
        // A second lat/lng pair, derived by MyAreaLogic.getTkyLocation, is stored alongside the
        // WGS pair.
        Location myAreaTky = MyAreaLogic.getTkyLocation(myAreaInfo);
        CookieHelper.setMyAreaTkyLatLng(myAreaTky.getLatitude(), myAreaTky.getLongitude());

        CookieHelper.setDev_version();
    }

    /**
     * Returns the top page unless the intent carries "scheme" true, in which case schemetype picks
     * the target. For example, type 1 with secid "abc" gives
     * memberAdd.php?hideBackButton=1&secid=abc and, if the user is logged in, a logout. The flag
     * is then reset so the scheme is handled only once.
     */
    private String createUrl(final Activity activity){

        String url = "https://www.flyer-portal.example/pnt/mypageTop.php";

        if (activity == null) {
            return url;
        }

        Intent intent = activity.getIntent();

        if(intent.getBooleanExtra("scheme", false)) {
            final String secID = this._mpl.getSecurtyID();
            boolean delLogin = true;

            // A missing extra gives 0, which takes the default branch: the URL stays the top page
            // and there is no logout.
            switch (intent.getIntExtra("schemetype", 0)) {
                case 1:
                    url = "https://www.flyer-portal.example/pnt/memberAdd.php?hideBackButton=1&secid=" + secID;
                    break;
                case 2:
                    url = "https://www.flyer-portal.example/pnt/passwordReset.php?hideBackButton=1&secid=" + secID;
                    break;
                case 3:
                    url = "https://www.flyer-portal.example/pnt/mailModifyComplete.php?hideBackButton=1&secid=" + secID;
                    delLogin = false;
                    break;
                // Case 4 shares case 8's URL handling but keeps the login; case 8 leaves delLogin
                // true.
                case 4:
                    delLogin = false;
                    // fall through
                case 8: {
                    String url_ = intent.getStringExtra("key_url_");
                    try {
                        // The mapped URL is used only if isPortalUrl accepts it; a null extra
                        // throws inside the try, and the URL stays the top page.
                        String replaceUrl = WebTransitionUtil.getWebTransitionUrl(activity, url_);
                        if (isPortalUrl(replaceUrl)) {
                            url = replaceUrl;
                        }
                    } catch (NullPointerException e) {
                        //ignore
                    }
                    break;
                }
                case 9: {

                    String url_ = intent.getStringExtra("key_url_");

                    // Expects key_url_ shaped like "a=key&b=value". For example, "x=list&y=123"
                    // gives key "list" and value "123", and the value is formatted into the
                    // template mapped from the key. Missing parts throw
                    // ArrayIndexOutOfBoundsException, which is caught, leaving the URL unchanged.
                    boolean isShufoo = !TextUtils.isEmpty(url_)
                                    && url_.contains("&")
                                    && url_.contains("=");
                    if(isShufoo) {
                        try {
                            String key   = url_.split("&")[0].split("=")[1];
                            String value = url_.split("&")[1].split("=")[1];
                            String formattedUrl = String.format(WebTransitionUtil.getWebTransitionUrl(activity, key), value);
                            if (isPortalUrl(formattedUrl)) {
                                url = formattedUrl;
                            }
                        } catch (NullPointerException | ArrayIndexOutOfBoundsException e) {
                            //ignore
                        }
                    }
                    delLogin = false;
                    break;
                }
                case 12: {
                    // Clears the flag and returns at once, skipping the logout, modal and
                    // push-recommendation handling below.
                    intent.putExtra("scheme", false);
                    return "https://www.flyer-portal.example/t/appwv/partners/tpoint/agreement/";
                }
                default:
                    delLogin = false;
                    break;
            }

            // delLogin stays true only for scheme types 1, 2 and 8, so only those log a signed-in
            // user out.
            if (this._mpl.isLogin() && delLogin) {
                this._mpl.deletePointData();
                this.execLogout();
            }

            // modal画面表示
            final String url_ = intent.getStringExtra("key_url_");
            if (url_ != null && url_.startsWith("shufoowebview_url")) {
                final String modalUrl = WebTransitionUtil.getPath(url_);
                if (modalUrl != null) {
                    // WebViewを表示しきった後のタイミングでmodalのWebViewを表示する
                    Handler mHandler = new Handler();
                    // Posting defers the modal until the current message finishes, which is after
                    // createUrl returns and the page load has been requested.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // modalでWebViewを表示
                            callModalFragment(modalUrl, null, true, "innerweb");
                        }
                    });
                }
            }

            intent.putExtra("scheme", false);
        }

        // Runs whether or not a scheme was handled and overrides the URL with the recommendation
        // list; the extra is removed so this happens once. Closing the DM view returns to the top
        // page.
        if(intent.getBooleanExtra("key_recom_from_push_", false)){
            ((BaseFragmentActivity)getActivity()).showDMComingView(new BaseFragmentActivity.DMLetterClickListener() {
                @Override
                public void onDMLetterClick() {
                }

                @Override
                public void onDMCloseBtnClick() {
                    loadUrl("https://www.flyer-portal.example/pnt/mypageTop.php");
                }
            });
            intent.removeExtra("key_recom_from_push_");
            url = WebTransitionUtil.getWebTransitionUrl(getActivity(), getString(R.string.myrecdlist));
        }

        Logger.debug("MyPage URL= " + url);
        return url;
    }

    @Override
    boolean willJsAlert(WebView view, String url, String message, JsResult result) {
        return false;
    }

    @Override
    boolean shouldOverrideUrl(WebView view, String url, ArrayList<String> splitUrl) {
        ((BaseFragmentActivity)getActivity()).setBadgeFromCookie();

        String path;
        try {
            path = (new URL(url)).getHost();
        } catch (MalformedURLException e) {
            path = url;
        }

        // Element 1 of splitUrl is treated as the scheme.
        final String secondUrlPart = splitUrl.get(1);
        HttpOrHttps.IsChirashiUrlResult isChirashiUrlResult = HttpOrHttps.isChirashiUrl(splitUrl);
        // Returning false lets the WebView load these URLs itself.
        if (isIgnoreCustomScheme(secondUrlPart) || isChirashiUrlResult.isChirashiUrl()) {
            return false;
        } else if (isPortalUrl(url)) {
            // Portal URLs outside /pnt/ get my-area parameters and the current load is stopped.
            // Both kinds are then reloaded through loadUrl, so a top-page URL still gets the
            // start-event parameter.
            if (url.indexOf(".flyer-portal.example/pnt/") == -1) {
                url = AndroidUtil.addMyAreaParam(getActivity(), url);
                view.stopLoading();
            }
            loadUrl(url);
            Logger.debug("MyPage url : " + url);
            mDefaultLoad = true;
            return true;
        } else {
            // Any other host opens in an external viewer. FLAG_ACTIVITY_NEW_TASK is needed because
            // the intent is started from the application context. If no handler exists, false lets
            // the WebView try the URL.
            Uri uri = Uri.parse(url);
            Intent intent = new Intent();
            intent.setData(uri);
            intent.setAction(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                getActivity().getApplicationContext().startActivity(intent);
                return true;
            } catch (ActivityNotFoundException e) {
                return false;
            }
        }
    }

    private boolean isIgnoreCustomScheme(String scheme) {
        // Comparison is case-sensitive, so only lowercase http and https count as web schemes.
        return !scheme.equals("http") && !scheme.equals("https");
    }

    /**
     * Accepts http or https in any case, with a host equal to the portal domain or ending in "."
     * plus that domain. The dot boundary rejects a longer host that merely ends with the same
     * letters. Null and malformed URLs return false.
     */
    private boolean isPortalUrl(String url) {
        if (url == null) {
            return false;
        }
        try {
            URL parsed = new URL(url);
            String protocol = parsed.getProtocol();
            String host = parsed.getHost();
            return ("https".equalsIgnoreCase(protocol) || "http".equalsIgnoreCase(protocol))
                    && host != null
                    && (host.equalsIgnoreCase("flyer-portal.example")
                        || host.toLowerCase().endsWith(".flyer-portal.example"));
        } catch (MalformedURLException e) {
            return false;
        }
    }

    public void initSettingWebView() {
        setupWebView(mView, R.id.myPageWebViewFrame);
        // Registered under the name "android", which is the object SMART_RECEIPT_SCRIPT calls.
        JsRelay relay = new JsRelay();
        webView.addJavascriptInterface(
                relay, "android"
        );
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
    }

    public class JsRelay {
        private StringBuilder cookieBuilder;
        @JavascriptInterface
        public void setCooperationId(String cooperationId) {
            if(!TextUtils.isEmpty(cooperationId)) {
                if (Constants.isDebug) Log.d("shufoo", "setCooperationId: " + cooperationId);
                SmartReceiptDaoImpl.saveSmartReceiptCooperationId(MyPageFragment.this.getActivity(), cooperationId);
            }
        }
        @JavascriptInterface
        public void startBuild() {
            if (Constants.isDebug) Log.d("debug", "startBuild: ");
            cookieBuilder = new StringBuilder();
        }
        @JavascriptInterface
        public void appendCookie(String cookie) {
            if (Constants.isDebug) Log.d("debug", "appendCookie: "+cookie);
            cookieBuilder.append(cookie).append("; ");
        }
        @JavascriptInterface
        public void finishBuild() {
            if (Constants.isDebug) Log.d("debug", "finishBuild: ");
            // Strips the final "; ". For example, "a=1" and "b=2" build "a=1; b=2; " and save
            // "a=1; b=2"; Math.max keeps an empty build at "".
            SmartReceiptDaoImpl.saveSmartReceiptCookieValue(MyPageFragment.this.getActivity(), cookieBuilder.toString().substring(0, Math.max(0, cookieBuilder.length() - 2)));
        }
    }

    /**
     * Reads a count from KEY_VALUE_NUM and passes KEY_VALUE_0 to KEY_VALUE_n-1 through the relay
     * in start, append, finish order. It then passes the RECEIPT_COOPERATION_ID element's contents
     * when they are non-empty.
     */
    private static final String SMART_RECEIPT_SCRIPT =
            "javascript:" +
                    "var num=document.getElementById('KEY_VALUE_NUM');" +
                    "if (num) {" +
                    "  android.startBuild();" +
                    "  for (var i=0; i<parseInt(num.value, 10); ++i) {" +
                    "    android.appendCookie(document.getElementById('KEY_VALUE_'+i).value);" +
                    "  }" +
                    "  android.finishBuild();" +
                    "}" +
                    "var cid=document.getElementById('RECEIPT_COOPERATION_ID').innerHTML;" +
                    "if (cid) {" +
                    "  android.setCooperationId(cid);" +
                    "}";

    private void removePassbookFragment () {

        FragmentManager manager = getFragmentManager();
        if(manager == null) return;
        // Pops up to and including the TAG_PASSBOOK_LIST entry, but only when a fragment occupies
        // the frame and the back stack is not empty.
        if(manager.findFragmentById(R.id.myPageWebViewFrame) != null //ポイント通帳が表示されている
           && manager.getBackStackEntryCount() > 0){

            //ポイント通帳までバックスタックを戻す
            manager.popBackStack(TAG_PASSBOOK_LIST, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * 表示待ちのレビュー確認ダイアログがあれば表示する
     */
    private void showReviewDialog() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String screenName = "";
        // Each screen is pending when its version is above 0 and its show flag is false; a missing
        // flag defaults to true, meaning not pending. The flag is set so the dialog shows once. If
        // both are pending, both are marked but prizeGiftList is shown, since it is assigned last.
        if (pref.getInt("key_present_apply_complete_ver", 0) > 0
                && !pref.getBoolean("key_present_apply_complete_is_review_show", true)) {
            pref.edit().putBoolean("key_present_apply_complete_is_review_show", true).apply();
            screenName = "presentApplyComplete";
        }
        if (pref.getInt("key_prize_gift_list_ver", 0) > 0
                && !pref.getBoolean("key_prize_gift_list_is_review_show", true)) {
            pref.edit().putBoolean("key_prize_gift_list_is_review_show", true).apply();
            screenName = "prizeGiftList";
        }
        if (!screenName.isEmpty()) {
            new ReviewDialog(screenName).show(getActivity().getSupportFragmentManager(), "review_dialog");
        }
    }

    @Override
    void willPageStarted(WebView view, String url, Bitmap favicon) {
        // Relies on _mpl having been created by checkFirstActivation.
        _initialLoginState = this._mpl.isLogin();
        if (url.contains("https://www.flyer-portal.example/pnt/mypageTop.php")) {
            mNeedSwitchAnimation = true;
        }
    }

    @Override
    void willPageFinished(WebView view, String url) {
        mFirstLoad = false;
        mLoadEnded = true;
        FragmentManager fm = getFragmentManager();
        // While the passbook fragment covers the WebView, the app bar and animation are left
        // untouched.
        if(fm != null && fm.findFragmentById(R.id.myPageWebViewFrame) != null){ //ポイント通帳が表示されている
            Logger.debug("ポイント通帳画面表示中..");
            return;
        }

        if(mNeedSwitchAnimation) {
            if(this.getActivity() != null) {
                // The animation starts only when isInVisiblePostAdDialog is true; otherwise the
                // flag stays set.
                if(((BaseFragmentActivity)this.getActivity()).isInVisiblePostAdDialog()) {
                    this.startAnimation();
                }
            }
        }
        String path = WebTransitionUtil.getPath(url);
        String title = view.getTitle();
        // When the no-footer fragment is present, no header change is made.
        if (getFragmentManager().findFragmentById(R.id.noFooterFragmentRoot) != null) {
            return;
        }
        //レビュー確認ダイアログ表示
        if(path.contains("mypageTop.php")) {
            showReviewDialog();
        }
        // A non-top page with a title gets the close bar if its URL has hideBackButton=1, as the
        // createUrl scheme types 1 to 3 produce; otherwise it gets the back bar. The top page, or
        // a null title, restores the tab bar.
        if (title != null && !path.contains("mypageTop.php")) {

            if("https://www.flyer-portal.example/pnt/eventCalendarTop.php".equals(url)) {
                // Clearing history on the calendar top means back from it reaches mOnBack's
                // top-page fallback.
                webView.clearHistory();
            }
            if (url.contains("hideBackButton=1")) {
                setupCloseAppBar(title);
            } else {
                setupBackAppBar(title, mOnBack);
            }

            if(mBackHeader != null){
                mBackHeader.setTitle(title);
            }

            if (url.contains("www.flyer-portal.example")) {

            }
        } else {
            setupTabAppBar();
        }
    }

    @Override
    public void pictureUpdateDidLoad() {
    }

    @Override
    public boolean canReload() {
        return !mFirstLoad;
    }

    @Override
    void willReceivedTitle(WebView view, String title) {
        // ignore
    }

    @Override
    public void endAPIRecommendUnopened(APIRecommendUnopened apiRecommendUnopened, Exception e, int count) {
        // The badge is updated only on success; on error the previous badge remains.
        if(e == null) {
            this.setBadge(count);
        }
    }

    /**
     * Calls the page's startEvent only when the WebView is on the top page and loading has ended.
     * If the load has not ended, it sets the flag so willPageFinished retries; off the top page it
     * returns with the flag unchanged.
     */
    public void startAnimation() {
        if(getActivity() == null) return;
        if(webView != null && webView.getUrl() != null){
            if(!webView.getUrl().contains("https://www.flyer-portal.example/pnt/mypageTop.php")) return;
        }else{
            return;
        }
        if(mLoadEnded && webView != null) {
            loadUrl("javascript:startEvent();");
            mNeedSwitchAnimation = false;
        } else {
            mNeedSwitchAnimation = true;
        }
    }

    private void execLogout(){
        final FragmentActivity activity = this.getActivity();
        // Badge cleared first, then smart-receipt cookies are removed from both the WebView and
        // storage, shops are disconnected, and the logout is logged.
        this.setBadge(0);

        //スマートレシートCookieの削除
        CookieHelper.deleteSmartReceiptCookies();
        SmartReceiptDaoImpl.removeSmartReceiptCookies(activity);
        SmartReceiptDaoImpl.removeSmartReceiptCooperationId(activity);
        (new T_ShoppingMemoImpl()).disconnectAllShop();

        AnalyticsLogger.sendLogout(activity);
    }

    private final void setBadge(final int aRecomUnopenCount){
        try {
            // Sets the shared static count and then asks the activity to redraw. Any exception,
            // such as from a null activity, is swallowed.
            LaunchActivity.sRecomUnopenCount = aRecomUnopenCount;
            ((BaseFragmentActivity) this.getActivity()).setBadgeCountOrAttention();
        }catch (Exception e){
        }
    }



    /**
     * URLを読み込む。マイページTOPの場合はアニメーション起動のパラメータを追加する
     */

    public void loadUrl(String url){
        // Null or empty URLs are ignored.
        if(TextUtils.isEmpty(url))return;

        //イベントアニメーションパラメータ付き付加ループ回避のフラグチェック
        boolean isMyPageTopEventFlag =
                url.contains("https://www.flyer-portal.example/pnt/mypageTop.php")
             && !url.contains(PARAM_START_EVENT);

        // マイページTOPであれば、アニメーション起動パラメータを追加する。
        if(isMyPageTopEventFlag){
            // For example, ".../pnt/mypageTop.php" gets app_start_event=1 added; loading the
            // result again sees the parameter and does not add it twice. Other URLs, such as the
            // javascript: startEvent call, pass through unchanged.
            url = WebTransitionUtil.addParam(PARAM_START_EVENT, url);
        }
        this.webView.loadUrl(url);
    }
}
