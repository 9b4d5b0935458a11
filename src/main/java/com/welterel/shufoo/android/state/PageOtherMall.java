/*
 * Opens a mall page in a modal inner web view. It takes the transition URL template for the
 * "othermall" key, fills in the location that MyAreaLogic.getTkyLocation derives from the user's
 * saved area, and passes the URL to the fragment.
 */
package com.welterel.shufoo.android.state;

import android.location.Location;

import com.welterel.shufoo.android.fragments.ShufooBaseWebFragment;
import com.welterel.shufoo.android.logic.MyAreaLogic;
import com.welterel.shufoo.android.util.WebTransitionUtil;

public class PageOtherMall implements SchemeRunner {
    ShufooBaseWebFragment mFragment;

    public PageOtherMall(ShufooBaseWebFragment fragment) {
        mFragment = fragment;
    }

    @Override
    public void run() {
        // モーダルで遷移
        String url = WebTransitionUtil.getWebTransitionUrl(mFragment.getActivity(), "othermall");
        MyAreaLogic logic = new MyAreaLogic();
        Location tkyLocation = MyAreaLogic.getTkyLocation(logic.getMyArea(mFragment.getActivity()));
        // Latitude is the first format argument and longitude the second, both as decimal strings
        // from String.valueOf.
        url = String.format(url, String.valueOf(tkyLocation.getLatitude()), String.valueOf(tkyLocation.getLongitude()));
        mFragment.callModalFragment(url, "", true, "innerweb");
    }

    @Override
    public boolean isEnd() {
        return true;
    }
}
