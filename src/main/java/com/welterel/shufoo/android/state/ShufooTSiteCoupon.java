/*
 * Opens the T coupon page with the stored token, but only when the fragment has an activity and
 * TLoginStatus reports the T login as done; otherwise run does nothing.
 */
package com.welterel.shufoo.android.state;

import com.welterel.shufoo.android.fragments.ShufooBaseWebFragment;
import com.welterel.shufoo.android.logic.TLoginStatus;
import com.welterel.shufoo.android.util.TSiteManager;

public class ShufooTSiteCoupon implements SchemeRunner {

    ShufooBaseWebFragment mFragment;

    public ShufooTSiteCoupon(ShufooBaseWebFragment fragment) {
        mFragment = fragment;
    }

    @Override
    public void run() {

        if (mFragment.getActivity() == null) {
            return;
        }

        TLoginStatus loginStatus = TLoginStatus.getInstance();
        // No login is attempted here, unlike the passbook runner, which requests a token when none
        // is recorded.
        if (loginStatus.hasDone(mFragment.getActivity())) {
            TSiteManager.Companion.openTCoupon(mFragment.getActivity(), loginStatus.getTlsc(mFragment.getActivity()));
        }

    }

    @Override
    public boolean isEnd() {
        return true;
    }

}
