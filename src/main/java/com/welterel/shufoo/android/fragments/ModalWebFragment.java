/*
 * Shows a web page in a modal screen, loading the URL from the fragment arguments under an app bar
 * with Back and Close buttons. onCreate copies the arguments into fields: hierarchy level, title
 * handling, forced Back button, keep-screen-on flag, and whether a fragment with the
 * POP_BACK_STACK_VALIDITY tag exists. setupAppBar connects the header to the mOnBack and mOnClose
 * lambdas. onCreateView inflates the layout and starts the first load. onStart installs a
 * WebChromeClient that handles fullscreen custom views, JavaScript alert and confirm dialogs, and
 * popup windows. The page-finished and title callbacks keep the Back button and the header title
 * in step with the page history.
 */
package com.welterel.shufoo.android.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebHistoryItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.welterel.shufoo.android.CallingModalActivity;
import com.welterel.shufoo.android.Common;
import com.welterel.shufoo.android.R;
import com.welterel.shufoo.android.api.APIShop;
import com.welterel.shufoo.android.entities.Favorite;
import com.welterel.shufoo.android.helper.CookieHelper;
import com.welterel.shufoo.android.helper.TransitionHelper;
import com.welterel.shufoo.android.util.Logger;
import com.welterel.shufoo.android.util.StringUtils;
import com.welterel.shufoo.android.util.WebTransitionUtil;
import com.welterel.shufoo.android.viewparts.appbar.AppBarHandler;
import com.welterel.shufoo.android.viewparts.appbar.BackCloseHeader;

import java.net.MalformedURLException;
import java.util.ArrayList;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * モーダルでWebページを表示する Fragment です.
 * 画面上部に Back / Close ボタン付きのアプリバーを表示します.
 */

public class ModalWebFragment extends ShufooBaseWebFragment {

    private static final String TAG = ModalWebFragment.class.getSimpleName();

    /**
     * Keys of the arguments Bundle. onCreate reads SHOW_HIERARCHY, SET_WEB_TITLE and
     * FORCE_BACK_BUTTON_VISIBLE, with defaults "third_", true and false.
     */
    public interface ARG {
       /**
     * Fragment 作成時に渡すArgumentに設定する保存キーです.
     */
        String SHOW_HIERARCHY = "hierarchy_";
        /** Fragment 作成時に渡すArgumentに設定する保存キーです.
        * 受信したWebページのタイトルをヘッダに表示する => true , それ以外 => false
     */
        String SET_WEB_TITLE = "set_web_title_";

        /** Fragment が Backボタンを常に表示するかの Argument 保存キーです.
         *  true の場合, Backボタンを常に表示します.
         *
         */
        String FORCE_BACK_BUTTON_VISIBLE = "force_back_button_visible";
        /** Fragment の Backボタンの表示状態の Argument 保存キーです.
         *
         */
        String BACK_BUTTON_VISIBLE = "back_button_visible_";

    }
    /**
     * Tag looked up in the activity's support FragmentManager in onCreate. Only whether a fragment
     * carries this tag matters; the result is stored in mPopBackStackValidity.
     */
    public static final String POP_BACK_STACK_VALIDITY = "popBackStackValidity";
    @SuppressWarnings("FieldCanBeLocal")
    private APIShop mApiShop;
    /** ActionBar の Header です. 自前. */
    private BackCloseHeader mBackCloseHeader;
    /** タイトル文字列 */
    private String mTitle = "";
    /** Web ページのタイトル受信時にタイトルを変えるかどうか */
    private boolean mSetWebTitle = true;

    /**
     * True while the WebChromeClient shows a custom view; setupAppBar then hides both header
     * buttons.
     */
    private boolean isFullScreen = false;
    /**
     * Set in onCreate from the URL; onResume turns the host activity's keep-screen-on on and
     * onPause turns it off.
     */
    private boolean isScreenKeepOn = false;
    private View mView;
    /**
     * Backボタンの表示を強制するかどうか
     * true の場合 履歴の有無によらずBackボタンを表示します
     */
    private boolean mForceBackButtonVisible = false;

    /**
     * popBackStackValidity タグの Fragment が存在する場合 true.
     * true なら Close ボタンで1つだけ戻り, それ以外は階層に応じてまとめて戻る
     */
    private boolean mPopBackStackValidity;

