/*
 * Opens the shop info screen through TransitionHelper. The public entry points differ only in the
 * arguments they fill in. run uses the shop ID from the constructor with no meta ID, and
 * callFavShopInfo sets the favorite flag. All of them end in the three-argument callShopInfo.
 */
package com.welterel.shufoo.android.state;

import com.welterel.shufoo.android.fragments.ShufooBaseWebFragment;
import com.welterel.shufoo.android.helper.TransitionHelper;

public class ShufooShopInfo implements SchemeRunner {

    public static String SCHEME = "shufooshopinfo";
    private String                 mShopId;
    private ShufooBaseWebFragment mFragment;

    public ShufooShopInfo(ShufooBaseWebFragment fragment) {
        mFragment = fragment;
        mShopId = null;
    }

    public ShufooShopInfo(ShufooBaseWebFragment fragment, String shopId) {
        mFragment = fragment;
        mShopId = shopId;
    }

    @Override
    public void run() {
        callShopInfo(mShopId, null);
    }

    public void callShopInfo(String shopId, String metaId) {
        callShopInfo(shopId, metaId, false);
    }
    public void callFavShopInfo(String shopid) {
        callShopInfo(shopid, null, true);
    }

    public void callShopInfo(String shopId, String metaId, boolean isFav) {
		mFragment.setChannel("店舗詳細");
        // A null meta ID selects the overload without one; any other value, an empty string
        // included, is passed on.
        if (metaId == null) {
			TransitionHelper.callShopInfoFragment(mFragment, shopId, isFav);
        } else {
			TransitionHelper.callShopInfoFragment(mFragment, shopId, metaId, isFav);
        }
    }

    @Override
    public boolean isEnd() {
        return true;
    }

}
