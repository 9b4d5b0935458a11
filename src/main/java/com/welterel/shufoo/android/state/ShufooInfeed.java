/*
 * Rebuilds a web address from the first parameter of a custom-scheme link and opens it in the
 * in-app WebView screen.
 */
package com.welterel.shufoo.android.state;

import android.content.Intent;
import android.text.TextUtils;

import com.welterel.shufoo.android.WebViewActivity;
import com.welterel.shufoo.android.fragments.ShufooBaseWebFragment;

import java.util.ArrayList;

/**
 * shufooinfeed://に続くURLをアプリ内WebViewで開く.<br/>
 *
 */
public class ShufooInfeed implements SchemeRunner {
	private ShufooBaseWebFragment mFragment;

	private ArrayList<String> mParams;

	public ShufooInfeed(ShufooBaseWebFragment fragment,
			ArrayList<String> params) {
		mFragment = fragment;
		mParams = params;
	}

	@Override
	public void run() {
		String url = mParams.get(0).replace("shufooinfeed://","");
		// The colon is restored for one scheme only, with http checked first.
		if(url.contains("http//")) {
			url = url.replace("http//","http://");
		} else if(url.contains("https//")) {
			url = url.replace("https//","https://");
		}
		// A parameter holding only the prefix leaves an empty string, so nothing is opened.
		if(!TextUtils.isEmpty(url)) {
			final Intent intent = new Intent(mFragment.getActivity(),
					WebViewActivity.class);
			intent.putExtra("key_url_", url);
			mFragment.startActivity(intent);
		}
	}

	@Override
	public boolean isEnd() {
		return false;
	}
}