    /**
     * Called back when Back button is pressed.
     */
    private Function0<Unit> mOnBack = () -> {
        // Back first steps back through the WebView's own history. Only when no earlier page
        // remains does it pop the fragment back stack and leave this screen.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            getFragmentManager().popBackStack();
        }
        return null;
    };

    /**
     * Called back when Close button is pressed.
     */
    private Function0<Unit> mOnClose = () -> {
        // The manager is null when the fragment is not attached, and Close then does nothing.
        final FragmentManager manager = getFragmentManager();
        if (manager == null) {
            return null;
        }
        // With the tagged fragment present, Close undoes only the newest back stack entry.
        if (mPopBackStackValidity) {
            manager.popBackStack();
        } else {
            // At the third level Close returns to the fragment added at the second level and keeps
            // it on screen, because flag 0 is not inclusive. If that fragment is this class or the
            // settings root, it falls through to the full pop.
            if ("third_".equals(hierarchy)) {
                String standard
                        = TransitionHelper.getAddedInSecondFragmentName(manager);
                if (standard != null
                        && !standard.equals(getClass().getName())
                        && !standard.equals(SettingRootFragment.class.getName())
                        ) {
                    manager.popBackStack(standard, 0);
                    return null;
                }
            }
            // Pops every entry down to and including the first one, which returns to the state
            // before anything was added to the back stack.
            manager.popBackStack(manager.getBackStackEntryAt(0).getId(),
                    FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        return null;
    };

    @Override
    public void setupAppBar(final AppBarHandler handler) {
        // The base setup runs first; a null handler leaves mBackCloseHeader unset, so the show and
        // hide helpers only log.
        super.setupAppBar(handler);
        if (handler == null) {
            Logger.debug("setupAppBar handler == null");
            return;
        }

        // Re-run on entering and leaving fullscreen, so the header is rebuilt with the current
        // mTitle and isFullScreen each time.
        mBackCloseHeader = handler.setupBackCloseAppBar(mTitle);
        if (mBackCloseHeader == null) {
            Logger.debug("setupAppBar mBackCloseHeader == null");
            return;
        }


        mBackCloseHeader.setOnCloseButtonClicked(mOnClose);
        mBackCloseHeader.setOnBackButtonClicked(mOnBack);
        // Starts visible only when forced. willPageFinished adjusts it after each load. INVISIBLE
        // keeps the button's space in the layout.
        mBackCloseHeader.setBackButtonVisibility(mForceBackButtonVisible ? View.VISIBLE : View.INVISIBLE);

        if (isFullScreen) {
            mBackCloseHeader.setBackCloseButtonInvisible();
        }
    }

    @Override
    protected void setHierarchy() {
        // Default level; onCreate overwrites it when arguments exist.
        hierarchy = "third_";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle arg = getArguments();
        if (arg == null) {
            return;
        }
        hierarchy = arg.getString(ARG.SHOW_HIERARCHY, "third_");
        mSetWebTitle = arg.getBoolean(ARG.SET_WEB_TITLE, true);
        FragmentActivity act = getActivity();
        // Only the presence of the tagged fragment is used, not the fragment itself.
        Fragment popBackStackValidityFragment = act.getSupportFragmentManager().findFragmentByTag(POP_BACK_STACK_VALIDITY);
        mPopBackStackValidity = (popBackStackValidityFragment != null);
        mTitle = arg.getString("key_title_", "");

        // URLに"keepScreenOn"を含む場合は画面を点灯したままにする
        isScreenKeepOn = arg.getString("key_url_").indexOf("keepScreenOn") > 0;
        mForceBackButtonVisible = arg.getBoolean(ARG.FORCE_BACK_BUTTON_VISIBLE, false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // 配置した webView を操作する
        mView = inflater.inflate(R.layout.webview_type_d, container, false);
        // The web view must be set up before loadDefaultURL, because the load goes into the
        // webView field.
        setupWebView(mView, R.id.typeDWebViewFrame);
        loadDefaultURL();
        return mView;
    }

    @Override
    public void loadDefaultURL() {
        doLoadDefaultURL();
    }

    private void doLoadDefaultURL() {
        final FragmentActivity activity = getActivity();
        final Bundle bundle = getArguments();
        final String url = bundle.getString("key_url_");
        // For URLs with the timeline prefix, the cookie is stored before loading so the first
        // request already carries it.
        if (isTimeLineUrl(url)) {
            CookieHelper.set__SuidToShufooServer(activity);
        }
        // アンカーが送られてきたらここで処理
        final String anchor = bundle.getString("key_timeline_anchor", null);
        // The anchor is null when the arguments have none.
        loadWebView(webView, url, anchor);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The host activity must be a CallingModalActivity here; any other activity makes the cast
        // throw.
        if (isScreenKeepOn && getActivity() != null) {
            ((CallingModalActivity) getActivity()).setKeepScreenOn();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Set in onStart, so every start replaces the client with a fresh instance.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                super.onShowCustomView(view, callback);
                // The fullscreen view becomes a child of the web view itself; onHideCustomView
                // later removes all of its children.
                webView.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                isFullScreen = true;
                // Rebuilding the app bar after isFullScreen changes is what hides or restores the
                // Back and Close buttons.
                setupAppBar(getAppBarHandler());
                hideSystemUI();
            }

            @Override
            public void onHideCustomView() {
                super.onHideCustomView();
                isFullScreen = false;
                setupAppBar(getAppBarHandler());
                showSystemUI();
                // Removes the custom view that onShowCustomView added.
                webView.removeAllViews();
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                Logger.debug("onReceivedTitle :" + title);
                // The fragment's own title handling runs before the superclass callback.
                willReceivedTitle(view, title);
                super.onReceivedTitle(view, title);
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                Logger.debug("onJsAlert :" + message + url);

                // Returning true tells WebView the app handles the alert; the page's script waits
                // until the dialog's callbacks call confirm or cancel on the result.
                Common.showUnCancelableMessageDialog(requireActivity(), null, message,
                        getResources().getString(R.string.msg_agree),
                        (dialog, which) -> result.confirm(),
                        dialog -> result.cancel());
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
                if (getActivity() == null) {
                    return true;
                }
                //確認ダイアログを表示
                Common.showUnCancelableConfirmDialog(getActivity(), null, message,
                        getResources().getString(R.string.msg_agree),
                        getResources().getString(R.string.dialog_label_cancel),
                        (dialog, which) -> result.confirm(),
                        (dialog, which) -> result.cancel());
                // The confirm button confirms and the cancel button cancels, which gives the
                // page's confirm() its true or false answer.
                return true;
            }


            @Override
            public boolean onCreateWindow(
                    final WebView view,
                    final boolean isDialog,
                    final boolean hasUserGesture,
                    final Message message) {
                // A separate WebView serves the popup; its client only routes URLs and never
                // displays them itself.
                final WebView newWebView = new WebView(getActivity());

                // WebViewのクライアント設定：URLを読み込みの都度処理へ渡す
                newWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                        final String replacedUrl = url.replace("https//", "https://");
                        final ArrayList<String> schemeList = WebTransitionUtil.parseScheme(replacedUrl);
                        // If hookScheme consumes the URL, loading stops; otherwise openURL decides
                        // whether to override.
                        if (hookScheme(schemeList)) {
                            return true;
                        }
                        return openURL(replacedUrl);
                    }
                });
                // JavaScriptからのウィンドウ生成を許可
                newWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
                // Lets the popup itself open further windows.
                newWebView.getSettings().setSupportMultipleWindows(true);
                // 新しいWebViewを呼び出し元へ渡す
                final WebView.WebViewTransport webViewTransport = (WebView.WebViewTransport) message.obj;
                // sendToTarget hands the new WebView to the opener, and returning true reports
                // that a window was created.
                webViewTransport.setWebView(newWebView);
                message.sendToTarget();
                return true;
            }
        });
    }

    private void hideSystemUI() {
        if (getActivity() == null) {
            return;
        }
        // Sticky immersive mode hides both bars; a swipe shows them only briefly.
        getActivity().getWindow().getDecorView().setSystemUiVisibility(
                // Do not let system steal focus from immersive mode.
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        // Hide the nav bar and status bar
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    private void showSystemUI() {
        if (getActivity() == null) {
            return;
        }
        // Passing only LAYOUT_STABLE clears the hide flags, so the status and navigation bars come
        // back.
        getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Undoes onResume. showSystemUI also runs so that leaving during fullscreen video does not
        // keep the bars hidden.
        if (isScreenKeepOn && getActivity() != null) {
            ((CallingModalActivity) getActivity()).unsetKeepScreenOn();
        }
        showSystemUI();
    }

    /**
     * Intent に店舗IDが渡されていれば, 店舗情報を取得してお気に入りに登録した後に既定のURLを読み込む.
     * それ以外は既定のURLをそのまま読み込む.
     */
    private void checkScheme() {
        Intent intent = getActivity().getIntent();
        int flag = intent.getIntExtra("Activity", 0);
        String shopid = intent.getStringExtra("shopid");
        if (flag == 2 && !TextUtils.isEmpty(shopid)) {
            // すでに取得処理を行ったのに、2回はさせない
            intent.removeExtra("Activity");
            intent.removeExtra("shopid");
            mApiShop = new APIShop(getActivity(), new APIShop.APIShopHolder() {

                @Override
                public void endAPIShop(APIShop api, final Exception e) {
                    if (e != null) {
                        Common.showRetry(getActivity(), false, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    mApiShop.start();
                                } catch (MalformedURLException ignore) {
                                }
                            }
                        });
                        return;
                    }
                    if (TextUtils.isEmpty(api.shopName_)) {
                        Common.showErrorNoTitle(getActivity(), getActivity().getString(R.string.error_data_not_found), false);
                        doLoadDefaultURL();
                        return;
                    }
                    Favorite favorite = new Favorite(new Favorite.FavoriteListener() {


                        @Override
                        public void endFavorite(Exception e, boolean isInsert, String recipeid, String shopid) {
                            doLoadDefaultURL();
                        }
                    }, "\u304a\u6c17\u306b\u5165\u308a\u5e97\u8217\u306e\u7ba1\u7406", true, shopid);
                    favorite.insert(getActivity());
                }
            }, shopid, 6);

            try {
                mApiShop.start();
            } catch (MalformedURLException ignore) {
            }
        } else {
            doLoadDefaultURL();
        }
    }

    @Override
    protected void trySyncServerFavListEnded() {
        // After the base class finishes syncing the favorites list, the page is loaded again from
        // the argument URL.
        loadDefaultURL();
    }

    @Override
    protected void showBackButton() {
        // The header is null before setupAppBar has run, or when it could not be created.
        if (mBackCloseHeader == null) {
            Logger.debug("showBackButton mBackCloseHeader == null");
            return;
        }
        mBackCloseHeader.setBackButtonVisibility(View.VISIBLE);
    }

    private void hideBackButton() {
        if (mBackCloseHeader == null) {
            Logger.debug("hideBackButton mBackCloseHeader == null");
            return;
        }
        mBackCloseHeader.setBackButtonVisibility(View.INVISIBLE);
    }

    @Override
    void willPageStarted(final WebView webView, final String url, final Bitmap favicon) {
    }

    @Override
    void willPageFinished(final WebView view, final String url) {
        // copyBackForwardList returns a snapshot of the current history.
        final WebBackForwardList historyList = view.copyBackForwardList();
        // 履歴が存在している
        if (historyList != null && historyList.getSize() > 0) {
            // 先頭の履歴
            final WebHistoryItem item0 = historyList.getItemAtIndex(0);
            final String url0 = item0.getUrl();
            // A default.html entry at the start of the history is removed so Back cannot return to
            // that placeholder. clearHistory drops every earlier entry, not only that one.
            if ("file:///android_asset/default.html".equals(url0)) {
                // 先頭に存在する default.html 読み込みの履歴を消す
                webView.clearHistory();
            }
        }
        // Order matters: the URL flag hides Back even when it is forced. Otherwise Back is hidden
        // only when it is not forced and there is no history. For example, forced with no history
        // and no flag shows it.
        if (url.contains("hideBackButton=1")) {
            hideBackButton();
        } else if (!mForceBackButtonVisible && !webView.canGoBack()) {
            hideBackButton();
        } else {
            showBackButton();
        }
    }

    @Override
    boolean willJsAlert(final WebView webView, final String url, final String message, final JsResult jsResult) {
        // Returns false for every alert; this fragment shows its alert dialogs in the
        // WebChromeClient's onJsAlert.
        return false;
    }
    @Override
    boolean shouldOverrideUrl(final WebView view, final String url, final ArrayList<String> schemeList) {
        if (url.equals("resync://")) {
            loadDefaultURL();
            return true;
        }
        return false;
    }

    @Override
    public void loadJSTrack() {
    }

    @Override
    void willReceivedTitle(final WebView view, final String title) {
        // With web titles turned off, the header keeps the title from the arguments.
        if (!mSetWebTitle) {
            return;
        }
        mTitle = StringUtils.getShortTitle(title);
        // On the error page the history is cleared, the title blanked and Back hidden, so the user
        // cannot step back from the error page.
        if (isErrorHtmlShowing()) {
            webView.clearHistory();
            mTitle = "";
            hideBackButton();
        }
        // The title is still stored when the header is missing, so a later setupAppBar shows it.
        if (mBackCloseHeader != null) {
            mBackCloseHeader.setTitle(mTitle);
        }
    }

    private boolean isTimeLineUrl(String url) {
        // A prefix match only; any URL that starts with this string counts as a timeline URL.
        if (url.startsWith("https://www.flyer-portal.example/t/miniwv/posts/shop/")) {
            return true;
        }

        return false;
    }

}
