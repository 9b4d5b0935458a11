/*
 * Starts favourite editing by calling goEditFav on the fragment's activity, which must be a
 * BaseFragmentActivity or the cast throws ClassCastException; it always reports finished.
 */
package com.welterel.shufoo.android.state;

import com.welterel.shufoo.android.BaseFragmentActivity;
import com.welterel.shufoo.android.fragments.ShufooBaseWebFragment;

/**
 * お気に入りの編集を開始します.<br/>
 * 
 */
public class PageSetFavManage implements SchemeRunner {

	private ShufooBaseWebFragment mFragment;

	public PageSetFavManage(ShufooBaseWebFragment fragment) {
		mFragment = fragment;
	}

	@Override
	public void run() {
		((BaseFragmentActivity) mFragment.getActivity()).goEditFav();
	}

	@Override
	public boolean isEnd() {
		return true;
	}

}
