/*
 * Opens the coupon detail screen from the first parameter. SchemeParser.shufoocontentdetail
 * extracts the shop and meta IDs, ContentBookmarkLogic reports whether that coupon is already
 * saved, and all three go to callCouponDetailFragment. A null parse result opens nothing, yet the
 * runner still reports finished.
 */
package com.welterel.shufoo.android.state;

import com.welterel.shufoo.android.fragments.ShufooBaseWebFragment;
import com.welterel.shufoo.android.helper.SchemeParser;
import com.welterel.shufoo.android.helper.TransitionHelper;
import com.welterel.shufoo.android.logic.ContentBookmarkLogic;

import java.util.ArrayList;

/**
 * 名前の通り、クーポン詳細情報を表示します.<br/>
 *
 */
public class ShufooCouponDetail implements SchemeRunner {
	private final ShufooBaseWebFragment mFragment;
	private final ArrayList<String> mParams;

	public ShufooCouponDetail(ShufooBaseWebFragment fragment,
			ArrayList<String> params) {
		mFragment = fragment;
		mParams = params;
	}

	@Override
	public void run() {
		SchemeParser.MetaDetail metaDetail = SchemeParser
				.shufoocontentdetail(mParams.get(0));
		if (metaDetail != null) {
			String shopId = metaDetail.getShopId();
			String didId = metaDetail.getMetaId();
			boolean saved = ContentBookmarkLogic.hasShopContent("coupon",
					didId, shopId);
			TransitionHelper.callCouponDetailFragment(mFragment.getActivity(),
					shopId, didId, saved);
		}
	}

	@Override
	public boolean isEnd() {
		return true;
	}

}
