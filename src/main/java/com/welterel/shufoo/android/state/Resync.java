/*
 * Reloads the fragment's default page through loadDefaultURL; it takes no URL of its own and
 * always reports finished.
 */
package com.welterel.shufoo.android.state;

import com.welterel.shufoo.android.fragments.ShufooBaseWebFragment;

public class Resync implements SchemeRunner {

	ShufooBaseWebFragment mFragment;

	public Resync(ShufooBaseWebFragment fragment) {
		mFragment = fragment;
	}

	@Override
	public void run() {
		mFragment.loadDefaultURL();
	}

	@Override
	public boolean isEnd() {
		return true;
	}

}
