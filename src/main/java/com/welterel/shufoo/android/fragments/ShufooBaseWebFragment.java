package com.welterel.shufoo.android.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.core.util.Pair;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.welterel.shufoo.android.BaseFragmentActivity;
import com.welterel.shufoo.android.Common;
import com.welterel.shufoo.android.LaunchActivity;
import com.welterel.shufoo.android.R;
import com.welterel.shufoo.android.ShufooApp;
import com.welterel.shufoo.android.api.APIChirashiList;
import com.welterel.shufoo.android.api.APIChirashiPostJSON;
import com.welterel.shufoo.android.api.APIContents;
import com.welterel.shufoo.android.api.APIFavoriteShopList;
import com.welterel.shufoo.android.api.APIRecommendUnopened;
import com.welterel.shufoo.android.api.APIShop;
import com.welterel.shufoo.android.constants.Constants;
import com.welterel.shufoo.android.dao.PushDeliveryTimeDao;
import com.welterel.shufoo.android.dao.impl.SmartReceiptDaoImpl;
import com.welterel.shufoo.android.dao.impl.T_ShoppingMemoImpl;
import com.welterel.shufoo.android.entities.Chirashi;
import com.welterel.shufoo.android.entities.Content;
import com.welterel.shufoo.android.entities.Favorite;
import com.welterel.shufoo.android.entities.MyArea;
import com.welterel.shufoo.android.helper.CookieHelper;
import com.welterel.shufoo.android.helper.SchemeParser;
import com.welterel.shufoo.android.helper.TransitionHelper;
import com.welterel.shufoo.android.helper.UiHelper;
import com.welterel.shufoo.android.logic.LocationLogic;
import com.welterel.shufoo.android.logic.MyAreaLogic;
import com.welterel.shufoo.android.logic.MyPageLogic;
import com.welterel.shufoo.android.permissions.LocationPermissionHandler;
import com.welterel.shufoo.android.permissions.RuntimePermissionHandler;
import com.welterel.shufoo.android.state.FaceBookUrl;
import com.welterel.shufoo.android.state.HttpOrHttps;
import com.welterel.shufoo.android.state.MailTo;
import com.welterel.shufoo.android.state.MallShufooNetLink;
import com.welterel.shufoo.android.state.Native;
import com.welterel.shufoo.android.state.NullState;
import com.welterel.shufoo.android.state.PageSetFavManage;
import com.welterel.shufoo.android.state.RcpTestShufooNet;
import com.welterel.shufoo.android.state.Resync;
import com.welterel.shufoo.android.state.SShufooNetChirashi;
import com.welterel.shufoo.android.state.SchemeRunner;
import com.welterel.shufoo.android.state.SetMyArea;
import com.welterel.shufoo.android.state.ShufooAddBookmark;
import com.welterel.shufoo.android.state.ShufooAddFavShop;
import com.welterel.shufoo.android.state.ShufooAddFreeword;
import com.welterel.shufoo.android.state.ShufooChirashi;
import com.welterel.shufoo.android.state.ShufooChirashiInfo;
import com.welterel.shufoo.android.state.ShufooCouponDetail;
import com.welterel.shufoo.android.state.ShufooCouponUse;
import com.welterel.shufoo.android.state.ShufooEventDetail;
import com.welterel.shufoo.android.state.ShufooGaraponResult;
import com.welterel.shufoo.android.state.ShufooInfeed;
import com.welterel.shufoo.android.state.ShufooLaunch;
import com.welterel.shufoo.android.state.ShufooMemo;
import com.welterel.shufoo.android.state.ShufooMetaDetail;
import com.welterel.shufoo.android.state.ShufooMetaShopInfo;
import com.welterel.shufoo.android.state.ShufooPassBook;
import com.welterel.shufoo.android.state.ShufooReviewRequest;
import com.welterel.shufoo.android.state.ShufooSearch;
import com.welterel.shufoo.android.state.ShufooSearchTop;
import com.welterel.shufoo.android.state.ShufooSetLocationWorld;
import com.welterel.shufoo.android.state.ShufooSetSUID;
import com.welterel.shufoo.android.state.ShufooShare;
import com.welterel.shufoo.android.state.ShufooShopAdd;
import com.welterel.shufoo.android.state.ShufooShopFav;
import com.welterel.shufoo.android.state.ShufooShopFavDel;
import com.welterel.shufoo.android.state.ShufooShopInfo;
import com.welterel.shufoo.android.state.ShufooSlideUp;
import com.welterel.shufoo.android.state.ShufooTSiteCoupon;
import com.welterel.shufoo.android.state.ShufooTSiteLogin;
import com.welterel.shufoo.android.state.ShufooTerms;
import com.welterel.shufoo.android.state.ShufooWebView;
import com.welterel.shufoo.android.state.SmaScreenBrightnessUp;
import com.welterel.shufoo.android.util.AnalyticsLogger;
import com.welterel.shufoo.android.util.Logger;
import com.welterel.shufoo.android.util.TSiteManager;
import com.welterel.shufoo.android.util.WebTransitionUtil;
import com.welterel.shufoo.android.viewer.ViewerActivity;
import com.welterel.shufoo.android.viewparts.MyCustomWebView;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;

/**
 * WebViewを表示するFragmentのスーパークラス
 *
 */
