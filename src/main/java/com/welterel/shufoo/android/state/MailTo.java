/*
 * Hands a mailto URL to whichever app handles ACTION_SENDTO, then stops the fragment's WebView
 * from loading that URL itself; it always reports finished.
 */
package com.welterel.shufoo.android.state;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.welterel.shufoo.android.fragments.ShufooBaseWebFragment;

/**
 * mailto:からスキームが開始しているURIを処理するタスクです.<br/>
 * 
 */
public class MailTo implements SchemeRunner {

	String mUrl;

	ShufooBaseWebFragment mFragment;

	public MailTo(ShufooBaseWebFragment fragment, String url) {
		mFragment = fragment;
		mUrl = url;
	}

	@Override
	public void run() {
		Uri uri = Uri.parse(mUrl);
		Intent intent = new Intent();
		intent.setData(uri);
		intent.setAction(Intent.ACTION_SENDTO);
		// NEW_TASK is needed because the activity is started from the application context rather
		// than from an activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Context ctx = mFragment.getActivity().getApplicationContext();
		ctx.startActivity(intent);
		mFragment.getWebView().stopLoading();
	}

	@Override
	public boolean isEnd() {
		return true;
	}

}
