/*
 * Adds a shop to the favorites through FavoriteLogic.AddFavorite. run takes the shop ID and URL
 * from the first scheme parameter with SchemeParser.shufooshopfav. addFavorite, which
 * ShufooShopAdd also calls directly, gives the task the Content and Chirashi lists and routes its
 * two callbacks back to the fragment. It then starts the task with the shop ID, page name and
 * activity.
 */
package com.welterel.shufoo.android.state;

import android.text.TextUtils;

import com.welterel.shufoo.android.api.APIShop;
import com.welterel.shufoo.android.entities.Chirashi;
import com.welterel.shufoo.android.entities.Content;
import com.welterel.shufoo.android.fragments.ShufooBaseWebFragment;
import com.welterel.shufoo.android.helper.SchemeParser;
import com.welterel.shufoo.android.logic.FavoriteLogic;

import java.util.ArrayList;

public class ShufooShopFav implements SchemeRunner {

    private ArrayList<String> mParams;
    private ArrayList<Content> mContentList;
    private ArrayList<Chirashi> mChirashiList;
    private ShufooBaseWebFragment mFragment;
	private String mPageName;

    public ShufooShopFav(ArrayList<String> params, ShufooBaseWebFragment fragment, ArrayList<Content> contentList, ArrayList<Chirashi> chirashiList,String pageName) {
        this.mParams = params;
        this.mContentList = contentList;
        this.mChirashiList = chirashiList;
        this.mFragment = fragment;
		this.mPageName = pageName;
    }

    @Override
    public void run() {
        SchemeParser.ShufooShopFav fav = SchemeParser.shufooshopfav(mParams.get(0));
        if(null != fav) {
            addFavorite(fav.getShopId(), fav.getUrl());
        }

    }
    public void addFavorite(final String shopId, final String url) {
        // お気に入り登録を行う
        if (TextUtils.isEmpty(shopId)) {
            return;
        }
        // With no attached activity the task never starts, so neither callback reaches the
        // fragment.
        if (null != mFragment.getActivity()) {
            FavoriteLogic.AddFavorite task = new FavoriteLogic.AddFavorite();
            task.setChirashiList(mChirashiList);
            task.setContentList(mContentList);
            task.setListener(new FavoriteLogic.AddFavorite.Listener() {
                @Override
                public void onEndAPIShop(APIShop shop, Exception exception) {
                    mFragment.endAPIShop(shop, exception);
                }

                @Override
                public void onEndAddFavorite(Exception exception, String errorCode) {
                    // The URL from the scheme, or null when ShufooShopAdd makes the call, goes
                    // back to the fragment with a true flag.
                    mFragment.endFavorite(exception, true, errorCode, url);
                }
            });
            task.execute(shopId,mPageName, mFragment.getActivity());

        }
    }

    @Override
    public boolean isEnd() {
        return true;
    }
}
