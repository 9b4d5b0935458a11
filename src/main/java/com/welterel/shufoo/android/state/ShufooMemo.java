/*
 * Opens the shopping memo top screen through the hosting BaseFragmentActivity, passing it the
 * first scheme parameter as a string.
 */
package com.welterel.shufoo.android.state;

import com.welterel.shufoo.android.BaseFragmentActivity;
import com.welterel.shufoo.android.fragments.ShufooBaseWebFragment;

import java.util.ArrayList;

public class ShufooMemo implements SchemeRunner {

    ShufooBaseWebFragment mFragment;
    ArrayList<String>      mParams;

    public ShufooMemo(ShufooBaseWebFragment fragment, ArrayList<String> params) {
        mFragment = fragment;
        mParams = params;
    }

    @Override
    public void run() {
        ((BaseFragmentActivity)mFragment.getActivity()).goShoppingMemoTopWithString(mParams.get(0));
    }

    @Override
    public boolean isEnd() {
        // Returns false whether or not run has executed, unlike the other runners here, which
        // return true.
        return false;
    }

}
