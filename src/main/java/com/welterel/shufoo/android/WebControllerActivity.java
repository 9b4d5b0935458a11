/*
 * Shows a web page in a WebView whose header, cookies and popup handling depend on the display
 * code and access key passed in the launching Intent. onCreate reads the extras, builds the header
 * through createHeaderLayout, configures the WebView and loads the URL. ChirashiSearchWebClient
 * then shows a progress dialog per page, intercepts the custom search schemes and Google Play
 * links, and updates the header back button and title when a page finishes. Back presses from the
 * header, the footer button or the hardware key walk the WebView history before finishing, and the
 * close button adds poptoroot to the result so callers can also finish.
 */
package com.welterel.shufoo.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.MobileAds;
import com.welterel.shufoo.android.helper.ShopInfoOrViewer;
import com.welterel.shufoo.android.logic.MyPageLogic;
import com.welterel.shufoo.android.util.AndroidUtil;

import java.lang.reflect.Method;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 *  Web制御用画面要素管理Activity
 */
public class WebControllerActivity extends ShufooBaseActivity implements View.OnClickListener {

    /** 画面遷移の引数キー。アクセスURLを示す */
    public static final String INTENT_URL = "WEB_ACCESS_URL";

    /** 画面遷移の引数キー。区分を示す */
    public static final String INTENT_DISP_CODE = "WEB_ACCESS_DISP_CODE";

    /** 画面遷移の引数キー。WebViewのキーを示す */
    public static final String INTENT_ACCESS_KEY = "WEB_ACCESS_KEY";

    /** 画面遷移の引数キー。検索条件を示す */
    public static final String INTENT_SEARCH_CONDITION = "SEARCH_CONDITION";

    /** 画面遷移の引数キー値。このアプリについて */
    public static final int ACCESS_KEY_ABOUT = 1;

    /** 画面遷移の引数キー値。利用規約 */
    public static final int ACCESS_KEY_AGREE = 2;

    /** 画面遷移の引数キー値。使い方 */
    public static final int ACCESS_KEY_HOWTO = 3;

    /** 画面遷移の引数キー値。お問い合わせ */
    public static final int ACCESS_KEY_CONTACT = 4;

    /** ロード中ダイアログ */
    private ProgressDialog mProgressDialog;

    /** 表示用WebView */
    private WebView mWebView;

    /** 戻りボタン（Footerボタン） */
    private ImageView mFBackButton;

    /** 戻りボタン（Headerボタン） */
    private ImageView mHBackButton;

    /** ヘッダ */
    private LinearLayout mHeaderLayout;

    /** ヘッダ文字列 */
    private String mHeaderTitle;

    /** WebViewのキー */
    private int mKey;

    /** DISPコード */
    private String mDispCode;

    /** 検索条件 */
    private String mSearchCondition;

    /** SQLiteDatabaseのメンバ変数 */
    private SQLiteDatabase mSqliteDatabase;

    /** WebViewのエラーコードを保持 */
    private int mErrorCode = -1;

    /**
     * Holds the activity itself so the anonymous WebChromeClient below can build popup WebViews
     * with it.
     */
    Context mContext = this;

