/*
 * Passes the stored URL unchanged to the fragment's loadURL, not to a WebView directly, and always
 * reports finished.
 */
package com.welterel.shufoo.android.state;

import com.welterel.shufoo.android.fragments.ShufooBaseWebFragment;

/**
 * 指定のURLを読み込みます.<br/>
 * 
 */
public class RcpTestShufooNet implements SchemeRunner {

	String mUrl;

	ShufooBaseWebFragment mFragment;

	public RcpTestShufooNet(ShufooBaseWebFragment fragment, String url) {
		mFragment = fragment;
		mUrl = url;
	}

	@Override
	public void run() {
		mFragment.loadURL(mUrl);
	}

	@Override
	public boolean isEnd() {
		return true;
	}

}
