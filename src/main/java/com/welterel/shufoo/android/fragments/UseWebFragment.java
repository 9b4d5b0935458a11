/*
 * Shows a web page whose URL comes from the host activity's intent extra "key_url_", under a title
 * bar that hides the back button and shows a close button. onCreateView prepares the web view,
 * header and key handling, then loads the URL. The close button and the hardware back key both end
 * the hosting UseWebActivity with a slide-down animation, and the page hooks inherited from
 * ShufooBaseWebFragment do nothing here.
 */
package com.welterel.shufoo.android.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.TextView;

import com.welterel.shufoo.android.R;
import com.welterel.shufoo.android.UseWebActivity;

import java.util.ArrayList;

public class UseWebFragment extends ShufooBaseWebFragment implements View.OnClickListener {
	private UseWebActivity mUseWebActivity;

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

		View rootView = inflater.inflate(R.layout.use, container, false);

		// Back closes the screen and returns false; every other key returns true, consuming the
		// event. The key action is not checked.
		rootView.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				switch (keyCode) {
				case KeyEvent.KEYCODE_BACK:
					finish();
					return false;
				default:
					break;
				}	
				return true;
			}
		});
 		// Focusable in touch mode lets the root view hold focus and so receive the key events
 		// above.
 		rootView.setFocusableInTouchMode(true);
		// The host must be a UseWebActivity; finish closes it through this reference.
		mUseWebActivity = (UseWebActivity) getActivity();
		// setupWebView runs before loadDefaultURL, which loads into webView.
		setupWebView(rootView, R.id.useWebViewFrame);
		
		setupHeader(rootView);
		
		this.loadDefaultURL();
		
		return rootView;
	}
	
	/******************************************
	 * ヘッダ部を生成
	 */
	private void setupHeader(View rootView) {
		// 戻るボタンを非表示
		View backBtn = rootView.findViewById(R.id.titleBarBack);
		backBtn.setVisibility(View.INVISIBLE);
		
		TextView title = (TextView) rootView.findViewById(R.id.titleBarWeb);
		title.setText(getResources().getString(R.string.useTitleStr));
		View close = rootView.findViewById(R.id.titleBarClose);
		close.setVisibility(View.VISIBLE);
		close.setOnClickListener(this);
	}

	/******************************************
	 * URLロード前処理
	 * @param url　:　URL
	 * @param adverIds　：　なし
	 */
	@Override
	boolean shouldOverrideUrl(WebView view, String url, ArrayList<String> adverIds) {
		// Every URL gets the same result: mDefaultLoad is set and true is returned, whatever
		// adverIds holds.
		mDefaultLoad = true;
		return true;
	}

	@Override
	public void loadDefaultURL() {
		Intent intent = getActivity().getIntent();
		String url = intent.getStringExtra("key_url_");

		// WebViewにURLをロード
		webView.loadUrl(url);
	}

    @Override
    protected void setHierarchy() {
        hierarchy = "third_";
    }

	@Override
	void willPageStarted(WebView view, String url, Bitmap favicon) {
	}

	

	@Override
	void willPageFinished(WebView view, String url) {
	}

	

	@Override
	boolean willJsAlert(WebView view, String url, String message, JsResult result) {
		return false;
	}

	

	@Override
	void willReceivedTitle(WebView view, String title) {
	}

	

	@Override
	public void loadJSTrack() {}

	/******************************************
	 * onClickリスナ
	 * @param v
	 */
	@Override
	public void onClick(View v) {
		// Loading stops for any clicked view before the close check.
		webView.stopLoading();
		
		if (v.getId() == R.id.titleBarClose) {
			finish();
		}
	}

	/******************************************
	 * 画面を閉じる
	 */
	private void finish() {
		mUseWebActivity.finish();
		// Called after finish so the slide-down animations replace the default closing transition.
		mUseWebActivity.overridePendingTransition(R.anim.act_slide_out_down_enter ,
				R.anim.act_slide_out_down_exit);
	}
}