	/* (非 Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.tab_web_view);

        // The URL may be absent; for display code 100 with the agreement key it is replaced below.
        String url = getIntent().getStringExtra(INTENT_URL);
        mDispCode = getIntent().getStringExtra(INTENT_DISP_CODE);
        // Defaults to 0 when the extra is missing, which matches none of the ACCESS_KEY constants.
        mKey = getIntent().getIntExtra(INTENT_ACCESS_KEY, 0);
        mSearchCondition = getIntent().getStringExtra(INTENT_SEARCH_CONDITION);

        mWebView = findViewById(R.id.tabWebView);

        // Comparing with the constant first keeps this null-safe; a missing display code takes
        // neither branch.
        if("100".equals(mDispCode)) {
            // 画面要素作成(認証用Cookieを設定)
            CookieManager cookieManager = CookieManager.getInstance();
            MyPageLogic myPageLogic = new MyPageLogic(this);
            // Both cookies are set before loadUrl at the end of onCreate, so the first request
            // already carries them; sync runs after each one.
            cookieManager.setCookie("www.flyer-app.example",myPageLogic.makePntAuth() );
            CookieSyncManager.getInstance().sync();
            cookieManager.setCookie("www.flyer-app.example", myPageLogic.makePntVersion() );
            CookieSyncManager.getInstance().sync();

            // Must run before the title lookup, because createHeaderLayout is what assigns
            // mHeaderLayout.
            createHeaderLayout(mDispCode);
            if(mKey == ACCESS_KEY_AGREE){
                mHeaderTitle = "利用規約など";
                url = "https://www.flyer-app.example/pnt/aboutAgreement.php";
            }
            // For code 100, mHeaderTitle is only assigned when the key is ACCESS_KEY_AGREE.
            TextView tv = mHeaderLayout.findViewById(R.id.titleBarSettings);
            tv.setText( mHeaderTitle );


        } else if( "102".equals(mDispCode) ||
                "104".equals(mDispCode) ||
                "106".equals(mDispCode)){
            // 画面要素作成
            createHeaderLayout(mDispCode);

            // The contact page gets a fixed title here; onPageFinished skips the contact key, so
            // this text is not overwritten by the page title.
            if(mKey == ACCESS_KEY_CONTACT){
                mHeaderTitle = "お問い合わせ";

                TextView tv = mHeaderLayout.findViewById(R.id.titleBarWeb);
                tv.setText( mHeaderTitle );
                tv.setVisibility(View.VISIBLE);
                // The dummy view is set to GONE while the title TextView is made visible.
                View dummy = mHeaderLayout.findViewById(R.id.dummyView);
                dummy.setVisibility(View.GONE);
            }
        }

        mWebView.setWebViewClient(new ChirashiSearchWebClient());
        // Passing true also clears disk files, so every opening fetches the page again.
        mWebView.clearCache(true);
        mWebView.setVerticalScrollbarOverlay(true);
        mWebView.getSettings().setJavaScriptEnabled(true);

        CookieManager.getInstance().setAcceptThirdPartyCookies(mWebView, true);

        MobileAds.registerWebView(mWebView);

        final WebSettings settings = mWebView.getSettings();
        // Code 100 turns off script-opened windows and multiple-window support; the other codes
        // allow them, which lets onCreateWindow below handle popups.
        if("100".equals(mDispCode)) {
            settings.setJavaScriptCanOpenWindowsAutomatically(false);
            settings.setSupportMultipleWindows(false);
        } else {
            settings.setJavaScriptCanOpenWindowsAutomatically(true);
            settings.setSupportMultipleWindows(true);
            // ユーザーがAndroid標準のズーム機能使用可能
            settings.setBuiltInZoomControls(true);
        }

        mWebView.setWebChromeClient(new WebChromeClient(){
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog,
                    boolean isUserGesture, Message resultMsg) {

                // The popup gets its own WebView with the same popup settings, handed back through
                // the WebViewTransport in resultMsg; sending the message lets WebView load the new
                // window into it, and returning true reports that a window was created.
                WebView newWebView = new WebView(mContext);

                newWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
                newWebView.getSettings().setSupportMultipleWindows(true);

                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(newWebView);
                resultMsg.sendToTarget();

                return true;
            }
        });

        // パソコン用Webページを表示する場合は、以下の設定が必要
        // ページの内容を画面の幅に合わせる
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);

        settings.setPluginState(WebSettings.PluginState.ON);

        // Android3.0以降はハードウェアアクセラレーションを有効にする
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
            // The hardware acceleration flag is only set on API levels from Honeycomb up.
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }
        // Loading comes last so the client, cookies and settings above are already in place for
        // the first request.
        mWebView.loadUrl(url);

    }

    /**
     * ヘッダ部分作成
     * @param dispCode
     *            表示区分コード
     */
    private void createHeaderLayout(String dispCode) {
        // Both branches assign mHeaderLayout and mHBackButton, which onCreate and onPageFinished
        // use. In the code 100 header the back button starts INVISIBLE until onPageFinished finds
        // history; for other codes the footer back button is also fetched unless the code is 106.
        if("100".equals(dispCode)) {
            mHeaderLayout = findViewById(R.id.titleBarForSettings);
            mHeaderLayout.setVisibility(View.VISIBLE);

            // 画面タイトル用Viewにイベントリスナ登録
            ImageView close = mHeaderLayout.findViewById(R.id.titleBarSettingsClose);
            close.setVisibility(View.VISIBLE);
            close.setOnClickListener(this);

            mHBackButton = mHeaderLayout.findViewById(R.id.titleBarBackSettings);
            mHBackButton.setVisibility(View.INVISIBLE);
            mHBackButton.setOnClickListener(this);

        } else {
            mHeaderLayout = findViewById(R.id.titleBarForWeb);
            mHeaderLayout.setVisibility(View.VISIBLE);

            // 画面タイトル用Viewにイベントリスナ登録
            mHBackButton = mHeaderLayout.findViewById(R.id.titleBarBack);
            mHBackButton.setOnClickListener(this);
            ImageView close = findViewById(R.id.titleBarClose);
            close.setVisibility(View.VISIBLE);
            // View.findViewById matches the view's own id, so this returns close itself and
            // registers the listener on it.
            close.findViewById(R.id.titleBarClose).setOnClickListener(this);

            // 区分106以外はフッターの戻るボタンを取得
            if(!"106".equals(dispCode)) {
                mFBackButton = findViewById(R.id.tabWebViewBack);
            }
        }
    }

