/*
 * Removes a shop from the favorites by creating a Favorite for the fragment, page name and shop
 * ID, then calling its delete with the activity.
 */
package com.welterel.shufoo.android.state;

import android.text.TextUtils;

import com.welterel.shufoo.android.entities.Favorite;
import com.welterel.shufoo.android.fragments.ShufooBaseWebFragment;

public class ShufooShopFavDel implements SchemeRunner {

    private String mShopId;
    private ShufooBaseWebFragment mFragment;
	private String mPageName;


    public ShufooShopFavDel(ShufooBaseWebFragment fragment, String shopId,String pageName) {
        this.mFragment = fragment;
        this.mShopId = shopId;
		this.mPageName = pageName;
    }

    @Override
    public void run() {
        deleteFavorite(mShopId);

    }
    private void deleteFavorite(String shopId) {
        // お気に入り削除を行う
        if (TextUtils.isEmpty(shopId)) {
            return;
        }
        try {
			new Favorite(mFragment, mPageName, false, shopId).delete(mFragment.getActivity(), shopId);
        } catch(NullPointerException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean isEnd() {
        return true;
    }
}
