/*
 * Abstract base for fragments that host a WebView, forwarding its client events to hook methods
 * that subclasses override. The view fields are protected and not assigned here, so subclasses set
 * them and attach the nested clients and buttonClickListener. A back tap goes first to the
 * subclass, then to web history, then to the fragment back stack. A page start calls the progress
 * hook, while finish and error hide the simple progress layout. On finish the page title can
 * become the header title.
 */
package com.welterel.shufoo.android.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welterel.shufoo.android.R;
import com.welterel.shufoo.android.util.AndroidUtil;
import com.welterel.shufoo.android.util.StringUtils;
import com.welterel.shufoo.android.util.WebTransitionUtil;

import java.util.ArrayList;

/**
 * ミニちらのベースフラグメント。
 *
 * WEBビューのイベント(WebViewClientやWebChromeClient)を内部クラスとして持ち、
 * 各イベントをコールバックメソッドとしてサブクラスに委ねる。
 *
 */
public abstract class MinichiraBaseFragment extends ShufooBaseFragment {

	protected AlertDialog mAlert; // 警告ダイアログ
	/**
	 * Hidden by closeProgressLayout on page finish, on error and on destroy.
	 */
	protected FrameLayout mProgressDialog; // プログレスダイアログ(簡易版の方)
	/**
	 * Read by the back listener, stopLoading and the browser dialog, so it must be assigned before
	 * any of those run.
	 */
	protected WebView mWebView; // WEBビューのインスタンス
	protected View mView; // このフラグメントのビューのインスタンス
    /**
     * Must contain the titleBarWeb TextView that onPageFinished updates.
     */
    protected LinearLayout mHeaderLayout;
    protected ImageView mHBackButton;
	/**
	 * One shared instance; it reacts only when the clicked view equals mHBackButton.
	 */
	protected ButtonClickListener buttonClickListener = new ButtonClickListener();


    /**
     * プログレス表示
     * サブクラスでオーバーライドして実装可能
     * @param string 表示する文字列
     */
    protected void showProgress(final String string){
    }



    /** 簡易版のプログレスレイアウトを消す */
    protected void closeProgressLayout() {
        // The null check lets onDestroy call this even if a subclass never set the layout.
        if (mProgressDialog != null && mProgressDialog.getVisibility() == View.VISIBLE) {
            mProgressDialog.setVisibility(View.GONE);
        }
    }

    /**
     * WEBのバックボタンが押下された場合<br/>
     *
     * @param view このイベントが発生したビュー
     *
     * @return 既定の戻る処理を行わない場合true。falseを返すと
     * WebViewの履歴を戻り、履歴がなければフラグメントのバックスタックを戻る。
     */
	protected abstract boolean onWebBackButtonClick(View view);

    /**
     * WebViewのshouldOverrideUrlLoadingイベント<br/>
     *
     * @param view このイベントが発生したビュー
     * @param url 処理対象のURL
     *
     * @return 本メソッド内でURLを処理した場合true、それ以外はfalse
     */
    protected abstract boolean shouldWebViewOverrideUrlLoading(final WebView view, final String url);

    /**
     * WebViewのonPageStartedイベント<br/>
     */
    protected abstract void onWebViewPageStarted(final WebView view, final String url, final Bitmap favicon);

    /**
     * WebViewのonPageFinishedイベント<br/>
     *
     * @param view WebView インスタンス<br/>
     * @param url 処理対象のURL
     *
     * @return イベントを消化し終えた場合trueを戻す、
     * falseを戻すと自動的にページのタイトルをヘッダーのタイトルとして表示する。
     */
    protected abstract boolean onWebViewPageFinished(final WebView view, final String url);

    /**
     * WebViewのonReceivedErrorイベント<br/>
     *
     * @param view WebViewのインスタンス<br/>
     * @param errorCode エラーコード<br/>
     * @param description エラー詳細<br/>
     * @param failingUrl 受信エラーの起こったURL
     */
    protected abstract void onWebViewReceivedError(final WebView view, final int errorCode,
                                                   final String description, final String failingUrl);

    /**
     * WebViewのonReceivedHttpAuthRequestイベント<br/>
     *
     * @param view ＷＥＢビューのインスタンス
     * @param handler 認証ハンドラ
     * @param host 接続先ホスト
     * @param realm レルム
     */
    protected void onWebViewReceivedHttpAuthRequest(final WebView view, final HttpAuthHandler handler,
                                                    final String host, final String realm) {
        // 未対応 サブクラスでオーバーライドして実装可能
        handler.cancel();
    }

    ///////////////////////////////////////////////////////////////////////////////////

