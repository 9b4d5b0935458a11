/*
 * Opens the search screen through the hosting BaseFragmentActivity with the first scheme parameter
 * as the search string, and reports itself finished through isEnd.
 */
package com.welterel.shufoo.android.state;

import com.welterel.shufoo.android.BaseFragmentActivity;
import com.welterel.shufoo.android.fragments.ShufooBaseWebFragment;

import java.util.ArrayList;

public class ShufooSearch implements SchemeRunner {

    ShufooBaseWebFragment mFragment;
    ArrayList<String>      mParams;

    public ShufooSearch(ShufooBaseWebFragment fragment, ArrayList<String> params) {
        mFragment = fragment;
        mParams = params;
    }

    @Override
    public void run() {
        ((BaseFragmentActivity)mFragment.getActivity()).goSearchWithString(mParams.get(0));
    }

    @Override
    public boolean isEnd() {
        return true;
    }

}
