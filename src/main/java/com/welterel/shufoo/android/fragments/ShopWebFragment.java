/*
 * Shows the flyer tab's web page. onCreateView sets up the WebView and calls loadDefaultURL. For a
 * logged-in user, that call first fetches or syncs server favorites through the base class and
 * comes back through getServerFavoriteListEnded or trySyncServerFavListEnded. doLoadDefaultURL
 * then writes cookies from local state and picks the first URL from the host activity's intent
 * extras, with handleScheme dispatching deep-link strings. mFirstLoad links page-finish callbacks
 * to canReload, onResume rewrites the cookies, and tracking JavaScript runs after activity results
 * and from loadJSTrack.
 */
package com.welterel.shufoo.android.fragments;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebView;

import com.welterel.shufoo.android.BaseFragmentActivity;
import com.welterel.shufoo.android.R;
import com.welterel.shufoo.android.constants.Constants;
import com.welterel.shufoo.android.constants.Page;
import com.welterel.shufoo.android.dao.ClipDao;
import com.welterel.shufoo.android.entities.Favorite;
import com.welterel.shufoo.android.entities.History;
import com.welterel.shufoo.android.entities.MyArea;
import com.welterel.shufoo.android.helper.CookieHelper;
import com.welterel.shufoo.android.helper.UiHelper;
import com.welterel.shufoo.android.logic.MyAreaLogic;
import com.welterel.shufoo.android.logic.MyPageLogic;
import com.welterel.shufoo.android.permissions.LocationPermissionHandler;
import com.welterel.shufoo.android.services.MyFirebaseMessagingService;
import com.welterel.shufoo.android.util.CanReloadChecker;
import com.welterel.shufoo.android.util.Logger;
import com.welterel.shufoo.android.util.WebTransitionUtil;

