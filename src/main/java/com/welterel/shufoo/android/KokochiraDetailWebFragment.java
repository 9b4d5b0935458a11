/*
 * Shows a web page in a WebView whose URL carries the user's area coordinates and favourite shop
 * IDs, and turns special links from that page into app actions. onCreateView sets up the WebView
 * and a browser-confirm dialog, then execute picks the data path. A logged-in user whose
 * favourites are not synced goes through trySyncServerFavList first, which calls execute again on
 * success. After that, logged-in users fetch favourites from the server and others read them from
 * local storage; both paths end in getPage and loadURL. shouldWebViewOverrideUrlLoading handles
 * resync, reload, shop-info and shop-add links, keeps site-domain links in the WebView and sends
 * other URLs to a browser, while load errors record the failed URL for a later reload.
 */
package com.welterel.shufoo.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.welterel.shufoo.android.api.APIFavoriteShopList;
import com.welterel.shufoo.android.api.APIShop;
import com.welterel.shufoo.android.constants.Constants;
import com.welterel.shufoo.android.dao.PushDeliveryTimeDao;
import com.welterel.shufoo.android.dao.ShufooDBAccessor;
import com.welterel.shufoo.android.entities.Favorite;
import com.welterel.shufoo.android.entities.MyArea;
import com.welterel.shufoo.android.fragments.MinichiraBaseFragment;
import com.welterel.shufoo.android.helper.CookieHelper;
import com.welterel.shufoo.android.helper.TransitionHelper;
import com.welterel.shufoo.android.logic.DialogLogic;
import com.welterel.shufoo.android.logic.MyAreaLogic;
import com.welterel.shufoo.android.logic.MyPageLogic;
import com.welterel.shufoo.android.util.AnalyticsLogger;
import com.welterel.shufoo.android.util.AndroidUtil;
import com.welterel.shufoo.android.viewparts.appbar.AppBarHandler;
import com.welterel.shufoo.android.viewparts.appbar.BackCloseHeader;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.belralor.android.maps.GeoPoint;
import jp.co.belralor.android.maps.MapUtil;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Web page fragment that also serves as the click listener for the title bar back and close
 * buttons.
 */
public class KokochiraDetailWebFragment extends MinichiraBaseFragment implements View.OnClickListener {
    private static final String PATTERN_SHOP_INFO = "shufooshopinfo://([0-9]+)/?";
    private static final String PATTERN_SHOP_ADD    = "shufooshopadd://([0-9]+)/?";

    /**
     * Query appended to the base URL in loadURL; the three %s slots take latitude, longitude and
     * the underscore-joined shop IDs, and empty values give ?mylat=&mylng=&shops=.
     */
    private static final String KOKOCHIRA_URL_PARAM = "?mylat=%s&mylng=%s&shops=%s";
    private String failedUrl;

    private String mKokoChiraWebUrl;
    /**
     * Area coordinates as strings, empty when no area is stored; loadURL converts them only when
     * both are non-empty.
     */
    private String mMyLat;
    private String mMyLng;
    /**
     * Last loaded http, https or ftp URL, set in onWebViewPageFinished.
     */
    private String mWebViewLoadUrl;
    /**
     * Shop IDs sent to the page: replaced by server IDs for logged-in users and by local IDs
     * otherwise, before loadURL reads it.
     */
    private ArrayList<String> mFavShops = new ArrayList<>();
    /**
     * When true, the next page start clears the WebView history and resets the flag.
     */
    private boolean mReloading = false;

    private boolean mDispTypeFlg = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // mView must exist before createDispLayout looks up the WebView, and execute needs both
        // the WebView and the dialog to be ready.
        mView = inflater.inflate(R.layout.kokochira_detail_webview, container, false);

        // 画面表示サイズを設定
        createDispLayout();
        // アラート生成
        createAlertDialog();

        execute();

