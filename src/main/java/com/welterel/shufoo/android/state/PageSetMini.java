/*
 * Scheme runner that opens the notice settings screen through TransitionHelper for the given web
 * fragment and reports itself finished at once.
 */
package com.welterel.shufoo.android.state;

import com.welterel.shufoo.android.fragments.ShufooBaseWebFragment;
import com.welterel.shufoo.android.helper.TransitionHelper;

public class PageSetMini implements SchemeRunner {
    ShufooBaseWebFragment mFragment;

    public PageSetMini(ShufooBaseWebFragment fragment) {
        mFragment = fragment;
    }

    @Override
    public void run() {
        TransitionHelper.callNoticeSettingFragment(mFragment);
    }

    @Override
    public boolean isEnd() {
        return true;
    }
}
