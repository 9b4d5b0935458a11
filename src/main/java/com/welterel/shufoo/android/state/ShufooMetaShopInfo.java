/*
 * Holds a shop ID and a meta ID until run, then opens the shop info screen for that pair by
 * handing them to callShopInfo on a new ShufooShopInfo for the same fragment.
 */
package com.welterel.shufoo.android.state;

import com.welterel.shufoo.android.fragments.ShufooBaseWebFragment;

public class ShufooMetaShopInfo implements SchemeRunner {

    private String                 mShopId;
    private String                 mMetaId;
    private ShufooBaseWebFragment mFragment;

    public ShufooMetaShopInfo(ShufooBaseWebFragment fragment, String shopId, String metaId) {
        mFragment = fragment;
        mShopId = shopId;
        mMetaId = metaId;
    }

    @Override
    public void run() {
        new ShufooShopInfo(mFragment).callShopInfo(mShopId, mMetaId);
    }

    @Override
    public boolean isEnd() {
        return true;
    }

}
