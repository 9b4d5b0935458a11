/*
 * Loads a previously failed URL again in the given WebView and always reports finished.
 */
package com.welterel.shufoo.android.state;

import android.text.TextUtils;
import android.webkit.WebView;

import com.welterel.shufoo.android.fragments.ShufooBaseWebFragment;
import com.welterel.shufoo.android.util.WebTransitionUtil;

public class Reload implements SchemeRunner {

	ShufooBaseWebFragment mFragment;

	WebView mWebView;

	String mFailedUrl;

	public Reload(ShufooBaseWebFragment fragment, WebView wv, String url) {
		mFragment = fragment;
		mWebView = wv;
		mFailedUrl = url;
	}

	@Override
	public void run() {
		loadUrl(mFailedUrl);
	}

	/**
	 * A null or empty URL is ignored. A my-page top URL that lacks app_start_event=1 gets that
	 * parameter through WebTransitionUtil.addParam, and the contains check keeps it from being
	 * added twice.
	 */
	private void loadUrl(String url) {
		if (TextUtils.isEmpty(url)) {
			return;
		}
		if (url.contains("https://www.leaflet.example/pnt/mypageTop.php")
				&& !url.contains("app_start_event=1")) {
			// マイページTOPのURLには app_start_event=1 を付与する
			url = WebTransitionUtil.addParam("app_start_event=1", url);
		}
		mWebView.loadUrl(url);
	}

	@Override
	public boolean isEnd() {
		return true;
	}

}