public abstract class ShufooBaseWebFragment extends ShufooBaseFragment
        implements Favorite.FavoriteListener, APIRecommendUnopened.APIRecommendUnopenedListener {

    /**
     * Reset to null on every setupWebView call and set only through setChannel.
     */
    public String mChannel;

    public static final String KEY_META_ID = "key_meta_id_";
    public static final String KEY_FAVORITE = "key_favorite_";
    public static final String KEY_SHOP_ID = "key_name_shop_id_";


    /**
     * Must match the whole path entry of the parsed URL (altList index 2), with an optional
     * "test." part, for the SShufooNetChirashi branch of hookScheme.
     */
    private static final Pattern REGX_DOMAIN = Pattern.compile("s.(test.)?shufoo.net");
    /**
     * Matched against the scheme-name entry (altList index 3): "chirashi/123/456/" matches with
     * groups "123" and "456", and the whole matcher is handed to SShufooNetChirashi.
     */
    private static final Pattern REGX_PATH = Pattern.compile("^chirashi/([0-9]+)/([0-9]+)/?");

    /**
     * Request code for ViewerActivity started in doCallViewer; onActivityResult uses it to pick
     * out the viewer's clip and favourite changes.
     */
    private static final int REQ_CODE_VIEWER = 1;
    /**
     * Loaded when the device-token sync in trySyncServerFavList reports an error.
     */
    public static final String RESYNC_HTML = "file:///android_asset/resync.html";

    private static final String TAG = "ShufooBaseWebFragment";

    /** ロケーション */
    private LocationLogic mLocationLogic;

    /**
     * Dismissed in onPageFinished; Common.endProgressDialog's return value is stored back, so the
     * field reflects whatever that call leaves.
     */
    private ProgressDialog mProgressDialog;

    /** お気に入りのお店のID */
    protected ArrayList<String> mFavShops;
    /**
     * Built alongside mFavShops in getServerFavoriteList; each entry is a two-element list of shop
     * ID then shop name, in server order.
     */
    protected ArrayList<ArrayList<String>> mFavShopsForIcon;

    /** チラシのリスト このリストがnullの場合もある */
    protected ArrayList<Chirashi> mChirashiList;

    /** コンテンツのリスト このリストがnullの場合もある */
    protected ArrayList<Content> mContentList;

    /**
     * Filled from the first half of the pair parsed in finishjsongetapihome and passed to
     * ShufooChirashiInfo and to the list choice in doCallViewer.
     */
    protected ArrayList<Content> mHomeRecommendChirashiList;
    /**
     * Second half of the pair parsed in finishjsongetapihome; used together with
     * mHomeRecommendChirashiList.
     */
    protected ArrayList<Content> mHomeChirashiList;

    /**
     * Passed to the favourite-shop runners in hookScheme.
     */
    protected String mPageName;

    /** 読み込みに失敗したURL */
    protected String failedUrl;

    /**
     * One-shot flag read in doShouldOverrideUrlLoading: when the subclass claims a URL while it is
     * set, the flag is cleared and the URL is still allowed to load, with added parameters if
     * addParam changed it.
     */
    protected boolean mDefaultLoad = false;

    public boolean mLoadEnded = false;
    /**
     * Login state captured at each onPageStarted; handleLoginStatus compares the cookie-derived
     * state with it to detect a login or logout that happened during that page load.
     */
    private boolean _initialLoginState = false;

    /**
     * Same object as this, kept so instanceof checks inside anonymous classes refer to the
     * fragment rather than to the inner object.
     */
    private final ShufooBaseWebFragment self = this;
    /**
     * Created in onAttach; onPageStarted and handleLoginStatus use it, so both depend on the
     * fragment having been attached.
     */
    private MyPageLogic _mpl;
    /**
     * Only stored and returned here through the getter and setter.
     */
    private SchemeParser.ReceiptCameraInfo mReceiptCameraInfo;

    /** LocationPermissionのハンドラ */
    protected RuntimePermissionHandler<?> mLocationPermHandler;
    /**
     * A new instance is created on every onAttach with the attaching activity, so setupWebView
     * must run after onAttach for the current view to be configured.
     */
    protected MyCustomWebView webView;

    /**
     * Builds the per-attach objects: the WebView, the fine-location permission handler whose
     * denial path calls onLocationGetFailure and then shows the rationale snackbar, and the
     * MyPageLogic used for login checks.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        webView = new MyCustomWebView(activity);
        mLocationPermHandler = LocationPermissionHandler.fineLocation(this, null);
        mLocationPermHandler.setOnPermissionNg(msg -> {
            onLocationGetFailure();
            showRational(msg);
            // The denial callback returns null as its result value.
            return null;
        });
        _mpl = new MyPageLogic(activity);
    }

    public MyCustomWebView getWebView() {
        return webView;
    }

    public SchemeParser.ReceiptCameraInfo getReceiptCameraInfo() {
        return mReceiptCameraInfo;
    }

    public void setReceiptCameraInfo(SchemeParser.ReceiptCameraInfo receiptCameraInfo) {
        mReceiptCameraInfo = receiptCameraInfo;
    }


    /**
     * Detaches the WebView from the FrameLayout with the given id; a view can have only one
     * parent, so this must happen before setupWebView adds the same WebView to another container.
     */
    protected final void removeWebView(View view, int resid) {
        FrameLayout container = view.findViewById(resid);
        container.removeView(webView);
    }

    /**
     * Same as the three-argument form with nested scrolling turned off.
     */
    protected final void setupWebView(View rt, int resid) {
        setupWebView(rt, resid, false);
    }

    /**
     * Adds the WebView to the container filling it, applies settings and JS bridges, and installs
     * the WebViewClient (timeout, errors, URL interception) and WebChromeClient (dialogs,
     * geolocation, new windows); call once per created view after onAttach.
     */
    protected final void setupWebView(View rt, int resid, boolean nestedScrollingEnabled) {
        mChannel = null;
        ViewGroup container = rt.findViewById(resid);
        // addView throws if the WebView still has a parent, so a previous container must have been
        // cleared with removeWebView.
        container.addView(webView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);
        // Geolocation must be enabled for onGeolocationPermissionsShowPrompt below to be called.
        s.setGeolocationEnabled(true);
        s.setDomStorageEnabled(true);
        s.setJavaScriptCanOpenWindowsAutomatically(true);
        // Multiple-window support is what makes the WebView call onCreateWindow for window.open
        // and target=_blank links instead of loading them in place.
        s.setSupportMultipleWindows(true);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        CookieManager cookieManager = CookieManager.getInstance();
        // Lets pages in this WebView read and set cookies from other sites.
        cookieManager.setAcceptThirdPartyCookies(webView, true);

        // Registers the view with the Mobile Ads SDK so ads in the page can be linked to the app.
        MobileAds.registerWebView(webView);

        //キャッシュをクリア
        webView.clearCache(true);
        // Page scripts reach JsRelay as window.android; only its methods annotated with
        // @JavascriptInterface are callable from JavaScript.
        webView.addJavascriptInterface(new JsRelay(), "android");
        // requireNonNull throws if the fragment is not attached, so setupWebView needs a live
        // activity.
        webView.addJavascriptInterface(
                new AnalyticsLogger.AnalyticsWebInterface(FirebaseAnalytics.getInstance(Objects.requireNonNull(getActivity()))),
                AnalyticsLogger.AnalyticsWebInterface.JS_INTERFACE_NAME);
        // Starts at 10 percent scale; with overview mode and wide viewport the page is then fitted
        // to the screen width.
        webView.setInitialScale(10);
        webView.setVerticalScrollbarOverlay(true);
        webView.setNestedScrollingEnabled(nestedScrollingEnabled);

        // Tracks the latest started URL and a pending timeout timer so only the newest main load
        // can be replaced by the error page.
        webView.setWebViewClient(new WebViewClient() {
            // At most one timer is alive; onPageStarted cancels the previous one before scheduling
            // another.
            private Timer timer;
            // True while a load is in progress; cleared by onPageFinished and onReceivedError so a
            // late timer does nothing.
            private boolean timeout;
            // URL of the newest onPageStarted, used to ignore timeouts and errors for older loads.
            private String callingUrl;

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (Constants.isDebug) {
                    Log.d(TAG, "onPageStarted :" + url);
                }
                // Snapshot taken before the page runs so handleLoginStatus, called on finish, can
                // tell whether this load changed the login state.
                _initialLoginState = _mpl.isLogin();

                callingUrl = url;
                timeout = true;
                cancelTimer();
                timer = new Timer();
                // 読み込みがタイムアウトしたらエラーページを表示する
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // Acts only if the load never finished and no newer page has started; if a
                        // newer URL replaced callingUrl, the old timer does nothing.
                        if (timeout && url.equals(callingUrl)) {
                            // WebView methods must be called on the main thread, so the fallback
                            // is posted to the main looper.
                            final Handler handler = new Handler(Looper.getMainLooper());
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // The fragment may have been detached during the two-minute
                                    // wait.
                                    if ((getActivity() == null) || (webView == null)) {
                                        return;
                                    }
                                    webView.stopLoading();
                                    failedUrl = url;
                                    webView.loadUrl("file:///android_asset/default.html");
                                }
                            });
                        }
                        // Releases the Timer thread whether or not the fallback ran.
                        cancelTimer();
                    }
                }, 120000);

                // Subclass hook runs before the base implementation.
                willPageStarted(view, url, favicon);
                super.onPageStarted(view, url, favicon);

            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (Constants.isDebug) {
                    Log.d("url", "onPageFinished :" + url);
                }
                mProgressDialog = Common.endProgressDialog(mProgressDialog);
                // Clearing the flag before cancelling means a timer task already running also
                // skips the fallback.
                timeout = false;
                cancelTimer();

                // Stores the search history from the cookies after every finished page.
                CookieHelper.storeSearchHistory(getActivity());
                if (url.contains("www.shufoo.net")) {
                    handleLoginStatus(url);
                }

                willPageFinished(view, url);
                super.onPageFinished(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(final WebView view,
                                                    final String urlP) {
                String url = urlP.replace("https//", "https://");
                // True stops the WebView from loading the URL; when this class does not consume
                // it, the default client decides.
                return doShouldOverrideUrlLoading(view, url) || super.shouldOverrideUrlLoading(view, url);
            }

            //証明書エラー対応
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Leaves certificate errors to the default WebViewClient, which cancels the
                // request.
                super.onReceivedSslError(view, handler, error);
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest req, WebResourceResponse resp) {
                super.onReceivedHttpError(view, req, resp);
                int statusCode = resp.getStatusCode();
                // Only Shufoo Plus URLs with a 4xx or 5xx status switch to the Shufoo Plus error
                // page; for example 404 does, 302 does not.
                if (SchemeParser.isShufooPlusForWebView(req.getUrl().toString()) &&
                        statusCode >= 400 && statusCode < 600) {
                    onShowShufooPlusHttpError();
                    webView.loadUrl("file:///android_asset/default_splus.html");
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.w(TAG, "onReceivedError:" + errorCode + " description:" + description + " failingUrl:" + failingUrl);
                // Errors for URLs other than the newest started page are only logged.
                if (!failingUrl.equals(callingUrl)) {
                    return;
                }
                failedUrl = failingUrl;
                webView.loadUrl("file:///android_asset/default.html");
                // The load has already ended in an error, so the pending timeout is cleared.
                timeout = false;
                cancelTimer();
            }

            // Safe to call with no timer; cancel stops any pending run and the field is cleared so
            // the next page starts fresh.
            private void cancelTimer() {
                if (timer == null) {
                    return;
                }
                timer.cancel();
                timer = null;
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                Logger.debug("onReceivedTitle :" + title);
                // Subclass hook gets the title before the default handling.
                willReceivedTitle(view, title);
                super.onReceivedTitle(view, title);
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                Logger.debug("onJsAlert :" + message + url);
                String btnLabel = getResources().getString(R.string.msg_agree);
                // Returning true means the app owns the dialog: the button confirms the JsResult
                // and dismissing cancels it, and the page script waits until one happens.
                Common.showUnCancelableMessageDialog(requireActivity(), null, message, btnLabel,
                        (dialog, which) -> result.confirm(), dialog -> result.cancel());
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                // With no activity, it returns true without showing a dialog.
                if (getActivity() == null) {
                    return true;
                }

                String btnLabelOK = getResources().getString(R.string.msg_agree);
                String btnLabelCancel = getResources().getString(R.string.dialog_label_cancel);

                // Non-cancelable dialog; OK confirms and Cancel cancels the page's confirm() call.
                Common.showUnCancelableConfirmDialog(getActivity(), null, message, btnLabelOK, btnLabelCancel,
                        (dialog, which) -> result.confirm(),
                        (dialog, which) -> result.cancel());

                return true;
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                String host = Uri.parse(origin).getHost();
                if (host != null && host.endsWith(".shufoo.net")) {
                    callback.invoke(origin, true, false);
                    return;
                }
                // Other origins get location only when the user agrees.
                if (getActivity() == null) {
                    // Detached fragment: the request is denied without a dialog.
                    callback.invoke(origin, false, false);
                    return;
                }
                // Yes grants and Cancel denies; neither answer is retained, so the origin asks
                // again next time.
                Common.showUnCancelableConfirmDialog(getActivity(), null, origin + " が現在地の使用を求めています。",
                        getString(R.string.dialog_positive_label), getString(R.string.dialog_label_cancel),
                        (dialog, which) -> callback.invoke(origin, true, false),
                        (dialog, which) -> callback.invoke(origin, false, false));
            }

            @Override
            public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
                // Raises the Web SQL quota to 5 * 1024 * 1024 = 5,242,880 bytes whatever size was
                // requested.
                quotaUpdater.updateQuota(5 * 1024 * 1024);// 5MB
            }

            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                // A throwaway WebView receives the new window so its first navigation can be
                // caught and routed; the page never shows in it.
                final WebView newWebView = new WebView(getActivity());

                newWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String urlP) {
                        // Same "https//" repair as in the main client.
                        String url = urlP.replace("https//", "https://");
                        // The temporary view is destroyed on a later main-loop turn, not while its
                        // own callback is still running.
                        new Handler(Looper.getMainLooper()).post(view::destroy);
                        // MyPageFragment keeps shufoo.net links in its own WebView through
                        // loadURL; other screens first try custom-scheme handling and then
                        // openURL.
                        if (self instanceof MyPageFragment) {
                            return loadURL(url);
                        } else {
                            ArrayList<String> altList = WebTransitionUtil.parseScheme(url);
                            if (hookScheme(altList)) {
                                return true;
                            }
                            return openURL(url);
                        }
                    }
                });
                WebSettings settings = newWebView.getSettings();
                settings.setJavaScriptCanOpenWindowsAutomatically(true);
                settings.setSupportMultipleWindows(true);

                ((WebView.WebViewTransport) resultMsg.obj).setWebView(newWebView);
                resultMsg.sendToTarget();
                return true;
            }
        });

    }


    /**
     * URL読み込み前処理
     */
    protected boolean doShouldOverrideUrlLoading(WebView view, String urlP) {
        if (Constants.isDebug) {
            Log.d(TAG, "shouldOverrideUrlLoading :" + urlP);
        }
        // Repeats the "https//" repair because this method is also called outside
        // shouldOverrideUrlLoading.
        String url = urlP.replace("https//", "https://");
        // A null result means a shufoowebview URL was rejected by addParamToShufooWebViewUrl; the
        // URL is consumed and nothing loads.
        String newUrl = addParam(url);
        if (newUrl == null) {
            return true;
        }
        // Records whether addParam changed the URL, so the default-load path knows whether it must
        // reload with the new URL.
        boolean isNewUrl = !url.equals(newUrl);


        ArrayList<String> altList = WebTransitionUtil.parseScheme(newUrl);
        // URLs that WebTransitionUtil cannot parse load normally.
        if (altList == null) {
            return false;
        } else if (shouldOverrideUrl(view, newUrl, altList)) {

            // With mDefaultLoad set, the first claimed URL still loads: a changed URL is loaded
            // explicitly (true), an unchanged one is left to the WebView (false).
            if (mDefaultLoad) {
                mDefaultLoad = false;
                if (isNewUrl) {
                    view.loadUrl(newUrl);
                    return true;
                }
                return false;
            }

            return true;
        } else if (newUrl.equals("reload://")) {
            // Reloads the last failed page saved by the timeout or error handlers.
            this.webView.loadUrl(failedUrl);
            return true;
        } else if (hookScheme(altList)) {
            return true;
        }

        // Any "native:" or "shufoo..." URL that no runner finished is still consumed so the
        // WebView never tries to load it.
        if (newUrl.startsWith("native:") || newUrl.startsWith("shufoo")) return true;

        // openURL returns false only when opening the browser throws, in which case the WebView
        // loads the URL.
        if (openURL(newUrl)) {
            return true;
        }

        return false;
    }


    public void setChannel(String _ch) {
        this.mChannel = _ch;
    }

    /**
     * スキームに応じた処理を実行する<br>
     * ※FavoriteContentFragmentの場合は親Fragmentのインスタンスを渡す
     * <p/>
     * 終わったらtrueを返す
     */
    protected final boolean hookScheme(ArrayList<String> altList) {
        // altList must hold at least five entries since index 4 is read; indices 1 to 3 are the
        // request host, path and scheme name used by the checks below.
        final String requestHostName = altList.get(1);
        final String requestPath = altList.get(2);
        final String requestSchemeName = altList.get(3);

        // FavoriteContentFragment hands its runners to the parent fragment; requireNonNull throws
        // if it has none.
        ShufooBaseWebFragment runnerFragment = self;
        if (self instanceof FavoriteContentFragment) {
            runnerFragment = (ShufooBaseWebFragment) Objects.requireNonNull(getParentFragment());
        }

        // NullState is used when nothing matches; its isEnd result is what hookScheme then
        // returns.
        SchemeRunner runner = new NullState();

        // Only the first match in this else-if chain is taken; the separate if blocks after it can
        // still replace that runner, so the last matching check wins.
        if (requestHostName.equals("shufoochirashi")) {// チラシ
            runner = new ShufooChirashi(requestSchemeName, requestPath,
                    mContentList, mChirashiList, runnerFragment);

        } else if (requestHostName.equals("shufooshopfav")) { //お店のお気に入り登録
            runner = new ShufooShopFav(altList, runnerFragment, mContentList, mChirashiList, mPageName);

        } else if (requestHostName.equals("shufooshopadd")) {
            runner = new ShufooShopAdd(requestPath, runnerFragment, mContentList, mChirashiList, mPageName);

        } else if (requestHostName.equals("shufooshopfavdel")) { // お気に入り削除
            runner = new ShufooShopFavDel(runnerFragment, requestPath, mPageName);

        } else if (requestHostName.equals(ShufooShopInfo.SCHEME)) { // 店舗詳細画面
            runner = new ShufooShopInfo(runnerFragment, requestPath);

        } else if (requestHostName.equals("shufoometashopinfo")) {
            runner = new ShufooMetaShopInfo(runnerFragment, requestPath, requestSchemeName);

        } else if (requestHostName.equals("shufoometadetail")) {// メタ詳細
            runner = new ShufooMetaDetail(runnerFragment, altList);

        } else if (requestHostName.equals("shufooeventdetail")) {// イベント詳細
            runner = new ShufooEventDetail(runnerFragment, altList);

        } else if (requestHostName.equals("shufoocoupondetail")) {// クーポン詳細
            runner = new ShufooCouponDetail(runnerFragment, altList);

        } else if (altList.get(4).equals("page=setfavmanage")) { // お気に入り管理画面へ遷移
            runner = new PageSetFavManage(runnerFragment);

        } else if (requestHostName.equals("native")) { // ネイティブに遷移
            runner = new Native(runnerFragment, altList, requestPath, requestSchemeName);

        } else if (requestHostName.equals("shufooinfeed")) { // インフィードアクセス(おすすめ)
            runner = new ShufooInfeed(runnerFragment, altList);

        } else if (requestHostName.equals("shufoosearchshop") ||
                requestHostName.equals("shufoosearcharea")) { // 店舗、地域検索
            runner = new ShufooSearch(runnerFragment, altList);

        } else if (requestHostName.equals("shufoomemoclip") ||
                requestHostName.equals("shufoomemofreeword")) { //フリーワードのクリップ
            runner = new ShufooMemo(runnerFragment, altList);

        } else if (requestHostName.equals("shufoowebview")) { // WebView起動・遷移
            runner = new ShufooWebView(runnerFragment, requestSchemeName);

        } else if (requestHostName.equals("shufoosetsuid")) { // sUid設定
            runner = new ShufooSetSUID(runnerFragment, requestSchemeName);

        } else if (requestHostName.equals("shufooshare")) { // 共有
            runner = new ShufooShare(runnerFragment, requestPath, requestSchemeName);

        } else if (requestHostName.equals("shufoo") && requestPath.equals("launch")) {
            runner = new ShufooLaunch(runnerFragment, altList);

        } else if (requestHostName.equals("sma") && requestPath.equals("screenBrightnessUp")) {
            runner = new SmaScreenBrightnessUp(runnerFragment);

        } else if (requestPath.equals("mall.shufoo.net") && requestSchemeName.startsWith("link/")) {
            runner = new MallShufooNetLink(runnerFragment, altList);

        } else if (requestHostName.equals("shufootsitelogin")) {//tsiteのログイン
            runner = new ShufooTSiteLogin(runnerFragment);

        } else if (requestHostName.equals("shufootsitecoupon")) {//tsiteからのクーポン表示
            runner = new ShufooTSiteCoupon(runnerFragment);

        } else if (requestHostName.equals("shufoosetlocationworld")) {
            runner = new ShufooSetLocationWorld(runnerFragment);

        }

        // Index 0 is the entry handed to the runners that need the whole link.
        String alterPath = altList.get(0);
        if (alterPath.contains("rcp.shufoo.net")) {
            runner = new RcpTestShufooNet(runnerFragment, alterPath);

        }
        if (requestPath.equals("www.facebook.com")) {//FaceBook 遷移
            runner = new FaceBookUrl(runnerFragment, alterPath);

        }
        if (alterPath.equals("resync://")) {//RESYNC
            runner = new Resync(runnerFragment);

        }

        // Index 4 goes to ShufooChirashiInfo as its host-name argument.
        String hostName = altList.get(4);
        if (requestHostName.equals("shufoochirashiinfo")) {//チラシ情報
            runner = new ShufooChirashiInfo(runnerFragment, hostName, requestPath, requestSchemeName, mHomeRecommendChirashiList, mHomeChirashiList);

        }


        if (requestHostName.equals("shufoogaraponresult")) {//ガラポン結果の受信
            runner = new ShufooGaraponResult(requestPath);

        }
        if (requestHostName.equals("shufoopassbook")) {
            runner = new ShufooPassBook(runnerFragment);
        }

        //お気に入りフラグの受け取り
        if (requestHostName.equals("shufooaddfavshop")) {
            runner = new ShufooAddFavShop(runnerFragment, requestSchemeName);
        }

        // Without a BaseFragmentActivity the runner chosen so far is kept.
        if (requestHostName.equals("shufooaddfreeword")) {
            if (getActivity() instanceof BaseFragmentActivity) {
                runner = new ShufooAddFreeword((BaseFragmentActivity) getActivity(), this.webView);
            }
        }
        if (requestHostName.equals("shufooaddbookmark")) {
            if (getActivity() instanceof BaseFragmentActivity) {
                runner = new ShufooAddBookmark((BaseFragmentActivity) getActivity(), this.webView, alterPath,
                        action -> null);
            }
        }

        if (requestHostName.equals("shufoocouponuse")) {
            // ShufooCouponUse gets the child fragment manager instead of a fragment.
            runner = new ShufooCouponUse(getChildFragmentManager(), alterPath);
        }
        //検索メニュースキーム
        if (requestHostName.equals("shufoosearchtop") && getActivity() instanceof BaseFragmentActivity) {
            runner = new ShufooSearchTop((BaseFragmentActivity) getActivity());
        }

        Matcher matcher_d = REGX_DOMAIN.matcher(requestPath);
        Matcher matcher_p = REGX_PATH.matcher(requestSchemeName);
        // Both patterns must match their entire inputs; the path matcher's groups are then read by
        // SShufooNetChirashi.
        if (matcher_d.matches() && matcher_p.matches()) {
            runner = new SShufooNetChirashi(runnerFragment, matcher_p);
        }

        // The length check keeps substring(0, 7) from throwing on entries shorter than "mailto:",
        // which is seven characters.
        if (alterPath.length() >= 7) {
            if (alterPath.substring(0, 7).equals("mailto:")) {

                runner = new MailTo(runnerFragment, alterPath);
            }
        }

        if (requestHostName.equals("http") || requestHostName.equals("https")) {
            // Gets this fragment itself, not runnerFragment, so inside FavoriteContentFragment
            // http(s) links run on the child.
            runner = new HttpOrHttps(this, alterPath, requestHostName, requestSchemeName, altList);
        }

        //マイエリアへ遷移
        if (altList.get(4).equals("page=setmyarea")) {
            runner = new SetMyArea(runnerFragment);

        }

        if (requestHostName.equals("shufooslideup")) {
            runner = new ShufooSlideUp(runnerFragment, altList.get(0));
        }

        if (requestHostName.equals("shufooterms")) {
            runner = new ShufooTerms(runnerFragment, altList);
        }

        if (requestHostName.equals("shufooreviewrequest")) {
            runner = new ShufooReviewRequest(runnerFragment, requestPath);
        }


        // The runner does its work first; isEnd then tells the caller whether the URL counts as
        // handled.
        runner.run();
        return runner.isEnd();
    }


    /**
     * カレンダーから遷移するフラグ
     */
    protected boolean mFromCalendar = false;

    /**
     * Read into the viewer intent as from_calendar_flg in doCallViewer.
     */
    public void setmFromCalendar(boolean _mFromCalendar) {
        mFromCalendar = _mFromCalendar;
    }


    /**
     * ここからロケーション取得開始
     */
    public boolean  goLocation(final String outUrl){
        // Requires an attached BaseFragmentActivity, as the result of getActivity is cast without
        // a check.
        BaseFragmentActivity activity = (BaseFragmentActivity) getActivity();
        final Location location = activity.location();
        // With no cached location the permission and fetch flow loads the URL later, and true
        // tells the caller not to load it; with a cached location the caller loads it directly.
        if(location == null){
            loadUrlReplacedLocation(webView,outUrl);
            return true;
        }

        return false;
    }

    /**
     * Takes the value of the second "&"-separated parameter as shop ID: "list?a=1&shop=123" gives
     * "123"; a URL without "&" is passed through whole.
     */
    public void goShopMinichira(String outUrl) {
        String shopId = outUrl.contains("&") ? outUrl.split("&")[1].split("=")[1] : outUrl;
        // Handler() uses the current thread's looper, so the transition runs after the current
        // work and checks again that the fragment is still attached.
        Handler handler = new Handler();
        handler.post(() -> {
            if (getActivity() == null) {
                return;
            }
            TransitionHelper.callMinichiraShopListFragment(getActivity(), shopId, "minichira");
        });
    }

    /**
     * Empty hook, called when location permission is denied and when the no-location dialog is
     * closed without a retry.
     */
    protected void onLocationGetFailure() {
    }

    /**
     * URL読み込み前処理複数箇所で共通
     */
    public void loadUrlReplacedLocation(final WebView v, final String tempUrl) {
        // The handler only exists after onAttach; before that the request is dropped.
        if (mLocationPermHandler == null) {
            return;
        }

        // Replaces any earlier success callback, so only the most recent URL is loaded once
        // permission is granted.
        mLocationPermHandler.setOnPermissionOk(() -> {
            doLoadUrlReplacedLocation(v, tempUrl);
            return null;
        });
        mLocationPermHandler.requestPermission();
    }

    /**
     * Fetches the current position, caches it in the activity, adds location data for mini-leaflet
     * paths, and loads the URL; shows the no-location dialog when no position is available.
     */
    private void doLoadUrlReplacedLocation(final WebView v, final String tempUrl) {
        // A non-null mLocationLogic means a fetch is in progress; a second request is dropped and
        // its URL never loads.
        if (mLocationLogic != null) {
            return;
        }


        LocationManager m_locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

        // 現在地を取得
        mLocationLogic = new LocationLogic();
        mLocationLogic.getCurrentLocation(m_locationManager, new LocationLogic.LocationLogicListener() {
                    @Override
                    public void onLocationResponse(final Location locate) {
                        mLocationLogic = null;
                        // The fragment may have been detached while the location was being
                        // fetched.
                        if (getActivity() == null) {
                            return;
                        }
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                Location targetLocation = locate;
                                // A failed fetch falls back to the activity's cached location; a
                                // fresh fix replaces that cache instead.
                                if (targetLocation == null) {
                                    // 位置情報を取得できないとき
                                    BaseFragmentActivity activity = (BaseFragmentActivity) getActivity();
                                    targetLocation = activity.location();
                                } else {
                                    BaseFragmentActivity activity = (BaseFragmentActivity) getActivity();
                                    activity.setLocation(targetLocation);
                                }
                                if (targetLocation == null) {
                                    showNothingLocationDialog(tempUrl);
                                    return;
                                }

                                String result = tempUrl;
                                // The raw position goes into the GPS cookie before any URL
                                // rewriting.
                                CookieHelper.setGpsLatLng(targetLocation);
                                // add mylat mylng
                                String path = WebTransitionUtil.getPath(tempUrl);
                                // Only mini-leaflet pages get coordinate parameters:
                                // "t/miniwv/list" is rewritten, "t/miniwv/posts/1" is not.
                                if (path != null &&
                                        path.startsWith("t/miniwv") && !path.startsWith("t/miniwv/posts")) {
                                    result = createMinichiraUrl(tempUrl, targetLocation);
                                }

                                loadWebView(v, result);
                            }
                        });
                    }

                    @Override
                    public void onLocationProviderNotEnabled() {
                        // Provider disabled: the fetch ends here and the user gets the retry
                        // dialog.
                        mLocationLogic = null;
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                // 位置情報を取得できないとき
                                showNothingLocationDialog(tempUrl);
                            }
                        });
                    }
                });
    }

    /**
     * Appends fixed widget parameters, the converted current position as lat/lng, and the
     * converted My Area as mylat/mylng, all with "&", so tempUrl must already contain a query
     * part.
     */
    private String createMinichiraUrl(String tempUrl, Location targetLocation) {
        String result = tempUrl;
        result += "&un=ShufooAndroidApp&widgetid=Shufoo-App";
        String p = "";
        Location loc = targetLocation;
        // The only caller passes a non-null location, so lat/lng are always added there.
        if (loc != null) {
            CookieHelper.setGpsLatLng(loc);
            loc = createTkyLocation(loc);
            p += "&lat=" + loc.getLatitude() + "&lng=" + loc.getLongitude();
        }
        MyAreaLogic myArea = new MyAreaLogic();
        // The My Area coordinates are converted with the same MyAreaLogic.getTkyLocation call used
        // for the device position.
        Location target = MyAreaLogic.getTkyLocation(myArea.getMyArea(getActivity()));
        p += "&mylat=" + target.getLatitude() + "&mylng=" + target.getLongitude();
        result += p;

        return result;
    }

    /**
     * Wraps raw coordinates in a MyArea so the device position can go through the same
     * getTkyLocation conversion as the saved area.
     */
    private Location createTkyLocation(Location location) {
        MyArea ma = new MyArea();
        ma.setLat(location.getLatitude());
        ma.setLng(location.getLongitude());
        return MyAreaLogic.getTkyLocation(ma);
    }


    /**
     * True when the WebView had history and went back; false leaves the back action to the caller.
     */
    public boolean backWebView() {
        if (this.getWebView().canGoBack()) {
            this.getWebView().goBack();
            return true;
        }
        return false;
    }


    /**
     * Loads at once only when goLocation reports a cached location; otherwise the location flow
     * loads the URL later.
     */
    public void loadWebViewWithLocationCheck(String url) {
        if (!this.goLocation(url)) {
            loadWebView(webView, url);
        }
    }

    public void loadWebView(WebView v, String url) {
        loadWebView(v, url, null);
    }

    /**
     * URLs for which WebTransitionUtil.getPath returns null are not loaded at all.
     */
    public void loadWebView(WebView v, String url, String hash) {
        String path = WebTransitionUtil.getPath(url);
        if (path == null) {
            return;
        }
        if (hash != null && (!hash.isEmpty())) {
            url += "#" + hash;
            failedUrl = url;
        }
        v.loadUrl(url);
    }


    /**
     * loadURL
     * ドメインで判断する
     * shufoo.net -> WebViewを使う
     * 外部 -> ブラウザで開く
     */
    public final boolean loadURL(String url) {
        String hostName;
        // When java.net.URL cannot parse the string, the whole string is tested as the host
        // instead.
        try {
            URL urlObj = new URL(url);
            hostName = urlObj.getHost();
        } catch (MalformedURLException e) {
            hostName = url;
        }
        //指定のドメインへ遷移している時はWebView。外部のブラウザはデフォルトのブラウザで開く
        if (hostName.endsWith(".shufoo.net")) {
            webView.loadUrl(url);
            return true;
        }

        // Any exception from opening the browser gives false, so the caller can let the WebView
        // load the URL.
        try {
            openBrowser(url);
            return true;
        } catch (Exception e) {
            return false;
        }

    }

    /**
     * openURL
     * ドメインで判断する
     * shufoo.net -> ModalFragmentを使う
     * 外部 -> ブラウザで開く
     */
    public boolean openURL(String url) {
        URL urlObj;
        // Three outcomes: shufoo.net hosts open in a modal screen, strings java.net.URL rejects
        // (such as intent: or tel: schemes) go to an Intent, and other web URLs go to the browser.
        try {
            urlObj = new URL(url);
            String host = urlObj.getHost();
            if (host.endsWith(".shufoo.net")) {
                // Stops the current load so the modal screen shows the URL in its place.
                webView.stopLoading();
                TransitionHelper.callModalFragment(getActivity(), url, null, true, "innerweb");
                return true;
            }

        } catch (MalformedURLException e) {
            Logger.error(e);
            try {
                Intent intent;
                if (url.startsWith("intent://")) {
                    intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    intent.setSelector(null);
                } else {
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                }
                // A missing handler is only logged; the method still returns true so the WebView
                // does not load the URL.
                startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                Log.d("TAG", "Failed to load URL with scheme:" +
                        Uri.parse(url).getScheme());
            } catch (URISyntaxException ex) {
                Logger.error(ex);
            }
            return true;
        }

        // Reached only for parseable non-shufoo.net URLs.
        try {
            openBrowser(url);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public final void openBrowser(String url) {
        TransitionHelper.openBrowser(getActivity(), url);
    }


    /**
     * Same as the four-argument form with an empty content-list key.
     */
    public final void callViewer(String chirashiId, String chirashiType, boolean paging) {
        callViewer(chirashiId, chirashiType, paging, "");
    }

    /**
     * TransitionHelper prepares the content and calls back with it; doCallViewer then starts the
     * viewer with the list chosen by cpt.
     */
    public final void callViewer(String chirashiId, String chirashiType, boolean paging, String cpt) {
        TransitionHelper.callViewer(getActivity(), chirashiId, chirashiType, paging,
                new TransitionHelper.ViewerCallListener() {
                    @Override
                    public void willCallViewer(APIContents content) {
                        doCallViewer(content, cpt);
                    }
                });
    }

    /**
     * Starts ViewerActivity for the content with a list to page through, the calendar flag and the
     * recommend flag; the result comes back in onActivityResult under REQ_CODE_VIEWER.
     */
    public void doCallViewer(APIContents content, String cpt) {
        // Inside ViewerActivity a subclass can handle the content in place by returning true from
        // callViewerOnViewer.
        if (getActivity() instanceof ViewerActivity) {
            if (callViewerOnViewer(content)) {
                return;
            }
        }
        ArrayList<Chirashi> list = null;
        // The cpt key picks one of the home lists or mContentList, and the chosen list is
        // converted to chirashi entries.
        ArrayList<Content> conList = ShufooChirashiInfo.chooseUseContentList(cpt, mHomeRecommendChirashiList, mHomeChirashiList, mContentList);
        try {
            list = Common.convertContentToChirashiList(conList);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // FavoriteShopsNewFragment falls back to its chirashi list when no content list converted.
        if (list == null && self instanceof FavoriteShopsNewFragment) {
            list = mChirashiList;
        }
        try {
            Intent i = new Intent(getActivity(), ViewerActivity.class);
            i.putExtra("APIContents", content);
            i.putExtra("chirashiList", list); //チラシリスト
            i.putExtra("listloopflg", true); //チラシリストループフラグ
            i.putExtra("from_calendar_flg", mFromCalendar); //カレンダーから遷移したことを伝えるフラグ
            setRecommendFlag(i);
            startActivityForResult(i, REQ_CODE_VIEWER);
        } catch (NullPointerException ignored) {
        }
    }

    /**
     * Default: never handled in place, so the viewer is always started.
     */
    protected boolean callViewerOnViewer(APIContents content) {
        return false;
    }

    /**
     * Marks the viewer intent as opened from a recommendation page when the current URL path
     * starts with "/contents/recommend", and passes that URL along.
     */
    private void setRecommendFlag(Intent i) {
        final String url = webView.getUrl();
        try {
            URL url1 = new URL(url);
            String path = url1.getPath();
            if (Constants.isDebug) {
                Log.d("setRecommendFlag", path);
            }
            if (path.startsWith("/contents/recommend")) {
                i.putExtra("key_from_recd_", true);
                i.putExtra("key_url_", url);
            }
        } catch (MalformedURLException ignored) {
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Applies the viewer's changes to the page in a fixed order: added clips, deleted clips,
        // added favourite shops, deleted favourite shops, then scroll restore.
        if (requestCode == REQ_CODE_VIEWER && data != null) {
            // チラシのクリップ・お店のお気に入りの変更をJSに通知する
            try {
                // All four sets must be present; a null one makes its loop throw, and the catch
                // below skips every step from there on.
                @SuppressWarnings("unchecked")
                LinkedHashSet<String> delChirashiIds = (LinkedHashSet<String>)
                        data.getSerializableExtra("deleted_clips_");
                @SuppressWarnings("unchecked")
                LinkedHashSet<String> addChirashiIds = (LinkedHashSet<String>)
                        data.getSerializableExtra("added_clips_");
                @SuppressWarnings("unchecked")
                LinkedHashSet<String> delFavShopIds = (LinkedHashSet<String>)
                        data.getSerializableExtra("deleted_favs_");
                @SuppressWarnings("unchecked")
                LinkedHashSet<String> addFavShopIds = (LinkedHashSet<String>)
                        data.getSerializableExtra("added_favs_");

                for (String a : addChirashiIds) {
                    // Each ID is inserted unquoted, so "123" becomes
                    // javascript:shufoochirashiadd(123) and the page receives a number.
                    webView.loadUrl(String.format("javascript:shufoochirashiadd(%s)", a));
                }
                for (String a : delChirashiIds) {
                    webView.loadUrl(String.format("javascript:shufoochirashidel(%s)", a));
                }
                for (String a : addFavShopIds) {
                    webView.loadUrl(String.format("javascript:shufooshopfavadd(%s)", a));
                }
                for (String a : delFavShopIds) {
                    webView.loadUrl(String.format("javascript:shufooshopfavdel(%s)", a));
                }
                // The last shown leaflet ID is passed to return_scroll_position only when the
                // viewer provided one.
                String showedId = data.getStringExtra("showed_id_");
                if (!TextUtils.isEmpty(showedId)) {
                    webView.loadUrl(String.format(
                            "javascript:return_scroll_position(%s)", showedId));
                }
            } catch (NullPointerException e) {
            }
        } else if (requestCode == TSiteManager.getLoginRequestCode() && resultCode == Activity.RESULT_OK) {
            // A successful T-Site login result is handled with the current WebView.
            ShufooTSiteLogin.handleTLogin(getActivity(), webView);
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Permission results go only to the location handler, which calls the OK or NG callbacks
        // set earlier.
        if (mLocationPermHandler != null) {
            mLocationPermHandler.permissionResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * On success the new shop ID is passed to the page's shufooshopadd function; on error nothing
     * happens.
     */
    public void endAPIShop(APIShop api, Exception ex) {
        if (ex != null) {
            return;
        }
        webView.loadUrl("javascript:shufooshopadd(" + api.shopId_ + ")");
    }

    // お気に入り削除・登録したとき
    // →一覧のお気に入りマークの付け外し
    @Override
    public void endFavorite(Exception e, boolean isFavorite, String shopId, String url) {

        // A detached fragment or a failed favourite request leaves cookies and page untouched.
        final FragmentActivity activity = getActivity();

        if (activity == null) {
            return;
        }

        if (e != null) {
            return;
        }


        // For a logged-in user with a server list, mFavShops is updated in place without creating
        // duplicates; otherwise the locally stored IDs, newest index first, are used.
        ArrayList<String> newList = null;
        if (new MyPageLogic(getActivity()).isLogin() && mFavShops != null) {
            if (isFavorite && !mFavShops.contains(shopId)) {
                mFavShops.add(shopId);
            } else if (!isFavorite && mFavShops.contains(shopId)) {
                mFavShops.remove(shopId);
            }
            newList = mFavShops;
        }

        if (newList == null) {
            newList = Favorite.getFavoriteShopIDsOrderByIndexDesc();
        }

        // Both favourite-shop cookies get the same list so web pages see the change.
        CookieHelper.setFavoriteShop(newList);
        CookieHelper.setMiniFavoriteShop(newList);

        // A URL passed with the result is sent through the usual interception path, as if the page
        // had navigated to it.
        if (url != null) {
            doShouldOverrideUrlLoading(webView, url);
        }
        String script;
        // The subclass hook runs before the page is told about the change.
        if (isFavorite) {
            script = String.format("javascript:shufooshopfavadd(%s);", shopId);
            addFavoriteEnded();
        } else {
            script = String.format("javascript:shufooshopfavdel(%s);", shopId);
            deleteFavoriteEnded();
        }
        webView.loadUrl(script);

    }

    /**
     * Empty hook called after a favourite is added, before the page script runs.
     */
    protected void addFavoriteEnded() {
    }

    /**
     * Empty hook called after a favourite is removed, before the page script runs.
     */
    protected void deleteFavoriteEnded() {
    }

    /**
     * Fetches the server favourite list, rebuilds mFavShops and mFavShopsForIcon from it in server
     * order, then calls getServerFavoriteListEnded if still attached; an API error shows the
     * generic error page instead.
     */
    protected final void getServerFavoriteList() {
        APIFavoriteShopList api = new APIFavoriteShopList(getActivity(), new APIFavoriteShopList.APIFavoriteShopListListener() {
            @Override
            public void endAPIFavoriteShopListListener(APIFavoriteShopList api, Exception ex) {
                if (ex != null) {
                    webView.loadUrl("file:///android_asset/default.html");
                    return;
                }
                // Both lists are replaced with new instances before the attach check, so the
                // fields are updated even when the hook is skipped.
                mFavShops = new ArrayList<>(api.shopList.size());
                mFavShopsForIcon = new ArrayList<>(api.shopList.size());
                for (APIFavoriteShopList.ShopListBean shop : api.shopList) {
                    mFavShops.add(shop.shopId);
                    ArrayList<String> tmpFav = new ArrayList<>();
                    tmpFav.add(shop.shopId);
                    tmpFav.add(shop.shopName);
                    mFavShopsForIcon.add(tmpFav);
                }
                if (getActivity() == null) { // API処理後にFragmentが終了している場合
                    return;
                }
                getServerFavoriteListEnded();
            }
        });
        api.start("shop");
    }

    /**
     * Empty hook called after the favourite lists are rebuilt.
     */
    protected void getServerFavoriteListEnded() {
    }


    // デバイストークンをサーバーと同期させる処理
    protected final void trySyncServerFavList() {
        // With no stored registration ID nothing is sent and neither the success hook nor the
        // resync page follows.
        String regId = PushDeliveryTimeDao.getRegId(ShufooApp.getInstance());
        if (TextUtils.isEmpty(regId)) {
            return;
        }
        PushDeliveryTimeDao ped = new PushDeliveryTimeDao() {
            @Override
            protected void endRead(Exception e) {
                if (e == null) {
                    trySyncServerFavListEnded();
                } else {
                    webView.loadUrl(RESYNC_HTML);
                }
            }
        };
        ped.updateServerDeliveryTime(getActivity());
    }

    /**
     * Empty hook called after the delivery time is sent.
     */
    protected void trySyncServerFavListEnded() {
    }


    /**
     * shufoowebview URLs get parameters on their embedded target only; every other URL goes to
     * Common.addParam whole.
     */
    private String addParam(String url) {

        if (url.startsWith("shufoowebview")) {
            return addParamToShufooWebViewUrl(url);
        } else {
            return Common.addParam(getActivity(), url);
        }
    }

    private String addParamToShufooWebViewUrl(String url) {
        String[] schemeAndTarget = url.split("=", 3);
        // Fewer than two "=" signs yields null, which doShouldOverrideUrlLoading treats as a
        // consumed URL.
        if (schemeAndTarget.length < 3) {
            return null;
        }
        String target = schemeAndTarget[2];
        try {
            target = URLDecoder.decode(target, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return null;
        }
        // Only http or https targets are accepted; anything else yields null.
        if (!URLUtil.isNetworkUrl(target)) {
            return null;
        }
        target = Common.addParam(getActivity(), target);
        // Rebuilt from the first two parts and the decoded, parameterised target.
        return schemeAndTarget[0] + "=" + schemeAndTarget[1] + "=" + target;
    }

    /**
     * Called just before the Shufoo Plus error page loads; the base version sends an analytics
     * screen event.
     */
    protected void onShowShufooPlusHttpError() {
        AnalyticsLogger.sendColumnDetailHttpErrorScreenLog(getContext());
    }


    /**
     * The base version only logs in debug builds; subclasses decide whether to show a button.
     */
    protected void showBackButton() {
        if (Constants.isDebug) {
            Log.d(TAG, "showBackButton ");
        }
    }

    /**
     * Uses "third_" as the prefix passed to TransitionHelper.
     */
    public final void callModalFragment(String url, String title, boolean contrast, String name) {
        callModalFragment(url, title, contrast, name, "third_");
    }

    public final void callModalFragment(String url, String title, boolean contrast, String name, String prefix) {
        TransitionHelper.callModalFragment(getActivity(), url, title, contrast, name, prefix);
    }


    @Override
    public void onResume() {
        super.onResume();
        //キーボードを閉じる
        hideKeyboard();
    }

    @Override
    public void onPause() {
        // The keyboard is hidden before the base pause runs.
        hideKeyboard();
        super.onPause();
    }

    public void stopLoading() {
        webView.stopLoading();
    }

    public abstract void loadJSTrack();

    /**
     * Stops a location fetch still running so its callbacks do not outlive the fragment.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mLocationLogic != null) {
            mLocationLogic.removeUpdates();
            mLocationLogic = null;
        }
    }

    @Override
    public void onDestroyView() {
        // Clearing the clients keeps callbacks from loads still in progress out of this fragment
        // once its view is gone; failures are ignored.
        try {
            webView.stopLoading();
            webView.setWebViewClient(null);
            webView.setWebChromeClient(null);
        } catch (Exception ignored) {
        }
        super.onDestroyView();

    }


    /**
     * Listener for the unopened-recommendation count started in handleLoginStatus; the badge
     * changes only on success.
     */
    @Override
    public void endAPIRecommendUnopened(APIRecommendUnopened api, Exception ex, int count) {

        if (ex == null) {
            setBadge(count);
        }
    }

    /**
     * Needs an attached activity; with no focused view it sets the window to keep the keyboard
     * hidden, otherwise it hides the keyboard for the focused view's window.
     */
    protected final void hideKeyboard() {

        final Activity activity = getActivity();
        if (activity.getCurrentFocus() == null) {
            getActivity().getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            return;
        }
        InputMethodManager inputManager = (InputMethodManager) activity
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(activity.getCurrentFocus()
                .getWindowToken(), 0);
    }

    protected class JsRelay {

        /**
         * Only logs the JSON on the UI thread.
         */
        public void recipeJson(String json) {
            if (getActivity() == null) {
                return;
            }
            getActivity().runOnUiThread(() -> {
                Logger.debug(json);
            });
        }

        @JavascriptInterface
        public void finishjsongetapi(final String json) {
            if (getActivity() == null) {
                return;
            }
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    runFinishJsonGetApi(json);
                }

                private void runFinishJsonGetApi(final String str) {
                    if (Constants.isDebug) {
                        Log.d(TAG, str);
                    }
                    try {
                        APIChirashiPostJSON apiPostJson = new APIChirashiPostJSON(null);
                        Uri.parse(webView.getUrl()).getPath();
                        mContentList = apiPostJson.jsonToArray(str);
                        mChirashiList = null;
                    } catch (JSONException e) {

                        try {
                            APIChirashiList apiList = new APIChirashiList();
                            mChirashiList = apiList.parseJSON(str);
                            mContentList = null;
                        } catch (JSONException e2) {
                            try {
                                // XML leaflets are numbered by position: three parsed leaflets get
                                // chirashiIndex_ 0, 1 and 2.
                                ArrayList<Chirashi> chirashis = new APIShop(getActivity(), null, null, 0).parseXML(str);
                                mChirashiList = new ArrayList<Chirashi>(chirashis.size());
                                int i = 0;
                                for (Chirashi c : chirashis) {
                                    c.chirashiIndex_ = i;
                                    mChirashiList.add(c);
                                    i++;
                                }
                                mContentList = null;

                            } catch (Exception se) {
                                se.printStackTrace();
                            }


                        }

                    }
                }
            });

        }

        @JavascriptInterface
        public void finishjsongetapihome(final String json) {
            if (getActivity() == null) {
                return;
            }
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    runFinishJsonGetApiHome(json);

                }

                @SuppressWarnings("unchecked")
                private void runFinishJsonGetApiHome(final String str) {

                    //サーバーからの返値
                    if (Constants.isDebug) {
                        Log.d(TAG, str);
                    }
                    APIChirashiPostJSON apiPostJson = new APIChirashiPostJSON(null);
                    Pair linkContent = apiPostJson.jsonToArrayOfHome(str);
                    mHomeRecommendChirashiList = (ArrayList<Content>) linkContent.first;
                    mHomeChirashiList = (ArrayList<Content>) linkContent.second;
                }
            });

        }


    }

    /**
     * Called from doShouldOverrideUrlLoading with the parsed URL parts; true means the subclass
     * handled the URL.
     */
    abstract boolean shouldOverrideUrl(WebView view, String url, ArrayList<String> altList);

    abstract boolean willJsAlert(WebView view, String message, String url, JsResult result);

    /**
     * Called from onReceivedTitle before the default handling.
     */
    abstract void willReceivedTitle(WebView view, String title);

    /**
     * Called from onPageStarted after the timeout timer is scheduled.
     */
    abstract void willPageStarted(WebView view, String url, Bitmap favicon);

    /**
     * Called from onPageFinished after the progress dialog, timer and login cookies are handled.
     */
    abstract void willPageFinished(WebView view, String url);

    /**
     * 初回load時に呼ばれる関数
     */
    public abstract void loadDefaultURL();


    /**
     * Added to the child fragment manager so the dialog can find this fragment as its parent;
     * commitAllowingStateLoss avoids the exception a plain commit throws after the state has been
     * saved, as this can run from posted callbacks.
     */
    private void showNothingLocationDialog(String tempUrl) {
        FragmentManager fm = getChildFragmentManager();
        Bundle arg = new Bundle();
        arg.putString(NothingLocationDialog.KEY_URL, tempUrl);
        NothingLocationDialog dialog = new NothingLocationDialog();
        dialog.setArguments(arg);
        fm.beginTransaction().add(dialog, null).commitAllowingStateLoss();
    }

    /**
     * Shows the permission message as a long snackbar on the activity's content view, only while
     * both activity and view exist.
     */
    private void showRational(String message) {
        if (getActivity() == null || getView() == null) {
            return;
        }
        FragmentActivity activity = getActivity();
        UiHelper.showSnackbarLong(activity,
                getActivity().findViewById(android.R.id.content),
                message);
    }

    // ログアウト時の後処理
    private void execLogout() {
        // Clears the state tied to the signed-in user: badge count, smart-receipt cookies and IDs,
        // shopping-memo shop links, and logs the logout event.
        FragmentActivity activity = getActivity();
        setBadge(0);
        CookieHelper.deleteSmartReceiptCookies();
        SmartReceiptDaoImpl.removeSmartReceiptCookies(activity);
        SmartReceiptDaoImpl.removeSmartReceiptCooperationId(activity);
        new T_ShoppingMemoImpl().disconnectAllShop();
        AnalyticsLogger.sendLogout(activity);
    }

    /**
     * Writes the count to a static field on LaunchActivity; exceptions are ignored.
     */
    private final void setBadge(int count) {
        try {
            LaunchActivity.sRecomUnopenCount = count;
        } catch (Exception ignored) {
        }
    }

    // Cookieからログイン状態と未開封のおすすめ数を読み取る
    private void handleLoginStatus(String url) {
        // Reads pnt_auth into MyPageLogic, writes the auth and version cookies back, updates the
        // badge, and on a login-state change since onPageStarted resyncs delivery time and runs
        // login or logout handling; also sets the badge from pnt_recommend_unopened_count.
        if (!(getActivity() instanceof BaseFragmentActivity)) {
            return;
        }
        CookieManager cookieManager = CookieManager.getInstance();
        String cookie = cookieManager.getCookie(url);
        if (TextUtils.isEmpty(cookie)) {
            Logger.debug("handleLoginStatus cookie is null");
            return;
        }
        // getCookie returns "a=b; c=d", so entries after the first start with a space, hence the
        // trim before the prefix test.
        for (String item : cookie.split(";")) {
            if (item.trim().startsWith("pnt_auth=")) {
                _mpl.setParam(item);
                boolean isLogin = _mpl.isLogin();
                if (isLogin) {
                    _mpl.setTempPoint();
                } else {
                    cookieManager.setCookie("www.shufoo.net", _mpl.makePntAuth());
                    CookieSyncManager.getInstance().sync();
                    _mpl.setFavSyncStatus(false);
                }
                ((BaseFragmentActivity) getActivity()).setBadgeCountOrAttention();
                cookieManager.setCookie("www.shufoo.net", _mpl.makePntVersion());
                CookieSyncManager.getInstance().sync();
                // ログイン状態が変わったとき
                if (isLogin != _initialLoginState) {
                    new PushDeliveryTimeDao() {
                        @Override
                        protected void endRead(Exception e) {
                        }
                    }.updateServerDeliveryTime(getActivity());
                    if (isLogin) {
                        AnalyticsLogger.sendLogin(getActivity());
                        // The fragment itself is the listener, so the count arrives in
                        // endAPIRecommendUnopened.
                        new APIRecommendUnopened(this).start(_mpl);
                    } else {
                        execLogout();
                    }
                }
            }
            // Uses contains, not a prefix test: " pnt_recommend_unopened_count=3" sets the badge
            // to 3, and a value that does not parse is ignored.
            if (item.contains("pnt_recommend_unopened_count=")) {
                try {
                    setBadge(Integer.parseInt(item.split("=")[1]));
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Must be added through a ShufooBaseWebFragment's child fragment manager, since it casts its
     * parent fragment; the URL to retry travels in its arguments.
     */
    public static class NothingLocationDialog extends DialogFragment {
        public static final String KEY_URL = "key_url";
        /**
         * Set by the retry button so onDismiss, which also runs after that button, does not report
         * a failure.
         */
        private boolean mIsRetryClicked = false;

        private ShufooBaseWebFragment getParentShufooBaseWebFragment() {
            return (ShufooBaseWebFragment) getParentFragment();
        }

        /**
         * Closing without a retry reports the failure to the parent fragment.
         */
        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
            if (mIsRetryClicked) {
                return;
            }
            getParentShufooBaseWebFragment().onLocationGetFailure();
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Close only dismisses; the retry button runs the permission and location flow again
            // with the saved URL.
            final String url = getArguments().getString(KEY_URL);

            return new AlertDialog.Builder(getActivity())
                    .setMessage(getString(R.string.msg_locate_error))
                    .setPositiveButton(getString(R.string.button_name_close), null)
                    .setNegativeButton(getString(R.string.reget_button_label), (dialog, which) -> {
                        // 位置情報再取得
                        mIsRetryClicked = true;
                        ShufooBaseWebFragment f = getParentShufooBaseWebFragment();
                        f.loadUrlReplacedLocation(f.webView, url);
                    })
                    .create();
        }
    }


    /**
     * True only for the Shufoo Plus error page loaded from onReceivedHttpError.
     */
    public boolean isShufooPlusErrorHtmlShowing() {
        return "file:///android_asset/default_splus.html".equals(webView.getUrl());
    }

    /**
     * True for either bundled error page, the generic one or the Shufoo Plus one.
     */
    public boolean isErrorHtmlShowing() {
        String url = webView.getUrl();
        return "file:///android_asset/default_splus.html".equals(url) ||
                "file:///android_asset/default.html".equals(url);
    }


    public interface OTHER_TAB {
        int MY_PAGE = 2;
        int SMART_RECEIPT = 1;
    }

}
