/*
 * Shows the user's favorite shops as a web page under a tab header of shop logos, and keeps both
 * in step with the favorite list. Loading starts in startWebView and loadDefaultURL, which for a
 * logged-in user first syncs or fetches the server list through the base class and resumes in the
 * two *Ended callbacks. Every path ends in doLoadDefaultURL, which writes the favorite shop IDs to
 * a cookie, fetches the logo list, rebuilds the tabs, acts on launch-intent extras, and loads the
 * page through loadUrl. Opening the favorite editor registers a back-stack listener that reruns
 * the whole load once the stack is empty again.
 */
package com.welterel.shufoo.android.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import com.google.android.material.tabs.TabLayout;
import androidx.fragment.app.FragmentManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.welterel.shufoo.android.BaseFragmentActivity;
import com.welterel.shufoo.android.Common;
import com.welterel.shufoo.android.R;
import com.welterel.shufoo.android.api.APIGetFavoriteShopLogoList;
import com.welterel.shufoo.android.constants.Constants;
import com.welterel.shufoo.android.constants.Page;
import com.welterel.shufoo.android.dao.ShufooDBAccessor;
import com.welterel.shufoo.android.entities.Favorite;
import com.welterel.shufoo.android.helper.CookieHelper;
import com.welterel.shufoo.android.helper.UiHelper;
import com.welterel.shufoo.android.logic.MyPageLogic;
import com.welterel.shufoo.android.util.CanReloadChecker;
import com.welterel.shufoo.android.util.WebTransitionUtil;
import com.welterel.shufoo.android.viewparts.FavoriteShopTabLayout;
import com.welterel.shufoo.android.viewparts.viewdata.FavoriteShopTabData;

import java.util.ArrayList;
import java.util.List;

public class FavoriteWebFragment extends ShufooBaseWebFragment implements BaseFragmentActivity.PageAttachmentInterface, View.OnClickListener, CanReloadChecker {

    /**
     * Holds the simple class name of ShoppingMemoTopFragment, not of this class.
     */
    public static final String TAB_CHANGE_ACTION = ShoppingMemoTopFragment.class.getSimpleName();

    private View mView;
    private FavoriteShopTabLayout mFavoriteShopTabLayout;
    /**
     * Stays true until the first page finishes loading, and canReload reports false while it is
     * set, so reloads are refused before any page has loaded.
     */
    private boolean mFirstLoad = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Inflate the layout for this fragment
        mView = inflater.inflate(R.layout.layout_header_type_fav, container, false);
        return mView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // set onClick favorite setting
        UiHelper.safeSetOnClickListener(mView, R.id.favSetting, this);

        // The tab layout must be looked up before startWebView, because doLoadDefaultURL calls
        // removeAllTabs on it straight away.
        mFavoriteShopTabLayout = (FavoriteShopTabLayout) mView.findViewById(R.id.favHeaderTabLayout);

        setupWebView(mView, R.id.typeDWebViewFrame);