import java.util.ArrayList;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public class ShopWebFragment extends ShufooBaseWebFragment implements BaseFragmentActivity.PageAttachmentInterface, CanReloadChecker {
    private static final String TAG = "ChirashiWebFragment";
    /**
     * Stays true until the first page finishes, and canReload returns its negation, so reloads are
     * refused until then.
     */
    private boolean mFirstLoad = true;

    @Override
    protected void setHierarchy() {
        hierarchy = "first_";
    }

    @Override
    @Nullable
    public View onCreateView(
            LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState
    ) {
        super.onCreateView(inflater, container, savedInstanceState);
        mPageName = "チラシ";
        View root = inflater.inflate(R.layout.layout_header_type_a, container, false);
        setupWebView(root, R.id.typeAWebViewFrame);
        // loadUrl の前に failedUrl を設定します
        failedUrl = "http://www.flyers.example/t/appwv/android/v3/post_myarea/";
        // Loading starts during view creation, but the first URL may only be issued later, once
        // favorites have been fetched or synced.
        loadDefaultURL();
        // On grant, the location page loads through loadWebViewWithLocationCheck; permission
        // results reach this handler only through onRequestPermissionsResult.
        mLocationPermHandler = LocationPermissionHandler.fineLocation(
                ShopWebFragment.this,
                new Function0<Unit>() {
                    @Override
                    public Unit invoke() {
                        loadWebViewWithLocationCheck("http://www.flyers.example/t/appwv/android/v3/post_shoplist_location/");
                        return null;
                    }
                });
        // On refusal, the rationale is shown as a snackbar and the same location page still loads,
        // but through plain loadWebView without the location check.
        mLocationPermHandler.setOnPermissionNg(new Function1<String, Unit>() {
            @Override
            public Unit invoke(String message) {
                showRational(message);
                loadWebView(webView, "http://www.flyers.example/t/appwv/android/v3/post_shoplist_location/");
                return null;
            }
        });
        return root;
    }

    private void showRational(final String message) {
        // Returns silently when detached or when the view is gone, because the snackbar needs both
        // the activity and the WebView frame as its anchor.
        if (getActivity() == null) {
            return;
        }
        if (getView() == null) {
            return;
        }
        View rootView = getView().findViewById(R.id.typeAWebViewFrame);
        UiHelper.showSnackbarLong(getActivity(), rootView, message);
    }

    /**
     * Writes the cookies the pages read: the GPS position, the my-area point in both world and
     * Tokyo geodetic systems, favorite shops, clips, viewed history, search history, PNT and app
     * values. It runs before the first load and on every resume, so the cookies pick up changes
     * made while the fragment was away.
     */
    private void bakeCookies(final boolean isLoggedIn) {
        FragmentActivity activity = getActivity();
        {// Cookie
            // GPS
            CookieHelper.setGpsLatLng(((BaseFragmentActivity) activity).location());

            // マイエリア
            MyAreaLogic myAreaLogic = new MyAreaLogic();
            // 世界測地系の緯度経度
            MyArea myArea = myAreaLogic.getMyArea(activity);
            CookieHelper.setMyAreaWgsLatLng(myArea.getLat(), myArea.getLng());
            // 東京測地系の緯度経度
            Location location = MyAreaLogic.getTkyLocation(myArea);
            CookieHelper.setMyAreaTkyLatLng(
                    location.getLatitude(),
                    location.getLongitude()
            );

            // お気に入り店舗
            ArrayList<String> favShops = isLoggedIn
                    ? mFavShops
                    : Favorite.getFavoriteShopIDsOrderByIndexDesc();
            // Logged-in users get the base class's mFavShops; otherwise the locally stored
            // favorite shop IDs are used, newest index first. The full and the mini favorite
            // cookies both get this same list.
            CookieHelper.setFavoriteShop(favShops);
            CookieHelper.setMiniFavoriteShop(favShops);

            // クリップ
            ArrayList<String> allClip = ClipDao.getClipedIDs();
            CookieHelper.setClip(allClip);

            // 閲覧履歴
            ArrayList<String> history = History.getChirashiIDs();
            CookieHelper.setHistory(activity, history);

            // 検索履歴
            CookieHelper.setSearchHistory(activity);

            // PNTユーザID
            CookieHelper.setPntAuth(activity);

            // PNTバージョン
            CookieHelper.setPntVersion(activity);

            CookieHelper.setAppwv_dev();

            // アプリバージョン
            CookieHelper.setAppwv_ver();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (Constants.isDebug) {
            Log.d(TAG, "onResume ");
        }
        // Login state is read again on each resume, so it decides afresh which favorite list
        // bakeCookies writes.
        MyPageLogic myPageLogic = new MyPageLogic(getActivity());
        boolean isLoggedIn = myPageLogic.isLogin();
        bakeCookies(isLoggedIn);
    }

    @Override
    public void onStart() {
        super.onStart();
        Activity activity = getActivity();
        if (activity != null) {
            // Clears pending notifications with these two IDs whenever the tab starts.
            NotificationManager nm = (NotificationManager) activity.getSystemService(activity.NOTIFICATION_SERVICE);
            nm.cancel(MyFirebaseMessagingService.ID_ETC);
            nm.cancel(100002);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result, whatever its request or result code, re-sends the page's tracking call.
        webView.loadUrl("javascript:site_catalyst_track();");
    }

    /**
     * 権限チェック結果
     *
     * @param requestCode
     * @param permissions
     * @param grantResults
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (mLocationPermHandler != null) {
            mLocationPermHandler.permissionResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * URL指定がない場合、適切なURLを指定して初めのLoadを開始します
     */
    @Override
    public void loadDefaultURL() {
        // Logged in and synced: fetch the server list, which ends in doLoadDefaultURL(true).
        // Logged in but not synced: try a sync, whose end handler re-enters this method, so the
        // stored sync status decides the next pass.
        MyPageLogic myPageLogic = new MyPageLogic(getActivity());
        if (myPageLogic.isLogin()) {
            //お気に入り店舗IDsが同期済であれば
            if (myPageLogic.getFavSyncStatus()) {
                getServerFavoriteList();
            } else {
                //未同期であれば
                trySyncServerFavList();
            }
        } else {
            //未ログイン時はお気に入り店舗IDを取得しない
            doLoadDefaultURL(false);
        }
    }

    /**
     * スキームの処理
     */
    private void handleScheme(Activity activity, Intent intent) {
        // The extra is a scheme string, not always a full URL. The branches are tested in order,
        // so a string containing minipostdetail is treated as mini detail even if it starts with
        // page=mini.
        String url = intent.getStringExtra("key_url_");
        if (TextUtils.isEmpty(url)) {
            loadWebView(webView, "http://www.flyers.example/t/appwv/android/v3/post_shoplist_myarea/");
        } else if (url.contains("minipostdetail")) {
            //プッシュに含まれるミニ情報URL
            goShopMinichira(url);
        } else if (url.startsWith("page=mini")) {// ミニの対象ページ?
            handleMiniScheme(url);
        } else if (url.startsWith("page=osusumemyarea")) {// マイエリアページ?
            //おすすめ画面（マイエリア）
            String query = solve1Query(url);
            // Example: page=osusumemyarea&x=1 gives the query x=1, which is added to this URL.
            // Without exactly one &, the plain URL loads.
            String myAreaURL = "http://www.flyers.example/t/appwv/android/v3/post_shoplist_myarea/";
            if (query != null) {
                myAreaURL = WebTransitionUtil.addParam(query, myAreaURL);
            }
            loadWebView(webView, myAreaURL);
        } else if (url.startsWith("page=osusumelocation")) {
            //おすすめ画面（現在地）
            loadWebViewWithLocationCheck("http://www.flyers.example/t/appwv/android/v3/post_shoplist_location/");
        } else if (url.startsWith("shufoowebview_url")) {
            //外部Webページを起動
            String innerExternalURL = WebTransitionUtil.getPath(url);
            if (innerExternalURL != null) {
                // The modal is posted to this thread's looper, so it opens after handleScheme
                // returns; the my-area page load below is still issued first.
                Handler handle = new Handler();
                final String finalInnerExternalURL = innerExternalURL;
                handle.post(new Runnable() {
                    @Override
                    public void run() {
                        String targetTitle = null; //タイトル未取得なのでnull
                        String hierarchy = "innerweb";
                        boolean needFullScreen = true;
                        callModalFragment(finalInnerExternalURL, targetTitle, needFullScreen, hierarchy);
                    }
                });
            }
            loadWebView(webView, "http://www.flyers.example/t/appwv/android/v3/post_shoplist_myarea/");
        } else {
            //他画面・リソースの取得
            String additionalPath = "http://www.flyers.example/t/appwv/android/v3/post_shoplist_myarea/";
            // Strings starting with postsearch, postrecent or postclip keep the my-area default.
            // Others are mapped by WebTransitionUtil, and if that mapping throws
            // NullPointerException, the default also stays.
            if (!url.startsWith("postsearch") && !url.startsWith("postrecent") && !url.startsWith("postclip")) {
                try {
                    additionalPath = WebTransitionUtil.getWebTransitionUrl(activity, url);
                } catch (NullPointerException e) {
                    Logger.debug("対応するURLが存在しないスキーム");
                }
            }
            loadWebView(webView, additionalPath);
        }
        intent.putExtra("scheme", false);
    }

    private void handleMiniScheme(String url) {
        // Splits on every =. For example, page=mini&shopid=123 gives page, mini&shopid, 123, so
        // mini[1] holds the key and mini[2] the value. Fewer than three parts, as in plain
        // page=mini, or a type key only logs. Any other key passes the whole string to
        // goShopMinichira.
        String[] mini = url.split("=");
        if (mini.length < 3) {
            Logger.debug("ありえない数のパラメータ");
            //不正引数扱い
        } else if (mini[1].contains("type")) {//現状型未使用
            //存在しない画面への遷移スキーム
            Logger.debug("存在しない画面への遷移スキーム。");
        } else if (mini[1].contains("shopid")) {//店舗IDの場合
            //対象店舗のミニチラへ
            goShopMinichira(mini[2]);
        } else {//何も指定が無い
            //とりあえずチラシ画面のミニに飛ぶ
            goShopMinichira(url);
        }
    }

    private String solve1Query(String url) {
        // Returns the part after the only &, so a&b gives b. With no & or with two or more, it
        // returns null and no query is added.
        String[] split_query = url.split("&");
        if (split_query.length == 2) {
            return split_query[1];
        } else {
            return null;
        }
    }

    /**
     * Cookies are written before any URL loads, so the first request already carries them. The
     * scheme extra is checked before the push-mini extra, and each is reset to false after use.
     */
    private void doLoadDefaultURL(boolean isLoggedIn) {
        // Cookie
        bakeCookies(isLoggedIn);

        Activity activity = getActivity();
        Intent intent = activity.getIntent();
        boolean isTransition = intent.getBooleanExtra("scheme", false);
        //デフォルトURL
        if (isTransition) {
            handleScheme(activity, intent);
        } else if (intent.getBooleanExtra("key_mini_from_push_", false)) {
            // プッシュ経由のミニ表示時
            loadWebView(webView, "http://www.flyers.example/t/appwv/android/v3/post_myarea/");
            intent.putExtra("key_mini_from_push_", false);
        } else {
            loadWebView(webView, "http://www.flyers.example/t/appwv/android/v3/post_shoplist_myarea/");
        }
    }

    @Override
    protected void getServerFavoriteListEnded() {
        //お気に入り店舗取得後に実施する
        doLoadDefaultURL(true);
    }

    @Override
    protected void trySyncServerFavListEnded() {
        // Re-enters loadDefaultURL, so the sync status just stored chooses between fetching
        // favorites and trying another sync.
        loadDefaultURL();
    }

    @Override
    void willPageStarted(WebView view, String url, Bitmap favicon) {
        if (Constants.isDebug) {
            Log.d(TAG, "willPageStarted: ");
        }

    }

    @Override
    void willPageFinished(WebView view, String url) {
        // Every finished page sets these, not only the first; mLoadEnded is the base class's flag.
        mFirstLoad = false;
        mLoadEnded = true;
        if (Constants.isDebug) {
            Log.d(TAG, "willPageFinished: ");
        }
    }

    @Override
    void willReceivedTitle(WebView view, String title) {

    }

    @Override
    public boolean canReload() {
        if (Constants.isDebug) {
            Log.d(TAG, "canReload: " + !mFirstLoad);
        }
        return !mFirstLoad;
    }

    @Override
    boolean shouldOverrideUrl(final WebView view, final String url, ArrayList<String> urlList) {
        if (url.equals("resync://")) {
            loadDefaultURL();
            return true;
        }
        return false;
    }

    @Override
    boolean willJsAlert(WebView view, String url, String message, JsResult result) {
        return false;
    }

    @Override
    public void loadJSTrack() {
        Page page = Page.Chirashi;
        // The tracking call is skipped unless the host activity's current page number is the flyer
        // page's number.
        if (((BaseFragmentActivity) getActivity()).getPageNumber() == page.pageNumber()) {
            if (Constants.isDebug) {
                Log.d(TAG, "will call site_catalyst_track()");
            }
            webView.loadUrl("javascript:site_catalyst_track();");
        }

    }

    @Override
    public void pictureUpdateDidLoad() {

    }

    public void deliverSiteCatalystDidLoad(int holder) {

    }
}
