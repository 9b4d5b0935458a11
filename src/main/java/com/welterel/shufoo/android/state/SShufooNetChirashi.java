/*
 * Opens the chirashi viewer from a regex match, with group 1 as the shop ID and group 2 as the
 * content ID. The Matcher must already have matched, or group throws IllegalStateException.
 */
package com.welterel.shufoo.android.state;

import com.welterel.shufoo.android.fragments.ShufooBaseWebFragment;

import java.util.regex.Matcher;

public class SShufooNetChirashi implements SchemeRunner {

	ShufooBaseWebFragment mFragment;

	Matcher mPath;

	public SShufooNetChirashi(ShufooBaseWebFragment fragment, Matcher m) {
		mFragment = fragment;
		mPath = m;
	}

	@Override
	public void run() {
		String shopId = mPath.group(1);
		String contentId = mPath.group(2);
		mFragment.callViewer(contentId, shopId, false);
	}

	@Override
	public boolean isEnd() {
		return true;
	}

}