	/** 共通ボタンのクリックリスナークラス */
	private class ButtonClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
            // Clicks on any other view that uses this listener are ignored.
            if(v.equals(mHBackButton)){
				// false means the subclass left the default back handling to this listener.
				if (onWebBackButtonClick(v) == false) {
	                if (mWebView.canGoBack()) {
	                    mWebView.goBack();
	                } else {
	                    // 戻るページがないのでバックスタックを戻る
						getFragmentManager().popBackStack();
	                }
				}
            }
		}
	}

    ///////////////////////////////////////////////////////////////////////////////////

	/**
	 * WebChromeClientのonReceivedTitleイベント<br/>
	 *
	 * @param view WebViewのインスタンス
	 * @param title ＷＥＢビューに表示しているページのタイトル
	 */
    protected void webChromeOnReceivedTitle(final WebView view, final String title) {
        // 未対応 サブクラスでオーバーライドして実装可能
    }

	/**
	 * WebChromeClientのonJsAlertイベント<br/>
	 * JSのalertメソッドをリスニングする場合に実装<br/>
	 *
	 * @param view WebViewのインスタンス
	 * @param url JSアラートが走ってるページのURL
	 * @param message JSアラートメソッドの引数メッセージ
	 * @param result ダイアログの操作(OK/Cancel)をJSに通知する場合に使う
	 *
	 * @return 処理した場合true
	 */
    protected boolean webChromeOnJsAlert(final WebView view,
                                         final String url, final String message, final JsResult result) {
        // 未対応 サブクラスでオーバーライドして実装可能
		return false;
    }

	/**
	 * WebChromeClientのonGeolocationPermissionsShowPromptイベント<br/>
	 * JSのgeoLocationをリスニングする場合に実装<br/>
	 */
	protected void webChromeOnGeolocationPermissionsShowPrompt(final String origin,
                                                               final GeolocationPermissions.Callback callback) {
        // 未対応 サブクラスでオーバーライドして実装可能
    }

	///////////////////////////////////////////////////////////////////////////////////

	/**
	 * CustomWebViewClient <br/>
	 * WebViewのWebViewClient拡張クラス
	 */
	public class CustomWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			url = url.replace("https//","https://");
			// 継続処理をサブクラスにゆだねる
			if(shouldWebViewOverrideUrlLoading(view, url))return true;

			ArrayList<String> tmp = WebTransitionUtil.parseScheme(url);
			// When parseScheme returns a list, elements 1 and 2 are read as host and path.
			if(tmp!=null){
				String host = tmp.get(1);
				String path = tmp.get(2);
				// 画面の明るさを上げるスキーム
				if(host.equals("sma") && path.equals("screenBrightnessUp")){
					AndroidUtil.startBrightUp(getActivity());
					// Returning true consumes the URL so the WebView does not load it.
					return true;
				}
			}
			// 親の実装へ
			return  super.shouldOverrideUrlLoading(view, url);
		}

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The subclass hook runs before the progress hook.
            super.onPageStarted(view, url, favicon);

            // 継続処理をサブクラスにゆだねる
            onWebViewPageStarted(view, url, favicon);

            //プログレス表示開始
            showProgress("読み込み中");
        }

		@Override
		public void onPageFinished(WebView view, String url) {
			// The progress layout closes before the subclass hook, whose result decides whether
			// the header title is set.
			super.onPageFinished(view, url);

			//簡易版プログレスバーの停止
			closeProgressLayout();

			// 子の実装
			boolean setNoHeaderTitle = onWebViewPageFinished(view, url);

			if(!setNoHeaderTitle){
				// ページのタイトルをヘッダータイトルとして設定
				String headerTitle = view.getTitle();
				// Empty or missing titles leave the header as it is; others are shortened by
				// getShortTitle before display.
				if(!TextUtils.isEmpty(headerTitle)) ((TextView)mHeaderLayout.findViewById(R.id.titleBarWeb)).setText(StringUtils.getShortTitle(headerTitle));
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description,
				String failingUrl) {
			// The progress layout is closed here too, so a failed load does not leave it showing.
			super.onReceivedError(view, errorCode, description, failingUrl);

            //簡易版プログレスバーの停止
            closeProgressLayout();

			// 継続処理をサブクラスにゆだねる
			onWebViewReceivedError(view, errorCode, description, failingUrl);
		}

		/**
		 * super is not called, so the request is handled only by the hook, whose default cancels
		 * it.
		 */
		@Override
		public void onReceivedHttpAuthRequest(WebView view,
				HttpAuthHandler handler, String host, String realm) {
			// 継続処理をサブクラスにゆだねる
			onWebViewReceivedHttpAuthRequest(view, handler, host, realm);
		}
	}

	/** CustomWebChromeClient */
	public class CustomWebChromeClient extends WebChromeClient {
		@Override
		public void onReceivedTitle(WebView view, String title) {
			// 継続処理をサブクラスにゆだねる
			webChromeOnReceivedTitle(view, title);
			// The subclass hook sees the title before the platform default runs.
			super.onReceivedTitle(view, title);
		}

		@Override
		public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
			boolean isFinish = webChromeOnJsAlert(view, url, message, result);
			// When the hook returns false, the platform default decides; otherwise true is
			// returned directly.
			return isFinish == false ? super.onJsAlert(view, url, message, result) : isFinish;
		}

		/**
		 * super is not called and the default hook is empty, so the callback is left unanswered
		 * unless a subclass answers it.
		 */
		@Override
		public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
			// 継続処理をサブクラスにゆだねる
			webChromeOnGeolocationPermissionsShowPrompt(origin, callback);
		}
	}

	///////////////////////////////////////////////////////////////////////////////////


	@Override
	public void onDestroy() {
		// Forces the progress layout closed in case the fragment is destroyed during a load.
		super.onDestroy();

		//簡易版プログレスバーの強制的停止
		closeProgressLayout();
	}

	/**
	 * WEBビューのロードを停止する<br/>
	 */
	public final void stopLoading() {
		mWebView.stopLoading();
	}

    /**
     * 外部ブラウザで開くダイアログ用リスナ<br/>
     * 表示中のURLを外部ブラウザで開く。<br/>
     */
    public class GoBrowserDialogListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Opens the URL currently shown in the WebView with ACTION_VIEW, letting the system
            // pick the app; the button index is not checked.
            Uri uri = Uri.parse(mWebView.getUrl());
            Intent i = new Intent();
            i.setData(uri);
            i.setAction(Intent.ACTION_VIEW);
            startActivity(i);
        }
    }
}