    /*
     * (非 Javadoc)
     *
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();
        // WebViewのタイマーをResumeする。
        try {
            // WebView.onResume is called through reflection, and any exception is swallowed so
            // resuming the activity never fails on it; onPause below mirrors this.
            Method m = WebView.class.getMethod("onResume", (Class[]) null);
            m.invoke(mWebView, (Object[]) null);
        } catch (Exception e) {
        }
    }

    /*
     * (非 Javadoc)
     *
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause() {
        super.onPause();
        // WebViewのタイマーをPauseする。
        try {
            Method m = WebView.class.getMethod("onPause", (Class[]) null);
            m.invoke(mWebView, (Object[]) null);
        } catch (Exception e) {
        }
    }

    /**
     * {@inheritDoc}
     * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
    		final Intent intent) {
    	super.onActivityResult(requestCode, resultCode, intent);
        // When a child screen returns with poptoroot, this screen also finishes. Its own result
        // carries only DISPLAY_BACK_FLAG, not poptoroot.
        if(intent != null && intent.getBooleanExtra("poptoroot", false)) {
        	Intent i = new Intent();
        	i.putExtra("DISPLAY_BACK_FLAG", true);
        	setResult(Activity.RESULT_OK, i);
        	finish();
        }
    }

    /* (非 Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        // The header back button steps back in WebView history and otherwise finishes without
        // setting a result, unlike procWhichReturns, which sets DISPLAY_BACK_FLAG.
        switch (v.getId()) {
            // ヘッダーフッター共通
            case R.id.titleBarBackSettings:
            case R.id.titleBarBack:
                // 戻るボタン押下時
                if (mWebView.canGoBack()) {
                    mWebView.goBack();
                } else {
                    finish();
                }
                break;
            case R.id.titleBarSettingsClose:
            case R.id.titleBarClose:
                // ✕ボタン押下時
                intent.putExtra("poptoroot", true);
            	intent.putExtra("DISPLAY_BACK_FLAG", true);
            	setResult(Activity.RESULT_OK, intent);
                finish();
                break;
            // This case falls through into default, which only breaks.
            case R.id.tabWebViewBack:
            	// WebView上のボタン押下時
            	procWhichReturns();
            default:
                break;
        }
    }

    /**
     * プロジェクト独自の戻り処理
     */
    private void procWhichReturns() {
        // Shared by the footer button and the hardware back key; leaving the screen this way
        // always returns RESULT_OK with DISPLAY_BACK_FLAG.
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
        	Intent i = new Intent();
        	i.putExtra("DISPLAY_BACK_FLAG", true);
        	setResult(Activity.RESULT_OK, i);
			finish();
        }
    }

    /**
     * Webページのロードに失敗した場合のエラー処理
     * エラーページを表示し、履歴を消去する
     * @param message
     *          表示するエラーメッセージ
     */
    private void showErrorMessage(String message) {
        mWebView.loadUrl("file:///android_asset/default.html");
        mWebView.clearHistory();
    }

    /* (非 Javadoc)
     * @see android.app.Activity#onDestroy()
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops loading and detaches both clients before clearing the cache, so pending callbacks
        // no longer reach this activity.
        if (mWebView != null) {
            mWebView.stopLoading();
            mWebView.setWebViewClient(null);
            mWebView.setWebChromeClient(null);
            mWebView.clearCache(true);
        }
        // Reuses onLowMemory to release the header and footer button views.
        onLowMemory();
    }

    /* (非 Javadoc)
     * @see android.app.Activity#onLowMemory()
     */
    @Override
    public void onLowMemory() {
    	AndroidUtil.cleanupView(mHBackButton);
        AndroidUtil.cleanupView(mHBackButton);
        AndroidUtil.cleanupView(mFBackButton);
        // Only a request for the VM to collect garbage.
        System.gc();
    }

    /**
     * キーハンドリング
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// For the back key, super.onKeyDown is not called, so the back handling happens only
    	// through procWhichReturns.
    	if (keyCode == KeyEvent.KEYCODE_BACK){
    		procWhichReturns();
    		return false;
        } else{
        	return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * WebView用クライアント。読み込み状況の表示とURL遷移を処理する。
     */
    private class ChirashiSearchWebClient extends WebViewClient {
        private String failedUrl;

        /*
         * (非 Javadoc)
         *
         * @see
         * android.webkit.WebViewClient#onPageStarted(android.webkit.WebView,
         * java.lang.String, android.graphics.Bitmap)
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Any dialog still showing is dismissed first, so several page starts in a row, such
            // as redirects, never stack dialogs.
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
            mProgressDialog = Common.createProgressDialog(WebControllerActivity.this);
            mProgressDialog.setMessage("読み込み中");
            mProgressDialog.setCancelable(true);
            mProgressDialog.show();
        }

        /**
         * <pre>
         * WebView上でのURL読み込み時に呼ばれる。再読み込み、店舗・エリア検索用URLの処理を行い、
         * Google Playへの遷移先URLであった場合は外部アプリを呼び出す。
         * </pre>
         */
        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, String url) {
            // https//という記載をhttps://に変換
                url = url.replace("https//", "https://");

            // ページがロードに失敗し、
            // ユーザー画面が「戻る」ボタンで戻るページが無い場合の処理
            if(url.equals("reload://")) {
                view.loadUrl(failedUrl);
                return true;
            }
            // The base result is ignored; the return value is decided below.
            super.shouldOverrideUrlLoading(view, url);

            // 検索場所情報保持
            Pattern pattern;
            if(6 == mKey || 11 == mKey) {
                pattern = Pattern.compile("shufooshopsearch://([0-9]+)", Pattern.CASE_INSENSITIVE);
            } else {
                pattern = Pattern.compile("shufooareasearch://([0-9.]+[0-9]+[_]+[0-9.]+[0-9]+)", Pattern.CASE_INSENSITIVE);
            }
            Matcher matcher = pattern.matcher(url);
            if (matcher.matches()) {
            	// While the no-service flag is set, a dialog replaces the navigation; "再取得" runs
            	// this method again with the same URL, which shows the dialog again as long as the
            	// flag stays set.
            	if(AndroidUtil.getNoServiceFlag(WebControllerActivity.this)) {
            		final String retryUrl = url;
            		AlertDialog.Builder ad = new AlertDialog.Builder(WebControllerActivity.this)
            		.setMessage(getString(R.string.error_data))
            		.setPositiveButton(getString(R.string.button_name_close),
            				new DialogInterface.OnClickListener() {
		            			@Override
		            			public void onClick(DialogInterface dialog, int which) {
		            				// 何もせず、ダイアログを閉じる
		            			}
            		})
            		.setNegativeButton("再取得", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							shouldOverrideUrlLoading(view, retryUrl);
						}
					});

            		AlertDialog aDialog = ad.create();
            		aDialog.setOnShowListener(new DialogInterface.OnShowListener() {
						@Override
						public void onShow(DialogInterface dialog) {

			                return ;

						}
					});
            		aDialog.show();
            		return true;
            	} else {
            		if(6 == mKey || 11 == mKey) {
            	        String shopCode = matcher.group(1);
            	        ShopInfoOrViewer shopViewer = new ShopInfoOrViewer();
            	        try {
            	        	// A NullPointerException is dropped silently and other exceptions are
            	        	// printed; the shop URL is consumed either way.
            	        	shopViewer.callViewer(WebControllerActivity.this, shopCode, null, false);
            	        } catch(NullPointerException e) {

            	        } catch(Exception e) {
            	            e.printStackTrace();

            	        }
            	        return true;
                	} else {
		                // Splitting "35.68_139.76" on "_" gives lat 35.68 and lng 139.76, returned
		                // with a fixed diff of 0.1 as the result before this screen finishes.
		                String[] strArray = matcher.group(1).split("_");

		                Intent intent = new Intent();
		                intent.putExtra("lat", Double.valueOf(strArray[0]));
		                intent.putExtra("lng", Double.valueOf(strArray[1]));
		                intent.putExtra("diff", 0.1);
		                setResult(RESULT_OK, intent);
		                finish();
		                return true;
                	}
            	}
            }

            // Google Playへのリンクは外部アプリで開く
            pattern = Pattern.compile("^market://", Pattern.CASE_INSENSITIVE);
            Matcher googleMarketMatcher = pattern.matcher(url);
            pattern = Pattern.compile("^https://play.google.com/", Pattern.CASE_INSENSITIVE);
            Matcher marketMatcher = pattern.matcher(url);

            // market: links and play.google.com URLs are handed to an external app via ACTION_VIEW
            // and not loaded in the WebView.
            if(googleMarketMatcher.find() || marketMatcher.find()) {
            	Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            	startActivity(intent);
            	return true;
            }
            // その他はWebView内で読み込む
            return false;
        }

        /**
         * <pre>
         * ページのロード完了時に呼び出される。プログレスダイアログを非表示にし、戻るボタンの表示/非表示を設定する。
         * </pre>
         */
        @Override
        public void onPageFinished(WebView view, String url) {
                // The back button is shown only when the WebView has history to return to, using
                // the mHBackButton set by createHeaderLayout.
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
            if(mWebView.canGoBack()){
                mHBackButton.setVisibility(View.VISIBLE);
                mHBackButton.setImageResource(R.drawable.header_back_button_selector);
            } else {
                mHBackButton.setVisibility(View.INVISIBLE);
            }

            // 区分100の場合はタイトルを設定しない
            if("100".equals(mDispCode)){
                // Code 100 keeps the title set in onCreate.
                return;
            }

            // お問い合わせ以外の場合
            // 画面のタイトルを設定
            if(mKey != ACCESS_KEY_CONTACT){
                // Other pages show the loaded page's own title.
                TextView tv = mHeaderLayout.findViewById(R.id.titleBarWeb);
                String title = mWebView.getTitle();
                tv.setText(title);
            }

            if(mDispCode != null && "102".equals(mDispCode)) {

            }
        }

        /**
         * <pre>
         * Webサイトへのリクエストに失敗した際に呼び出される。エラーページを表示し、
         * 失敗したURLを保持してプログレスダイアログを閉じる。
         * </pre>
         */
        @Override
        public void onReceivedError(WebView view, int errorCode,
                String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);

            // Keeps the latest WebView error code.
            mErrorCode = errorCode;

            // The error page is requested before failedUrl is updated, and any dialog still open
            // from onPageStarted is then closed.
            showErrorMessage(failingUrl);
            failedUrl = failingUrl;
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
        }
    }
}
