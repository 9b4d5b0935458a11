/*
 * Opens a modal after moving to a tab named in the path. run expects at least two "&"-separated
 * key=value pairs, with the first value naming the tab and the second giving the title. solveTab
 * turns the tab name into a page number for callModalAfterTransition.
 */
package com.welterel.shufoo.android.state;

import com.welterel.shufoo.android.BaseFragmentActivity;
import com.welterel.shufoo.android.constants.Page;
import com.welterel.shufoo.android.fragments.ShufooBaseWebFragment;

public class ShufooWebView implements SchemeRunner {

    ShufooBaseWebFragment mFragment;
    String                 mPath;

    public ShufooWebView(ShufooBaseWebFragment fragment, String path) {
        mFragment = fragment;
        mPath = path;
    }

    @Override
    public void run() {
        // For "tab=home&title=Info", path is "home" and title is "Info"; a path with no "&"
        // returns without opening anything.
        String[] params = mPath.split("&");
        if (params.length < 2) {
            return;
        }

        String path = params[0].split("=", -1)[1];
        String title = params[1].split("=", -1)[1];
        int page_number = this.solveTab(path);

        ((BaseFragmentActivity)mFragment.getActivity()).callModalAfterTransition(page_number, title);
    }

    /**
     * Unknown names fall back to the default launch page, and "mypage" maps to the Point page.
     */
    private int solveTab(String path) {
        switch (path) {
            case "searchshop": {
                return Page.SearchShop.pageNumber();
            }
            case "home": {
                return Page.Home.pageNumber();
            }
            case "curations": {
                return Page.Curations.pageNumber();
            }
            case "mypage": {
                return Page.Point.pageNumber();
            }
            case "bookmark": {
                return Page.Favorite.pageNumber();
            }
            default:
                return Page.DefaultLaunch.pageNumber();
        }
    }

    @Override
    public boolean isEnd() {
        return true;
    }

}
