/*
 * Sends a launch scheme to the matching screen. run first compares element 0 of the params with
 * the page names that BaseFragmentActivity opens directly. It then falls back to the query at
 * element 4, which must begin with "page=". That query goes to TransitionHelper.handlePageScheme
 * first. Next it is split on "&" into a single or double form, which picks a settings page, a mini
 * listing or a tab. isEnd reports whether a branch handled the scheme.
 */
package com.welterel.shufoo.android.state;

import android.util.Log;

import com.welterel.shufoo.android.BaseFragmentActivity;
import com.welterel.shufoo.android.fragments.ShufooBaseWebFragment;
import com.welterel.shufoo.android.helper.SchemeParser;
import com.welterel.shufoo.android.helper.TransitionHelper;
import com.welterel.shufoo.android.util.WebTransitionUtil;

import java.util.ArrayList;

public class ShufooLaunch implements SchemeRunner {

    ShufooBaseWebFragment mFragment;
    ArrayList<String> mParams;
    /**
     * Starts false and turns true only on a branch that handled the scheme, so a query that
     * reaches no handler leaves it false.
     */
    boolean isEnd = false;

    public ShufooLaunch(ShufooBaseWebFragment fragment, ArrayList<String> params) {
        mFragment = fragment;
        mParams = params;
    }

    public boolean isEnd() {
        return this.isEnd;
    }

    @Override
    public void run() {
        // shufoo://curations
        if (SchemeParser.isLaunchPageName(mParams.get(0), "curations")) {
            BaseFragmentActivity activity = (BaseFragmentActivity)mFragment.getActivity();
            activity.goCurations();
            isEnd = true;
            return;
        }

        // shufoo://column|recipetop
        if (SchemeParser.inLaunchPageName(mParams.get(0), new String[] {"column", "recipetop"})) {
            BaseFragmentActivity activity = (BaseFragmentActivity)mFragment.getActivity();
            activity.goCurations(mParams.get(0));
            isEnd = true;
            return;
        }

        // shufoo://home|postmyarea|postlocation
        if (SchemeParser.inLaunchPageName(mParams.get(0), new String[] {"home", "postmyarea", "postlocation"})) {
            BaseFragmentActivity activity = (BaseFragmentActivity)mFragment.getActivity();
            activity.goHomeTop(mParams.get(0));
            isEnd = true;
            return;
        }

        String query = mParams.get(4); // "page=", ...
        if (query.startsWith("page=")) {
            // A true result means handlePageScheme already performed the transition, so the
            // splitting below is skipped.
            if (TransitionHelper.handlePageScheme(query, mFragment)) {
                isEnd = true;
                return;
            }

            String[] params = query.split("&");
            if (params.length < 2) {
                //シングルの場合
                String path = query.split("=", -1)[1];
                //その他
                if(path.startsWith("other")){
                    //その他の利用規約
                    if(path.equals("otheragree")){
                        TransitionHelper.callSettingContentsDirect(mFragment, TransitionHelper.SettingContents.AGREEMENT);
                    }
                    //その他のお問合わせ
                    else if(path.equals("othercontact")){
                        TransitionHelper.callSettingContentsDirect(mFragment, TransitionHelper.SettingContents.CONTACT);
                    }
                    // Any path beginning with "other" ends the scheme, even one that is neither
                    // otheragree nor othercontact and so opens nothing.
                    isEnd = true;
                    return;
                }else if (WebTransitionUtil.changeTab((BaseFragmentActivity)mFragment.getActivity(), path)) {
                    isEnd = true;
                    return;
                }

            } else {
                //ダブルの場合
                BaseFragmentActivity activity = (BaseFragmentActivity)mFragment.getActivity();
                // The back stack is reset to its root before any two-parameter transition.
                TransitionHelper.backToFragmentRoot(activity.getSupportFragmentManager());
                String path = params[0].split("=", -1)[1];
                //ミニチラシの場合
                if (path.equals("mini")) {
                    // For "page=mini&shopid=123", params[1] splits to ["shopid", "123"] and "123"
                    // is used; any other key sends the whole query instead.
                    String[] pattern = params[1].split("=");
                    //パラメータがshopidの場合
                    if (pattern[0].equals("shopid")) {
                        String shopID = params[1].split("=", -1)[1];
                        mFragment.goShopMinichira(shopID);
                    } else {
                        mFragment.goShopMinichira(query);
                    }
                    isEnd = true;
                    return;
                }else if (WebTransitionUtil.changeTab(activity, path, params[1].split("=", -1)[1])) {
                    isEnd = true;
                    return;
                }
            }
        } else {
            // Queries without the "page=" prefix are only logged and leave isEnd false.
            Log.e("shufoo", "unknown query!:" + query);
        }
    }

}
