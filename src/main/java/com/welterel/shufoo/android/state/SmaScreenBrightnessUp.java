/*
 * When run, raises the screen brightness for the fragment's activity through
 * AndroidUtil.startBrightUp, and reports itself finished through isEnd.
 */
package com.welterel.shufoo.android.state;

import com.welterel.shufoo.android.fragments.ShufooBaseWebFragment;
import com.welterel.shufoo.android.util.AndroidUtil;

public class SmaScreenBrightnessUp implements SchemeRunner {


    ShufooBaseWebFragment mFragment;

    public SmaScreenBrightnessUp(ShufooBaseWebFragment fragment) {
        mFragment = fragment;
    }

    @Override
    public void run() {
        AndroidUtil.startBrightUp(mFragment.getActivity());
    }

    @Override
    public boolean isEnd() {
        return true;
    }

}
