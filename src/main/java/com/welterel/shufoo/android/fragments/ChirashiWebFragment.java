/*
 * Shows the flyer tab's web content and chooses its start page from login and favorite-sync state.
 * The flow runs from onCreateView to loadDefaultURL, which either loads directly, fetches the
 * server favorite list first, or tries a sync first. Each load path ends in doLoadDefaultURL,
 * which writes app state into cookies and then reads the host activity's intent to pick a page.
 * When that intent is flagged as a scheme launch, handleScheme routes on the url extra's text.
 * Page-finished callbacks clear mFirstLoad, which canReload checks, and send an analytics log for
 * some mini-flyer URLs.
 */
package com.welterel.shufoo.android.fragments;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebView;

import com.welterel.shufoo.android.BaseFragmentActivity;
import com.welterel.shufoo.android.Common;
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
import com.welterel.shufoo.android.util.WebTransitionUtil;

import java.util.ArrayList;
import java.util.Hashtable;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public class ChirashiWebFragment extends ShufooBaseWebFragment implements BaseFragmentActivity.PageAttachmentInterface, CanReloadChecker {
    private static final String TAG = "ChirashiWebFragment";

    /**
     * Stays true until the first willPageFinished call, so canReload refuses reloads while the
     * first page is still loading.
     */
    private boolean mFirstLoad = true;

    public ChirashiWebFragment() {}

    @Override
    protected void setHierarchy() {
        hierarchy = "first_";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        mPageName = "チラシ";

        View v = inflater.inflate(R.layout.layout_header_type_a, container, false);
        // Must run before loadDefaultURL below, because every load path goes through webView.
        setupWebView(v, R.id.typeAWebViewFrame);


        // Set before the first load so the inherited failedUrl already holds the my-area page when
        // loading begins.
        failedUrl = "http://www.flyer-app.example/t/appwv/android/v3/post_myarea/";
        loadDefaultURL();

        // 位置情報チェッククラス
        mLocationPermHandler = LocationPermissionHandler.fineLocation(this, new Function0<Unit>() {
            @Override
            public Unit invoke() {
                // Runs once location permission is granted, so the location page can use the
                // current position.
                loadWebViewWithLocationCheck("http://www.flyer-app.example/t/appwv/android/v3/post_location/");
                return null;
            }
        });
        // On denial the reason is shown, and the same location page is still loaded through plain
        // loadWebView, without the location check.
        mLocationPermHandler.setOnPermissionNg(new Function1<String, Unit>() {
            @Override
            public Unit invoke(String message) {
                showRational(message);
                loadWebView(webView, "http://www.flyer-app.example/t/appwv/android/v3/post_location/");
                return null;
            }
        });

        return v;
    }

    // 現在地が使用できなかったときにSnackbarでの説明文を表示する
    private void showRational(@NonNull String message) {
        // The permission callback can arrive after the fragment is detached or its view is gone,
        // and the snackbar needs both an activity and an anchor view.
        if (getActivity() == null || getView() == null) return;
        UiHelper.showSnackbarLong(getActivity(), getView().findViewById(R.id.typeAWebViewFrame), message);
    }

    /**
     * Copies app state into cookies so the web pages can read it. When logged in, the favorites
     * come from the inherited mFavShops list; otherwise they come from the local Favorite table.
     * The cast needs the host to be a BaseFragmentActivity.
     */
    private void bakeCookies(boolean isLogin) {
        FragmentActivity activity = getActivity();

        // GPS座標
        CookieHelper.setGpsLatLng(((BaseFragmentActivity) activity).location());

        // マイエリア座標
        final MyArea myArea = new MyAreaLogic().getMyArea(activity);
        // Sends the area twice: once as the stored lat/lng and once as the Location returned by
        // MyAreaLogic.getTkyLocation.
        CookieHelper.setMyAreaWgsLatLng(myArea.getLat(), myArea.getLng());
        Location tkyLoc = MyAreaLogic.getTkyLocation(myArea);
        CookieHelper.setMyAreaTkyLatLng(tkyLoc.getLatitude(), tkyLoc.getLongitude());

        // お気に入り店舗
        ArrayList<String> shopids = isLogin ? mFavShops : Favorite.getFavoriteShopIDsOrderByIndexDesc();
        // お気に入り店舗登録
        CookieHelper.setFavoriteShop(shopids);
        // ミニチラトップバー用
        CookieHelper.setMiniFavoriteShop(shopids);

        // クリップ
        CookieHelper.setClip(ClipDao.getClipedIDs());

        // 最近見たチラシ設定履歴格納
        CookieHelper.setHistory(activity, History.getChirashiIDs());

        // 検索履歴
        CookieHelper.setSearchHistory(activity);

        // These two setters take the activity, unlike most of the cookie setters above.
        CookieHelper.setPntAuth(activity);
        CookieHelper.setPntVersion(activity);

        // 開発フラグ設定
        CookieHelper.setAppwv_dev();

        // バージョン設定
        CookieHelper.setAppwv_ver();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (Constants.isDebug) Log.d(TAG, "onResume ");

        // Cookies are rewritten on every resume, so favorites, clips or history changed on other
        // screens reach the next page load.
        boolean isLogin = new MyPageLogic(getActivity()).isLogin();
        bakeCookies(isLogin);
    }

    @Override
    public void onStart() {
        super.onStart();

        Activity activity = getActivity();
        if (activity != null) {
            // Clears two notifications whenever the tab starts: the push service's ID_ETC and the
            // fixed id below.
            NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.cancel(MyFirebaseMessagingService.ID_ETC);
            nm.cancel(100002);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Fires the page's tracking script after any activity result, whatever the request or
        // result code.
        webView.loadUrl("javascript:site_catalyst_track();");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        // The handler is created in onCreateView, so a result that arrives earlier is dropped.
        if (mLocationPermHandler != null) {
            mLocationPermHandler.permissionResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void loadDefaultURL() {
        // Three cases: logged out loads at once; logged in and synced fetches the server favorites
        // first; logged in but not synced tries a sync first.
        MyPageLogic myPageLogic = new MyPageLogic(getActivity());
        if (!myPageLogic.isLogin()) {
            // 未ログイン状態なら登録URLを表示する。
            doLoadDefaultURL(false);

        } else if (myPageLogic.getFavSyncStatus()) {
            // 同期済みならサーバーからお気に入りリストを取得する。
            getServerFavoriteList();

        } else {
            // trySyncServerFavListEnded calls loadDefaultURL again, which then takes the synced
            // branch if getFavSyncStatus has turned true.
            trySyncServerFavList();
        }
    }

    /**
     * The checks run in order. The modal flag comes first, then an empty url, then a
     * "minipostdetail" substring anywhere in the url, and then the prefix tests. For example,
     * "page=postmyarea&area=5" reaches the my-area branch and loads that page with "area=5" added.
     */
    private void handleScheme(final Activity activity, Intent intent) {
        final String url = intent.getStringExtra("key_url_");

        if (intent.getBooleanExtra("key_scheme_modal_", false)) {
            // モーダル表示時は先に検索トップを読み込んでおく
            intent.putExtra("key_scheme_modal_", false);
            String searchTopUrl = Common.addSiteCatalystParam(WebTransitionUtil.getWebTransitionUrl(activity, "postsearchtop"));
            webView.loadUrl(searchTopUrl);

            (new Handler(getActivity().getMainLooper())).post(new Runnable() {
                @Override
                public void run() {
                    String nativeUrl = Common.postToNative(url);
                    if (!TextUtils.isEmpty(nativeUrl)) {
                        doShouldOverrideUrlLoading(webView, nativeUrl);
                    }
                }
            });

        } else if (TextUtils.isEmpty(url)) {
            // An empty url falls back to the my-area page.
            loadWebView(webView, "http://www.flyer-app.example/t/appwv/android/v3/post_myarea/");
        } else if (url.contains("minipostdetail")) {
            // 店舗ミニチラシ一覧画面
            goShopMinichira(url);

        } else if (url.startsWith("page=mini")) {
            // メイン画面のミニチラシ一覧画面.
            handleMiniScheme(url);

        } else if (url.startsWith("page=postmyarea")) {
            // メイン画面のマイエリア
            String query = solve1Query(url);
            String add_url;
            if (query != null) {
                add_url = WebTransitionUtil.addParam(query, "http://www.flyer-app.example/t/appwv/android/v3/post_myarea/");
            } else {
                add_url = "http://www.flyer-app.example/t/appwv/android/v3/post_myarea/";
            }
            loadWebView(webView, add_url);
        } else if (url.startsWith("page=postlocation")) {
            // メイン画面の現在地モード
            loadWebViewWithLocationCheck("http://www.flyer-app.example/t/appwv/android/v3/post_location/");
        } else if (url.startsWith("shufoowebview_url")) {
            // url=
            final String add_url = WebTransitionUtil.getPath(url);
            // The modal opens on a later main-thread turn, and the my-area page loads underneath
            // it whether or not a path was found.
            if (add_url != null) {
                (new Handler()).post(new Runnable() {
                                         @Override
                                         public void run() {
                                             callModalFragment(add_url, null, true, "innerweb");
                                         }
                                     }
                );
            }
            loadWebView(webView, "http://www.flyer-app.example/t/appwv/android/v3/post_myarea/");
        } else if (url.startsWith("postsearch") || url.startsWith("postrecent") || url.startsWith("postclip")) {
            // 未対応
            loadWebView(webView, "http://www.flyer-app.example/t/appwv/android/v3/post_myarea/");
        } else {
            // 表示しているチラシ以外のチラシ
            String add_url;
            // If building the transition url throws NullPointerException, the my-area page is
            // loaded instead.
            try {
                add_url = WebTransitionUtil.getWebTransitionUrl(activity, url);
            } catch (NullPointerException e) {
                add_url = "http://www.flyer-app.example/t/appwv/android/v3/post_myarea/";
            }

            loadWebView(webView, add_url);
        }

        // 一度処理したらもう処理はしない
        intent.putExtra("scheme", false);
    }

    /**
     * Splits on "=". For example, "page=mini&shopid=12" gives ["page", "mini&shopid", "12"], so
     * the shop flyer for "12" opens. A second part that contains "type", or fewer than three
     * parts, returns without loading anything.
     */
    private void handleMiniScheme(String url) {
        String[] elems = url.split("=");

        if (elems.length < 3 || elems[1].contains("type")) return;

        if (elems[1].contains("shopid")) {
            goShopMinichira(elems[2]);
        } else {
            goShopMinichira(url);
        }
    }

    /**
     * Returns the text after '&' only when there is exactly one '&'. For example,
     * "page=postmyarea&area=5" gives "area=5". With no '&' or with several, it returns null and
     * the caller loads the plain page.
     */
    private String solve1Query(String url) {
        String[] query_elems = url.split("&");
        if (query_elems.length == 2) {
            return query_elems[1];
        }
        return null;
    }

    private void doLoadDefaultURL(boolean isLogin) {
        // Cookies are written first so the page loaded below already carries them.
        bakeCookies(isLogin);
        Activity activity = getActivity();
        Intent intent = activity.getIntent();
        if (intent.getBooleanExtra("scheme", false)) {
            // 他画面へのscheme設定
            handleScheme(activity, intent);

        } else if (intent.getBooleanExtra("key_mini_from_push_", false)) {
            // The push flag is cleared so only the first load after the push sees it.
            intent.putExtra("key_mini_from_push_", false);
            loadWebView(webView, "http://www.flyer-app.example/t/appwv/android/v3/post_myarea/");

        } else {
            loadWebView(webView, "http://www.flyer-app.example/t/appwv/android/v3/post_myarea/");
        }
    }

    @Override
    protected void getServerFavoriteListEnded() {
        doLoadDefaultURL(true);
    }

    @Override
    protected void trySyncServerFavListEnded() {
        loadDefaultURL();
    }

    @Override
    boolean shouldOverrideUrl(WebView view, String url, ArrayList<String> values) {
        if (url.equals("resync://")) {
            loadDefaultURL();
            return true;
        }
        return false;
    }

    @Override
    void willPageStarted(WebView view, String url, Bitmap favicon) {
        if (Constants.isDebug) Log.d(TAG, "willPageStarted: ");
    }

    @Override
    void willPageFinished(WebView view, String url) {
        mFirstLoad = false;
        // mLoadEnded is an inherited flag set here at the end of every page load.
        mLoadEnded = true;

        // SCログ送信
        deliverSiteCatalystLogMinichiraOpen(url);

        if (Constants.isDebug) Log.d(TAG, "willPageFinished: ");
    }

    @Override
    void willReceivedTitle(WebView view, String title) {
    }

    @Override
    public boolean canReload() {
        if (Constants.isDebug) Log.d(TAG, "canReload: " + !mFirstLoad);
        return !mFirstLoad;
    }

    @Override
    boolean willJsAlert(WebView view, String url, String message, JsResult result) {
        return false;
    }

    public final void reloadSearchHistory() {
        // The cast and the page check keep the script from running while the activity shows
        // another page.
        boolean match = ((BaseFragmentActivity) getActivity()).getPageNumber()
                == Page.Chirashi.pageNumber();
        if (match) {
            webView.loadUrl("javascript:search_top_rewrite();");
        }
    }

    @Override
    public void loadJSTrack() {
        // 他画面にいる時を除外
        boolean match = ((BaseFragmentActivity) getActivity()).getPageNumber()
                == Page.Chirashi.pageNumber();
        if (match) {
            if (Constants.isDebug) Log.d(TAG, "will call site_catalyst_track()");
            webView.loadUrl("javascript:site_catalyst_track();");
        }
    }

    public void deliverSiteCatalystDidLoad(int position) {
    }

    @Override
    public void pictureUpdateDidLoad() {
    }

    /**
     * ミニチラシ起動時のSCログ送信
     */
    private void deliverSiteCatalystLogMinichiraOpen(String url) {
        // Logs only URLs that contain "send_sc=1". For example, "…send_sc=1&type=2" sets prop46 to
        // the my-area value. A URL with neither type=1 nor type=2 returns without logging.
        if (url.contains("send_sc=1")) {
            Hashtable<String, Object> vars = new Hashtable<>();

            if (url.contains("type=1")) {
                // 現在地
                vars.put("prop46", "現在地_標準_F");
            } else if (url.contains("type=2")) {
                // マイエリア
                vars.put("prop46", "マイエリア_標準_F");
            } else return; // その他のタイプには非対応

            vars.put("prop44", "マイエリア_タイムライン");
            // Each eVar entry refers to the prop with the same number using the "D=c" form.
            vars.put("eVar44", "D=c44");
            vars.put("prop45", "なし");
            vars.put("eVar45", "D=c45");
            vars.put("eVar46", "D=c46");

            Common.trackOverridesCustom(
                    "マイエリア_タイムライン",
                    "マイエリア",
                    vars
            );
        } // if
    }
}
