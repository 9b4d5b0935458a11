/*
 * Opens the first parameter as a URL through the fragment's openBrowser and always reports
 * finished.
 */
package com.welterel.shufoo.android.state;

import com.welterel.shufoo.android.fragments.ShufooBaseWebFragment;

import java.util.ArrayList;

/**
 * 指定のURLをブラウザで開くスキームです.<br/>
 * 
 */
public class MallShufooNetLink implements SchemeRunner {

	ShufooBaseWebFragment mFragment;

	ArrayList<String> mParams;

	public MallShufooNetLink(ShufooBaseWebFragment fragment,
			ArrayList<String> params) {
		mFragment = fragment;
		mParams = params;
	}

	@Override
	public void run() {
		// Only element 0 is read; an empty list throws IndexOutOfBoundsException.
		String url = mParams.get(0);
		mFragment.openBrowser(url);
	}

	@Override
	public boolean isEnd() {
		return true;
	}

}
