/*
 * Saves an SUID value taken from the scheme path through Common.saveSUID.
 */
package com.welterel.shufoo.android.state;

import com.welterel.shufoo.android.Common;
import com.welterel.shufoo.android.fragments.ShufooBaseWebFragment;

public class ShufooSetSUID implements SchemeRunner {

    private String mPath;
    private ShufooBaseWebFragment mFragment;

    public ShufooSetSUID(ShufooBaseWebFragment fragment, String rest) { mFragment = fragment; mPath = rest; }

    @Override
    public void run() {
        String[] params;
        // "suid=abc" splits to ["suid", "abc"] and "abc" is saved; with no "=", or with "suid=",
        // whose trailing empty string split drops, there is one element and nothing is saved.
        params = mPath.split("=");
        if(params.length>1) {
            Common.saveSUID(mFragment.getActivity(), params[1]);
        }
    }

    @Override
    public boolean isEnd() {
        return true;
    }


}
