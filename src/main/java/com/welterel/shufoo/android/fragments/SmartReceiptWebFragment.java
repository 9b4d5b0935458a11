/*
 * Hosts an external receipt-service page in a WebView with a custom title bar and close button.
 * The start URL comes from the activity Intent; before each default load, saved cookies are
 * restored, and after each receipt-host page finishes its cookies are saved again so the session
 * carries over between visits. A JavaScript bridge named android lets an injected script report a
 * logged-out page, which reloads the start URL. Links to the app's own domain open in a modal
 * fragment and other http(s) links go to an external browser.
 */
package com.welterel.shufoo.android.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welterel.shufoo.android.R;
import com.welterel.shufoo.android.constants.Constants;
import com.welterel.shufoo.android.dao.impl.SmartReceiptDaoImpl;
import com.welterel.shufoo.android.helper.CookieHelper;
import com.welterel.shufoo.android.helper.TransitionHelper;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class SmartReceiptWebFragment extends ShufooBaseWebFragment implements View.OnClickListener {

	private static final String TAG = "SmartReceiptWebFragment";

	/**
	 * Injected after each page load: if the page has no element with id application_prefix it
	 * calls android.logoff(), otherwise it passes both element lookups to android.debug.
	 */
	private static final String JS_SCRIPT = "javascript:var auth=document.getElementById('is_authorized');var pre=document.getElementById('application_prefix');if(pre==null){ android.logoff(); }else{ android.debug(auth+pre); }"; 

	private View mView;
	private TextView mTitle;
	/**
	 * Start URL from the Intent; both logoff and loadDefaultURL load it again.
	 */
	private String mOriginUrl;

	@Override
	protected void setHierarchy() {
		hierarchy = HIERARCHY.THIRD;
	}

	// 表示するURLはActivityのIntentで受け取る
	@Override
	public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
		mView = layoutInflater.inflate(R.layout.smart_receipt_webview, container, false);
		createDispLayout();
		Intent intent = getActivity().getIntent();
		// With no Intent or an empty key_url_ extra, the layout is returned without loading any
		// page.
		if (intent == null) return mView;
		String url = intent.getStringExtra("key_url_");
		if (TextUtils.isEmpty(url)) return mView;
		mOriginUrl = url;
		// 表示したいページのURLをロード
		loadDefaultURL();
		return mView;
	}

	private void createDispLayout() {
		// タイトルバー表示
		LinearLayout titleBar = (LinearLayout) mView.findViewById(R.id.titleBarForWeb);
		titleBar.setVisibility(View.VISIBLE);
		// [戻る]ボタン非表示
		mView.findViewById(R.id.titleBarBack).setVisibility(View.INVISIBLE);
		// タイトル文字設定
		mTitle = (TextView) mView.findViewById(R.id.titleBarWeb);
		mTitle.setTextColor(Color.BLACK);
		mTitle.setVisibility(View.VISIBLE);
		mTitle.setEllipsize(TextUtils.TruncateAt.END);
		// [閉じる]ボタン表示, 画面遷移[閉じる]時はこのボタン
		ImageView closeButton = (ImageView) titleBar.findViewById(R.id.titleBarClose);
		closeButton.setVisibility(View.VISIBLE);
		closeButton.setOnClickListener(this);
		// ダミービュー非表示
		mView.findViewById(R.id.dummyView).setVisibility(View.GONE);
		// クッキーの有効化, 期限切れクッキーの削除
		CookieManager.getInstance().setAcceptCookie(true);
		CookieManager.getInstance().removeExpiredCookie(); 
		// webViewの設定
		setupWebView(mView, R.id.smartReceiptWebViewFrame);
		// Registered under the name the injected script calls, so both sides must use the same
		// name for the logout check to work.
		webView.addJavascriptInterface(new SRRelay(), "android");
		webView.getSettings().setPluginState(WebSettings.PluginState.ON);
	}

	private void buildCookie() {
		// Existing receipt cookies are cleared first so only the stored set is applied; nothing is
		// restored when none were saved.
		CookieHelper.deleteSmartReceiptCookies();
		String[] cookieValue = SmartReceiptDaoImpl.readSmartReceiptCookies(getActivity());
		if(cookieValue != null) {
			CookieHelper.setSmartReceiptCookies(cookieValue);
		}		
	}

	// [閉じる]ボタン押下で画面を閉じる
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.titleBarClose) {
			getFragmentManager().popBackStack();
		}
	}

	// 画面のロードが終わったタイミング
	@Override
	void willPageFinished(WebView view, String url) {
		// jsでログアウト状態をチェック
		checkLogoutByJS();
		// タイトル非表示
		if (url.contains("default.html")) {
			mTitle.setText("");
		}
		// スマートレシートwebview間でクッキー保持する
		if (isSmartReceiptUrl(url)) {
			// Reads the cookie string for this URL and persists it, so the next buildCookie
			// restores the same session.
			String cookieValue = CookieHelper.getLongCookies(url);
			SmartReceiptDaoImpl.saveSmartReceiptCookieValue(getActivity(), cookieValue);
		}
	}

	@Override
	boolean shouldOverrideUrl(WebView view, String url, ArrayList<String> params) {
		// スマートレシートのURLはこのWebViewで処理する
		if (isSmartReceiptUrl(url)) {
			mDefaultLoad = true;
			return true;			
		}
		return openUrl(url);
	}

	private static boolean isSmartReceiptUrl(final String url) {
		if (url == null) return false;
		try {
			// The host compare ignores case; a null or unparsable URL counts as not a receipt URL.
			return "sr-mobile-apps2.smartreceipt.jp".equalsIgnoreCase(new URL(url).getHost());
		} catch (final MalformedURLException e) {
			return false;
		}
	}

	/**
	 * 自社ドメインのURLは別のFragmentで、それ以外のhttp/httpsのURLは外部ブラウザで開く
	 *
	 * @param url：URL
	 * @return 処理した場合は true
	 */
	private boolean openUrl(final String url) {
		String host;
		try {
			host = new URL(url).getHost();
		} catch (final MalformedURLException ignored) {
			// An unparsable URL is tested as a whole string, so one like "tel:123" fails the
			// domain suffix test and, lacking an http prefix, is left unhandled.
			host = url;
		}
		if (host.endsWith(".flyer-app.example")) {
			webView.stopLoading();
			TransitionHelper.callModalFragment(getActivity(), url, null, true, "innerweb");
			return true;
		} else if (url.startsWith("http://") || url.startsWith("https://")) {
			try {
				openBrowser(url);
				return true;
			} catch (Exception e) {
				return false;
			}
		} else {
			// 処理しないスキーマ
			return false;
		}
	}

    @Override
	void willReceivedTitle(WebView view, String title) {
    	mTitle.setText(title);
    }

	// 画面遷移したい外部URLのロード
    @Override
	public void loadDefaultURL() {
		buildCookie();
    	webView.loadUrl(mOriginUrl);
    }

	// jsでログアウト状態をチェック
    private void checkLogoutByJS() {
    	webView.loadUrl(JS_SCRIPT);
	}

    @Override
	public void loadJSTrack() {
    }

	@Override
	boolean willJsAlert(WebView view, String url, String message, JsResult result) {
		return false;
	}

	@Override
	void willPageStarted(WebView view, String url, Bitmap favicon) {
	}

	// jsから呼ばれるメソッド
	protected class SRRelay extends ShufooBaseWebFragment.JsRelay {

		// ログアウト時は元のURLを再読み込み
		@JavascriptInterface
		public void logoff() {
			// JavascriptInterface methods are called off the main thread, so the reload is posted
			// to the main looper, where WebView calls must run.
			Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(() -> webView.loadUrl(mOriginUrl));
			if (Constants.isDebug) {
				Log.d(TAG, "JsRelay logoff: ");
			}
		}
		
		// デバッグログ出力
		@JavascriptInterface
		public void debug(String str) {
			if (Constants.isDebug) {
				Log.d(TAG, "debug: " + str);
			}
		}
	}
}
