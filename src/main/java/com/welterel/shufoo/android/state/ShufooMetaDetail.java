/*
 * Turns a content-detail scheme into the pickup detail screen. run parses the first parameter with
 * SchemeParser.shufoocontentdetail and, if it gets a result, passes the shop and meta IDs to
 * getMetaDetail, which callers can also use directly.
 */
package com.welterel.shufoo.android.state;

import com.welterel.shufoo.android.fragments.ShufooBaseWebFragment;
import com.welterel.shufoo.android.helper.SchemeParser;
import com.welterel.shufoo.android.helper.TransitionHelper;
import com.welterel.shufoo.android.logic.ContentBookmarkLogic;

import java.util.ArrayList;

public class ShufooMetaDetail implements SchemeRunner {

    private final ShufooBaseWebFragment mFragment;
    /**
     * Stays an empty list unless the two-argument constructor supplies the scheme parameters;
     * getMetaDetail never reads it.
     */
    private       ArrayList<String>     mParams = new ArrayList<>();

    public ShufooMetaDetail(ShufooBaseWebFragment fragment) {
        mFragment= fragment;
    }

    public ShufooMetaDetail(ShufooBaseWebFragment fragment, ArrayList<String> params) {
        mFragment = fragment;
        mParams = params;
    }

    @Override
    public void run() {
        SchemeParser.MetaDetail meta = SchemeParser.shufoocontentdetail(mParams.get(0));
        if (null != meta) {
            getMetaDetail(meta.getShopId(), meta.getMetaId());
        }
    }

    /***
     * pickupDetailFragmentへ遷移する
     ***/
    public void getMetaDetail(String shopId, String metaId) {

        // Checks whether this pickup item is already bookmarked for the shop, and passes that flag
        // to the detail screen.
        boolean flag = ContentBookmarkLogic.hasShopContent("pickup", metaId, shopId);

        TransitionHelper.callPickupDetailFragment(mFragment.getActivity(), shopId, metaId, flag);
    }

    @Override
    public boolean isEnd() {
        return true;
    }

}
