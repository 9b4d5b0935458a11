/*
 * Opens the event detail screen with the shop and meta IDs that SchemeParser.shufoocontentdetail
 * takes from the first parameter. Nothing opens when the parse yields null, and the runner always
 * reports finished.
 */
package com.welterel.shufoo.android.state;

import com.welterel.shufoo.android.fragments.ShufooBaseWebFragment;
import com.welterel.shufoo.android.helper.SchemeParser;
import com.welterel.shufoo.android.helper.TransitionHelper;

import java.util.ArrayList;

/**
 * イベントの詳細情報を表示します. <br/>
 *
 */
public class ShufooEventDetail implements SchemeRunner {
	private ShufooBaseWebFragment mFragment;

	private ArrayList<String> mParams;

	public ShufooEventDetail(ShufooBaseWebFragment fragment,
			ArrayList<String> params) {
		mFragment = fragment;
		mParams = params;
	}

	@Override
	public void run() {
		// This is the same parser the coupon runner uses, so both schemes are read with one URL
		// layout.
		SchemeParser.MetaDetail metaDetail = SchemeParser.shufoocontentdetail(mParams.get(0));
		if (metaDetail != null) {
			TransitionHelper.callEventDetailFragment(mFragment.getActivity(),
					metaDetail.getShopId(), metaDetail.getMetaId());
		}
	}

	@Override
	public boolean isEnd() {
		return true;
	}

}