        startWebView();
    }



    /**
     * handle onClick event
     *
     * @param v view
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.favSetting:
                // A null shop ID makes goSetFavManage open the general favorite editor.
                goSetFavManage(null);
                break;
            default:
                break;
        }
    }


    /**
     * Reruns startWebView once the user comes back from a pushed screen. When the back stack count
     * drops to zero, the listener reloads and then removes itself, so each registration fires
     * once. If the fragment manager is null, nothing is registered.
     */
    private void addPageReloadListener() {
        final FragmentManager fm = getFragmentManager();
        if (fm == null) {
            return;
        }

        fm.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                final Activity activity = getActivity();
                // Back-stack events can arrive after the fragment is detached. Without an activity
                // there is nothing to reload, and the listener stays registered for a later
                // change.
                if (activity == null) {
                    return;
                }

                if (fm.getBackStackEntryCount() == 0) {
                    startWebView();
                    fm.removeOnBackStackChangedListener(this);
                }
            }
        });
    }

    /**
     * Registers the reload listener before navigating, so the favorites page is rebuilt after the
     * editor closes. An empty or null shop ID opens the editor in general. Otherwise the ID is
     * passed under the key shopid.
     */
    private void goSetFavManage(String shopId) {
        if (getActivity() == null) {
            return;
        }

        addPageReloadListener();

        if (TextUtils.isEmpty(shopId)) {
            ((BaseFragmentActivity) getActivity()).goEditFav();
        } else {
            Bundle args = new Bundle();
            args.putString("shopid", shopId);
            ((BaseFragmentActivity) getActivity()).goEditFavWithBundle(args);
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // バッヂの表示・非表示
        BaseFragmentActivity activity = (BaseFragmentActivity) getActivity();
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // お気に入りの通知を表示から消す
        manager.cancel(100004);
        // Each resume clears the favorite notification again and hides the favorites badge on the
        // hosting activity.
        activity.disableFavBadge();
    }

    @Override
    public void onStart() {
        super.onStart();
        Activity activity = getActivity();
        if (activity != null) {
            NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
            // お気に入りの通知を表示から消す
            manager.cancel(100004);
        }
    }


    /**
     * load default url
     */
    @Override
    public void loadDefaultURL() {
        MyPageLogic logic = new MyPageLogic(getActivity());
        // A logged-in user whose sync flag is set fetches the server list, which resumes in
        // getServerFavoriteListEnded. A logged-in user without the flag syncs first and comes back
        // here through trySyncServerFavListEnded. A guest goes straight to the local favorites.
        if (logic.isLogin()) {
            if (logic.getFavSyncStatus()) {
                getServerFavoriteList();
            } else {
                trySyncServerFavList();
            }
        } else {
            doLoadDefaultURL(false);
        }
    }

    private void doLoadDefaultURL(boolean isFromServer) {
        // The cookie is written before anything else so the web page sees the current shop IDs.
        // The tabs are cleared before the logo API answers, so tabs from an earlier load do not
        // remain.
        bakeCookie(isFromServer);
        // タブを一度全て削除しておく
        mFavoriteShopTabLayout.removeAllTabs();

        setupHeader(new APIGetFavoriteShopLogoList.APIGetFavoriteShopListIconListener() {
            @Override
            public void endAPIGetFavoriteShopListIconListener(List<APIGetFavoriteShopLogoList.FavShopLogoList> aFavShopLogos, Exception aE) {
                if (getActivity() == null) {
                    return;
                }

                // Tabs are built only when the call succeeds and returns a list. An error or a
                // null list falls back to the bundled default.html.
                if (aE == null && aFavShopLogos != null) {
                    final List<FavoriteShopTabData> datas = new ArrayList<>(aFavShopLogos.size());
                    for (APIGetFavoriteShopLogoList.FavShopLogoList fsl : aFavShopLogos) {
                        // Each tab carries the shop ID, its logo URL and a name from
                        // getRelatedShopName, which is an empty string when no match is found.
                        datas.add(new FavoriteShopTabData(fsl.getShopId(), fsl.getLogoUrl(), getRelatedShopName(fsl.getShopId())));
                    }
                    String url = "https://www.shufoo.net/t/appwv/android/v3/favorite/";

                    final RelativeLayout header = (RelativeLayout) mView.findViewById(R.id.webViewHeader);
                    // With no favorites, the header is hidden and the tab layout cleared, but the
                    // favorites page is still loaded below.
                    if (datas.size() == 0) {
                        header.setVisibility(View.GONE);
                        mFavoriteShopTabLayout.clear();
                    } else {
                        header.setVisibility(View.VISIBLE);
                        String selectedShopId = null;

                        Activity activity = getActivity();
                        if (activity != null) {
                            // This is read here, before loadUrl runs, because loadUrl removes this
                            // extra from the intent once it has read it.
                            selectedShopId = activity.getIntent().getStringExtra("key_selected_shop_id");
                        }

                        mFavoriteShopTabLayout.init(datas, new TabLayout.OnTabSelectedListener() {
                            @Override
                            public void onTabUnselected(TabLayout.Tab tab) {
                                mFavoriteShopTabLayout.tabItemOff(tab.getPosition());
                            }

                            @Override
                            public void onTabSelected(TabLayout.Tab tab) {
                                // Selecting a tab reloads the favorites URL. loadUrl then appends
                                // the shop ID of the current tab, or a pending selected shop ID
                                // from the intent.
                                mFavoriteShopTabLayout.tabItemOn(tab.getPosition());
                                String url = "https://www.shufoo.net/t/appwv/android/v3/favorite/";
                                loadUrl(url);
                            }

                            @Override
                            public void onTabReselected(TabLayout.Tab tab) {

                            }
                        }, selectedShopId);
                    }

                    final Intent intent = getActivity().getIntent();
                    // Launch-link extras are acted on only while scheme is true. The flag is set
                    // back to false after the load, so a later rebuild does not repeat the modal
                    // or the navigation.
                    if (intent.getBooleanExtra("scheme", false)) {
                        String callModal = intent.getStringExtra("key_url_");

                        if (callModal != null) {
                            callModal(callModal);
                            // For a key_url_ of page=top&shopId=5, addParam copies shopId=5 onto
                            // the base URL. callModal has already ignored that value, because it
                            // does not start with shufoowebview_url.
                            url = addParam(callModal, url);
                            // The value setfavmanage also opens the favorite editor on top of the
                            // page.
                            if (callModal.equals("setfavmanage")) {
                                goSetFavManage(null);
                            }
                        } else {
                            // Without key_url_, a non-empty shopid extra opens the editor for that
                            // shop.
                            String shopId = intent.getStringExtra("shopid");
                            if (!TextUtils.isEmpty(shopId)) {
                                goSetFavManage(shopId);
                            }
                        }
                    }

                    loadUrl(url);
                    intent.putExtra("scheme", false);

                    // After 300 ms on the main thread, this selects the tab reported by
                    // getScrollTo, unless the value is -1 or the fragment has lost its activity.
                    // If that tab was not already selected, onTabSelected fires and loads the URL
                    // again for it.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (FavoriteWebFragment.this.getActivity() == null) {
                                return;
                            }

                            int selected = mFavoriteShopTabLayout.getScrollTo();
                            if (selected != -1) {
                                final TabLayout.Tab tab = mFavoriteShopTabLayout.getTabAt(selected);
                                if (tab != null) {
                                    tab.select();
                                }
                            }
                        }
                    }, 300);

                } else {
                    webView.loadUrl("file:///android_asset/default.html");
                }
            } // end fun endAPIGetFavoriteShopListIconListener{
        }

        );
    }

    /**
     * Every page load goes through here. It adds the tracking parameter, then consumes
     * key_selected_shop_id from the intent so the extra applies only once. When tabs exist, the
     * consumed ID wins over the current tab: an extra of 12 gives shopId=12 even if another tab is
     * selected.
     */
    private void loadUrl(String url) {
        url = Common.addSiteCatalystParam(url);

        String shopId = null;
        if (getActivity() != null) {
            final Intent intent = getActivity().getIntent();
            shopId = intent.getStringExtra("key_selected_shop_id");
            intent.removeExtra("key_selected_shop_id"); // 処理したら消す.
        }

        if (mFavoriteShopTabLayout.isNotEmpty()) {
            if (shopId != null) {
                url = WebTransitionUtil.addParam("shopId=" + shopId, url);
            } else {
                url = WebTransitionUtil.addParam("shopId=" + mFavoriteShopTabLayout.getCurrentTabData().getShopId(), url);
            }
        }

        webView.loadUrl(url);
    }


    /**
     * Only the second &-separated piece of a page= value is used. For page=top&shopId=7&x=1 it
     * adds shopId=7. For page=top alone, or a value not starting with page=, the base URL comes
     * back unchanged.
     */
    private String addParam(String url, String baseUrl) {
        if (!url.startsWith("page=")) return baseUrl;

        String[] splited = url.split("&");
        if (splited.length <= 1) return baseUrl;

        String param = splited[1];
        return WebTransitionUtil.addParam(param, baseUrl);
    }

    /**
     * Opens the modal web fragment for the path of a shufoowebview_url value, and does nothing
     * when no path is found. The call is posted to a Handler on the current thread's looper, so it
     * runs after the current callback returns.
     */
    private void callModal(String url) {
        if (!url.startsWith("shufoowebview_url")) {
            return;
        }

        final String path = WebTransitionUtil.getPath(url);
        if (path != null) {
            Handler handler = new Handler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callModalFragment(path, null, true, "innerweb");
                }
            });
        }
    }


    /**
     * @param callback 取得完了時のリスナー
     */
    private void setupHeader(APIGetFavoriteShopLogoList.APIGetFavoriteShopListIconListener callback) {
        setFavoriteShops(callback);
    }


    /**
     * @param callback 取得完了時のリスナー
     */
    private void setFavoriteShops(APIGetFavoriteShopLogoList.APIGetFavoriteShopListIconListener callback) {
        APIGetFavoriteShopLogoList iconAPI = new APIGetFavoriteShopLogoList(getActivity(), callback);
        iconAPI.start();
    }


    /**
     * @param shopid 店舗ID
     * @return string of shopName
     * 店舗IDに紐づく店舗名を返す
     */
    private String getRelatedShopName(String shopid) {
        String shopname = "";
        // For a logged-in user, the ID is matched against mFavShopsForIcon, whose entries hold the
        // shop ID at index 0 and the name at index 1. That loop does not stop early, so the last
        // match wins. For a guest, FavoriteTable is searched with column 1 as the ID and column 2
        // as the name, stopping at the first match.
        boolean isLoggedIn = new MyPageLogic(getContext()).isLogin();
        if (isLoggedIn) {
            // APIから取得したお気に入り店舗から店舗名を探す
            if (mFavShopsForIcon == null) return "";
            for (ArrayList<String> fav : mFavShopsForIcon) {
                if (shopid.equals(fav.get(0))) {
                    shopname = fav.get(1);
                }
            }
        } else {
            // DBのお気に入りから店舗名を探す
            Cursor cursor = ShufooDBAccessor.getReadableDatabase().query("FavoriteTable", Favorite.ALL, null, null, null, null, "index_ DESC");
            if (0 < cursor.getCount()) {
                if (cursor.moveToFirst()) {
                    boolean isExist = false;
                    do {
                        String checkShopName = cursor.getString(2);  // 処理対象の店舗名
                        String checkShopId = cursor.getString(1);    // 処理対象の店舗ID
                        if (shopid.equals(checkShopId)) { // 店舗IDの照合チェック
                            shopname = checkShopName;
                            isExist = true;
                        }
                    } while (cursor.moveToNext() && !isExist);
                }
            }
            // The cursor is closed whether or not a match was found.
            cursor.close();
        }
        return shopname;
    }

    @SuppressLint("AddJavascriptInterface")
    private void startWebView() {
        // Every load started here records the favorites URL in failedUrl first, including reloads
        // from the back-stack listener.
        failedUrl = "https://www.shufoo.net/t/appwv/android/v3/favorite/";
        loadDefaultURL();
    }


    // Async ends
    @Override
    protected void getServerFavoriteListEnded() {
        // The server list is now available, so the cookie is built from mFavShops instead of the
        // database.
        doLoadDefaultURL(true);
    }

    @Override
    protected void trySyncServerFavListEnded() {
        // After a sync attempt, login and sync status are checked again, so another sync starts if
        // the flag is still unset.
        loadDefaultURL();
    }

    /**
     * お気に入り店舗IDをCookieに設定する
     */
    private void bakeCookie(boolean isFromServer) {
        // Server favorites come from mFavShops. Local ones are read from the database, highest
        // index first.
        CookieHelper.setFavoriteShop(isFromServer ? mFavShops : Favorite.getFavoriteShopIDsOrderByIndexDesc());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any activity result sends the page tracking call again through site_catalyst_track in
        // the web view.
        deliverSiteCatalystLog();
    }

    /**
     * トラッキングコードを送信し直す
     */
    private void deliverSiteCatalystLog() {
        webView.loadUrl("javascript:site_catalyst_track();");
    }


    @Override
    boolean shouldOverrideUrl(WebView view, String url, ArrayList<String> shopIds) {
        if (url.equals("reload://") && (mFavoriteShopTabLayout == null || mFavoriteShopTabLayout.isNotInitEnded())) {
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
    public void pictureUpdateDidLoad() {

    }

    @Override
    void willPageStarted(WebView view, String url, Bitmap favicon) {

    }

    @Override
    void willPageFinished(WebView view, String url) {
        // Reads the favShopNum element from the loaded page and, when it has a value, passes it to
        // the JavaScript interface named android through setFavShopNum.
        String loadUrlString = "javascript:var n = document.getElementById('favShopNum').value;" +
                "if (n) { android.setFavShopNum(n); }";
        view.loadUrl(loadUrlString);

        // Finishing any page marks the first load done, which lets canReload return true, and also
        // sets mLoadEnded.
        mFirstLoad = false;
        mLoadEnded = true;
    }

    @Override
    public boolean canReload() {
        return !mFirstLoad;
    }

    @Override
    public void loadJSTrack() {
        // only execute on its own page
        if (((BaseFragmentActivity) getActivity()).getPageNumber() == Page.Favorite.pageNumber()) {
            if (Constants.isDebug) {
                Log.d("FavoriteWebFragment", "will call site_catalyst_track()");
            }
            webView.loadUrl("javascript:site_catalyst_track();");
        }
    }

    @Override
    void willReceivedTitle(WebView view, String title) {

    }

    @Override
    protected void setHierarchy() {
        hierarchy = "first_";
    }

    public void deliverSiteCatalystDidLoad(int connect_code) {

    }

}
