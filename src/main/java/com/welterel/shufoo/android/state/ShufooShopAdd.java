/*
 * Registers a shop as a favorite. It builds a ShufooShopFav with no scheme parameters and calls
 * its addFavorite with the stored shop ID and a null URL. The Content and Chirashi lists and the
 * page name given here go to the favorite task unchanged.
 */
package com.welterel.shufoo.android.state;

import com.welterel.shufoo.android.entities.Chirashi;
import com.welterel.shufoo.android.entities.Content;
import com.welterel.shufoo.android.fragments.ShufooBaseWebFragment;

import java.util.ArrayList;

public class ShufooShopAdd implements SchemeRunner
{

    private String mShopId;
    private ShufooBaseWebFragment mFragment;
    private ArrayList<Content> mContentList;
    private ArrayList<Chirashi> mChirashiList;
	private String mPageName;

    public ShufooShopAdd(String shopId, ShufooBaseWebFragment fragment, ArrayList<Content> contentList, ArrayList<Chirashi> chirashiList,String pageName) {
        this.mShopId = shopId;
        this.mFragment = fragment;
        this.mContentList = contentList;
        this.mChirashiList = chirashiList;
		this.mPageName = pageName;

    }

    @Override
    public void run() {
		// お気に入りの登録
		new ShufooShopFav(null, mFragment, mContentList, mChirashiList, mPageName).addFavorite(mShopId, null);

    }

    @Override
    public boolean isEnd() {
        return true;
    }
}