        return mView;
    }

    @Override
    public void setupAppBar(AppBarHandler baseHandler) {
        super.setupAppBar(baseHandler);

        if(baseHandler != null){
            BackCloseHeader header =
                    baseHandler.setupBackCloseAppBar(getString(R.string.kokoDetailWebViewTitleStr));
            if(header == null) return;

            if(getFragmentManager() == null) return;

            // Close with a distinct target pops with flag 0, so the target fragment stays;
            // otherwise it pops inclusively from back stack entry 0, which empties the whole stack
            // and needs at least one entry.
            header.setOnCloseButtonClicked(new Function0<Unit>() {
                @Override
                public Unit invoke() {
                    FragmentManager fm = getFragmentManager();
                    String targetName = TransitionHelper.getAddedInSecondFragmentName(fm);

                    // 表示(アタッチ)されているFragmentが取得できて、`this`のものとは異なる場合
                    if (targetName != null && !targetName.equals(getClass().getName())) {
                        // popBackStackで目的のFragmentが表示(アタッチ)されたところまで戻る (`this`はpop)
                        fm.popBackStack(targetName, 0);

                    } else {
                        // 表示(アタッチ)されているFragmentが取得できない or `this`のものである場合
                        // 最初のFragmentが表示(アタッチ)されるpopBackStackで`this`のFragmentが表示されるところまで戻る (`this`はpop)
                        int firstEntryId = fm.getBackStackEntryAt(0).getId();
                        fm.popBackStack(firstEntryId, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    }

                    return null;
                }
            });

            // Back walks the WebView history first and pops this fragment only when there is no
            // earlier page.
            header.setOnBackButtonClicked(new Function0<Unit>() {
                @Override
                public Unit invoke() {
                    if(mWebView != null && mWebView.canGoBack()){
                        mWebView.goBack();
                    }
                    else{
                        getFragmentManager().popBackStack();
                    }
                    return null;
                }
            });
        }
    }

    /**
     * 画面表示サイズを設定
     */
    private void createDispLayout() {

        mWebView                             = (WebView)mView.findViewById(R.id.kokoWebViewFrame);
        // Passing true also drops cached disk files, so each new view fetches the page again.
        mWebView.clearCache(true);
        mWebView.setWebViewClient(new CustomWebViewClient());
        mWebView.setWebChromeClient(new CustomWebChromeClient());
        mWebView.setVerticalScrollbarOverlay(true);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.getSettings().setLoadWithOverviewMode( true );
        mWebView.getSettings().setUseWideViewPort( true );
        mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
        // Exposes an analytics bridge to page JavaScript under the name from AnalyticsLogger;
        // requireNonNull throws if the fragment is not attached.
        mWebView.addJavascriptInterface(
                new AnalyticsLogger.AnalyticsWebInterface(FirebaseAnalytics.getInstance(Objects.requireNonNull(getActivity()))),
                AnalyticsLogger.AnalyticsWebInterface.JS_INTERFACE_NAME);

        CookieManager cm = CookieManager.getInstance();
        // 3rd partyのcookieを許可する
        cm.setAcceptThirdPartyCookies(mWebView, true);

        MobileAds.registerWebView(mWebView);

        // ハードウェアアクセラレーションを切り替え
        AndroidUtil.hardwareAccelerationSwitch(getActivity(), true);

    }

    /**
     * アラートダイアログを生成
     */
    private void createAlertDialog() {
        AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());

        ab.setTitle("ブラウザを起動します");
        ab.setMessage("よろしいですか？");

        // ボタンのセット
        ab.setPositiveButton("いいえ", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                mAlert.dismiss();
            }
        });
        ab.setNegativeButton("はい", new GoBrowserDialogListener());

        // アラートダイアログを生成
        mAlert = ab.create();

    }

    public void execute() {

        FragmentActivity activity = getActivity();
        if (activity == null) { return; }

        CookieHelper.set___Suid(activity);
        if (Constants.isDebug) {
            CookieHelper.getCookies();
        }

        MyPageLogic logic = new MyPageLogic(activity);

        boolean isLogin = logic.isLogin();
        if (isLogin && !logic.getFavSyncStatus()) {
            // サーバー側のお気に入りリストとローカルのお気に入りリストを同期する
            trySyncServerFavList();
            return;
        }

        MyAreaLogic myAreaLogic = new MyAreaLogic();
        MyArea myArea = myAreaLogic.getMyArea(activity);
        // Base URL and coordinates are reset on every run, so values from an earlier run are not
        // reused; latitude and longitude stay empty when no area is stored.
        mKokoChiraWebUrl = Constants.SERVER_KOKOCHIRA;
        mMyLat = "";
        mMyLng = "";
        if (myArea != null) {
            mMyLat = Double.toString(myArea.getLat());
            mMyLng = Double.toString(myArea.getLng());
        }

        // The flag passed on is the login state, which getPage uses to decide whether to read
        // local favourites.
        if (isLogin) {
            getPageWithServerFavorite(true);
        } else {
            getPage(false);
        }

    }

    @Override
    protected void webChromeOnReceivedTitle(WebView view, String title) {

        // タイトルは、サーバから取得したものを使用するため、ここで設定する必要なし
        super.webChromeOnReceivedTitle(view, title);
    }

    /**
     * Fetches the server favourite list asynchronously. On failure a retry dialog calls this
     * method again with the same flag; on success the returned shop IDs replace mFavShops before
     * getPage. Callbacks that arrive after the fragment is detached are ignored.
     */
    private void getPageWithServerFavorite(boolean isLogin) {
        new APIFavoriteShopList(getActivity(), new APIFavoriteShopList.APIFavoriteShopListListener() {
            @Override
            public void endAPIFavoriteShopListListener(APIFavoriteShopList api, Exception e) {

                FragmentActivity owner = getActivity();
                if (owner == null) { return; }

                if (e != null) {
                    // お気に入りリストを取得できなかった場合
                    Common.showRetry(getActivity(), false, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            getPageWithServerFavorite(isLogin);
                        }
                    });

                } else {

                    // A fresh list is built so IDs from an earlier run are not kept; an empty
                    // server list leaves it empty, and loadURL then sends no shop IDs.
                    mFavShops = new ArrayList<>();
                    for(APIFavoriteShopList.ShopListBean item : api.shopList) {
                        mFavShops.add(item.shopId);
                    }

                    getPage(isLogin);
                }
            }
        }).start();
    }

    private void getPage(boolean isLogin) {

        // The database accessor is initialised before Favorite is queried below.
        ShufooDBAccessor.init(getActivity());  // データベースを生成

        // With isLogin true, mFavShops keeps the server IDs set by getPageWithServerFavorite;
        // otherwise local IDs are read, and a null result becomes an empty list so loadURL can
        // call size().
        if (isLogin == false) {
            // ローカルのお気に入りからショップIDのリストを取り出す
            mFavShops = Favorite.getFavoriteShopIDs();
            if (mFavShops==null) {
                mFavShops = new ArrayList<String>(0);
            }
        }

        // URL読み込み
        loadURL();
    }

    /**
     * サーバ側にお気に入り情報が残っているのでリトライ
     */
    private void trySyncServerFavList() {
        new PushDeliveryTimeDao() {
            @Override
            protected void endRead(Exception error) {
                if (error == null) {
                    KokochiraDetailWebFragment.this.execute();
                } else {
                    // エラーが発生したらエラー画面を表示する
                    mWebView.loadUrl("file:///android_asset/resync.html");
                }
            }
        }.updateServerDeliveryTime(getActivity());
    }

    /**
     * アクティビティーが再開された場合
     */
    @Override
    public void onResume() {

        super.onResume();

        // 既存の通知をクリア(既に通知が来ている場合は、通知が流れるがクリアされる)
        // タスクの中にあった通知を表示を選択すると、Activityにfinishをかけ、そのActivityに遷移する。一度アクティビティーが開かれているため、残っている通知を消す必要があり。
        Activity activity = getActivity();
        if (activity != null) {
            NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(100005);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {

        // Title bar buttons use the same back and close logic as setupAppBar, except that close
        // without a distinct target also sets finishFlag on the activity's intent before clearing
        // the back stack.
        int id = v.getId();
        if (id == R.id.titleBarBack) {

            if(mWebView.canGoBack()) {
                mWebView.goBack();
            } else {
                getFragmentManager().popBackStack();
            }

        } else if (id == R.id.titleBarClose) {

            FragmentManager fm = getFragmentManager();
            String targetName = TransitionHelper.getAddedInSecondFragmentName(fm);

            // 表示(アタッチ)されているFragmentが取得できて、`this`のものとは異なる場合
            if (targetName != null && !targetName.equals(this.getClass().getName())) {
                // popBackStackで目的のFragmentが表示(アタッチ)されたところまで戻る (`this`はpop)
                fm.popBackStack(targetName, 0);

            } else {
                // 表示(アタッチ)されているFragmentが取得できない or `this`のものである場合
                // 終了する
                this.getActivity().getIntent().putExtra("finishFlag", true);
                // 最初のFragmentが表示(アタッチ)されるpopBackStackで`this`のFragmentが表示されるところまで戻る (`this`はpop)
                int firstEntryId = fm.getBackStackEntryAt(0).getId();
                fm.popBackStack(firstEntryId, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }

        }

    }

    @Override
    protected boolean onWebBackButtonClick(View v) {
        return false;
    }

    @Override
    protected boolean shouldWebViewOverrideUrlLoading(WebView view, String url) {
        if (url.equals("resync://")) {
            trySyncServerFavList();
            return true;
        }

        if (url.equals("reload://")) {
            // With no recorded failure the whole flow restarts; otherwise only the failed URL is
            // loaded again.
            if (failedUrl == null) {
                execute(); // retry
            } else {
                mWebView.loadUrl(failedUrl);
            }
            return true;
        }

        Pattern shopInfoPattern = Pattern.compile(PATTERN_SHOP_INFO);
        Matcher shopInfoMatcher = shopInfoPattern.matcher(url);
        if (shopInfoMatcher.find()) {
            //ショップ情報連携
            String shopId = shopInfoMatcher.group(1);
            TransitionHelper.forceCallShopInfoFragment(getActivity(), shopId);
            return true;
        }

        Pattern shopAddPattern = Pattern.compile(PATTERN_SHOP_ADD);
        Matcher shopAddPatternMatcher = shopAddPattern.matcher(url);
        // Checks run in order: already stored, then the limit, then the no-service flag. The add
        // is refused once 100 favourites are stored; with 99 stored, 99 < 99 is false and the add
        // goes on. Only when all checks pass does SaveFavoriteTask fetch the shop details and
        // save.
        if(shopAddPatternMatcher.find()) {
            String shopId = shopAddPatternMatcher.group(1);

            if (Favorite.canInsert(shopId) == false) {
                // すでに登録済み
                AlertDialog dialog = new AlertDialog.Builder(getActivity())
                        .setTitle("すでに追加されています。")
                        .setPositiveButton("はい", null)
                        .create();
                dialog.show();
                DialogLogic.addReference(dialog);
            } else if (99 < Favorite.count()) {
                // 上限チェック
                AlertDialog dialog = new AlertDialog.Builder(getActivity())
                        .setMessage("お気に入り登録上限の100件に達しました。\nこの店舗を登録するには、[お気に入り店舗の管理]で他の店舗を解除してください。")
                        .setPositiveButton("はい", null).create();
                dialog.show();
                DialogLogic.addReference(dialog);
            } else if (AndroidUtil.getNoServiceFlag(getActivity())) {
                //設定不可のフラグが立っていたらリトライダイアログを表示
                Common.showRetry(getActivity(), "設定できませんでした", false, new DialogInterface.OnClickListener() {
                    // The retry reruns this whole shop-add check with a null view, which the
                    // method never reads.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //retry
                        shouldWebViewOverrideUrlLoading(null, url);
                    }
                });
            } else {
                //ショップ情報取得後にお気に入り登録
                new SaveFavoriteTask(shopId);
            }

            return true;
        }

        // The host is compared rather than the full URL; a string that cannot be parsed as a URL
        // is compared whole.
        String openUrl = url;
        try {
            URL urlObj = new URL(url);

            openUrl = urlObj.getHost();
        } catch (MalformedURLException e) {
            openUrl = url;
        }

        // Hosts ending in this suffix return false, so the WebView loads them; every other URL
        // goes to an external browser through TransitionHelper.
        if (openUrl.endsWith(".shufoo.net")) {
            // shufoo.net
            return false;
        }

        // shufoo.net以外はブラウザで開く
        TransitionHelper.openBrowser(getActivity(), url);

        return true;

    }

    /**
     * Shop lookup that starts itself in its constructor, so creating it is enough. After the
     * response it stores the favourite locally and tells the page through a JavaScript call.
     */
    private class SaveFavoriteTask extends APIShop {
        private String shopId_;
        private Exception e_;

        private SaveFavoriteTask(String shopId) {
            super(null, shopId, 36);
            shopId_ = shopId;
            // A malformed request URL is kept in e_ so that any later onResponse also returns
            // early, and the progress layout is closed because no request runs.
            try {
                start();
            }
            catch (MalformedURLException e) {
                e_ = e;
                KokochiraDetailWebFragment.this.closeProgressLayout();
            }
        }

        @Override
        public void onResponse(String response, Exception e) {
            // super.onResponse runs before the inherited shop fields read below are used.
            super.onResponse(response, e);
            if(e != null || e_ != null) {
                return;
            }
            // A null shop name counts as a failed lookup, and nothing is saved.
            if(shopName_ == null) {
                // 取得できない
                Common.showError(KokochiraDetailWebFragment.this.getActivity(), "情報の取得ができませんでした", false);
            }
            else {
                // コール
                saveFavorite();
                // After the local insert, calls the page's shufooshopadd function with the numeric
                // ID, e.g. javascript:shufooshopadd(77).
                mWebView.loadUrl("javascript:shufooshopadd(" + shopId_ + ")");
            }
        }

        private void saveFavorite() {
            Favorite favorite = new Favorite("タイムライン");
            favorite.shopId_ = shopId_;
            favorite.shopName_ = shopName_;
            favorite.categoryId_ = categoryId_;
            // Stored as the postal mark, zip code, a space and the address, e.g. zip 1000001 and
            // address X give 〒1000001 X.
            favorite.address_ = "〒" + zipCode_ + " " + address_;
            favorite.insert(KokochiraDetailWebFragment.this.getActivity());
        }
    }

    @Override
    protected void onWebViewPageStarted(WebView view, String url, Bitmap favicon) {
        // Clearing at page start drops the entries behind the new page, so Back cannot return to
        // them.
        if(mReloading){
            mWebView.clearHistory();
            mReloading = false;
        }

    }


    @Override
    protected boolean onWebViewPageFinished(WebView view, String url) {
        // 読み込みが完了したURLを保持する
        Pattern oPattern = Pattern.compile("^(https?|ftp)(:\\/\\/[-_.!~*\\'()a-zA-Z0-9;\\/?:\\@&=+\\$,%#]+)$");
        Activity activity = getActivity();
        if(activity!=null && oPattern.matcher(url).find()) {
            mWebViewLoadUrl = url;
        }

        return true;
    }



    @Override
    protected void onWebViewReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        failedUrl = failingUrl;
        showErrorMessage();
    }

    @Override
    protected void setHierarchy() {
        hierarchy = "third_";
    }

    /**
     * 各URLを読み込み
     */
    private void loadURL() {

        String kokochiraParameter = "";
        String kokochiraLatitude = "";
        String kokochiraLongitude = "";
        StringBuilder kokochiraShopid = new StringBuilder();
        int kokochiraShopidCount = 0;

        // お気に入り取得
        kokochiraShopidCount = mFavShops.size();
        // Joins IDs with underscores: [12, 34] builds 12_34_ and the trailing underscore is
        // removed, giving 12_34. An empty list skips this block, so deleteCharAt never runs on an
        // empty builder.
        if(kokochiraShopidCount>0){
            for(int i = 0; i < kokochiraShopidCount; i++) {
                kokochiraShopid.append(mFavShops.get(i));
                kokochiraShopid.append("_");
            }
            kokochiraShopid.deleteCharAt(kokochiraShopid.length()-1);
        }

        // 緯度、経度取得
        if(TextUtils.isEmpty(mMyLat) == false && TextUtils.isEmpty(mMyLng) == false) {
            // 端末から取得した座標をTKY値に変換する
            GeoPoint wgs = new GeoPoint(Double.valueOf(mMyLat), Double.valueOf(mMyLng));
            GeoPoint tky = MapUtil.wgsToTky(wgs);
            kokochiraLatitude = Double.toString(tky.lat);
            kokochiraLongitude = Double.toString(tky.lng);
        }

        // URL編集
        kokochiraParameter = String.format(
                KOKOCHIRA_URL_PARAM,
                kokochiraLatitude,
                kokochiraLongitude,
                kokochiraShopid.toString());
        // The result is the base server URL plus the query, e.g.
        // base?mylat=<lat>&mylng=<lng>&shops=12_34.
        String url = mKokoChiraWebUrl + kokochiraParameter;

        if (Constants.isDebug) {
            Log.d("loadUrl", url);
        }

        mWebView.loadUrl(url);

    }

    /**
     * エラーメッセージを表示
     */
    private void showErrorMessage() {
        mWebView.loadUrl("file:///android_asset/default.html");
        //スタックにうまく読み込めなかったページが残ってしまうためクリア
        mWebView.clearHistory();
    }

}
