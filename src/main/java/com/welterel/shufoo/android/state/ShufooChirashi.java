/*
 * Opens the chirashi viewer for a content and shop ID pair, preferring data already held. run
 * searches the content list first, then the chirashi list, and asks the fragment to fetch over the
 * network only when both are null. A held list that lacks the pair shows an error and does not
 * fall back to the network. A match goes to TransitionHelper.callViewer, whose listener hands the
 * API result to doCallViewer.
 */
package com.welterel.shufoo.android.state;

import com.welterel.shufoo.android.Common;
import com.welterel.shufoo.android.R;
import com.welterel.shufoo.android.api.APIContents;
import com.welterel.shufoo.android.entities.Chirashi;
import com.welterel.shufoo.android.entities.Content;
import com.welterel.shufoo.android.fragments.ShufooBaseWebFragment;
import com.welterel.shufoo.android.helper.TransitionHelper;

import java.util.ArrayList;

/**
 * チラシ詳細を開きます. <br/>
 * チラシに対する情報としては、この時点で、ContentIDとShopIDの2つしか持っていません. <br/>
 * 
 */
public class ShufooChirashi implements SchemeRunner {

	private ArrayList<Content> mContentList;

	private ArrayList<Chirashi> mChirashiList;

	private ShufooBaseWebFragment mFragment;

	private String mContentId;

	private String mShopId;

	public ShufooChirashi(String contentID, String shopID,
			ArrayList<Content> contentList, ArrayList<Chirashi> chirashiList,
			ShufooBaseWebFragment fragment) {
		mContentId = contentID;
		mShopId = shopID;
		mContentList = contentList;
		mChirashiList = chirashiList;
		mFragment = fragment;
	}

	@Override
	public void run() {
		callViewer(mContentId, mShopId);
	}

	/**
	 * Local保持しているデータを利用してチラシを開く. データを保持していない場合はネットワーク経由の処理を行う.
	 * 
	 * @param contentID
	 *            ContentID
	 * @param shopID
	 *            ShopID
	 */
	private void callViewer(String contentID, String shopID) {
		mFragment.setChannel("チラシビューア");
		int currentIndex = 0;
		// When both lists are given, only the content list is searched.
		if (mContentList != null) {
			// タイムライン・マイエリアデータ利用
			Chirashi chirashi = null;
			Content content = null;
			for (Content c : mContentList) {
				// A content matches only if one of its shops has shopID. setCurrentShop marks that
				// shop on the Content object itself, and currentIndex, its list position, goes to
				// convertContentToChirashi.
				if (c.getContentId().equals(contentID)) {
					for (Content.ContentShop s : c.getShopList()) {
						if (s.getId().equals(shopID)) {
							currentIndex = mContentList.indexOf(c);
							c.setCurrentShop(s);
							content = c;
							break;
						}
					}
					if (content != null) {
						break;
					}
				}
			}

			if (content == null) {
				Common.showError(mFragment.getActivity(),
						mFragment.getString(R.string.error_data), false);
				return;
			}
			// conversion contents to chirashi.
			chirashi = Common.convertContentToChirashi(content, currentIndex);
			callViewer(chirashi);
		} else if (mChirashiList != null) {
			Chirashi chirashi = null;
			// マイエリア一覧データ利用
			for (Chirashi c : mChirashiList) {
				if (c.contentId_.equals(contentID) && c.shopId_.equals(shopID)) {
					chirashi = c;
					break;
				}
			}
			if (chirashi == null) {
				Common.showError(mFragment.getActivity(),
						mFragment.getString(R.string.error_data), false);
				return;
			}
			callViewer(chirashi);
		} else {
			// 保持無しの場合はネットワーク経由
			mFragment.callViewer(contentID, shopID, true);
		}
	}

	/**
	 * The empty string given to doCallViewer is the same argument that ShufooChirashiInfo fills
	 * with its chirashi_to origin.
	 */
	private void callViewer(Chirashi chirashi) {
		TransitionHelper.callViewer(mFragment.getActivity(), chirashi,
				new TransitionHelper.ViewerCallListener() {
					@Override
					public void willCallViewer(APIContents api) {
						mFragment.doCallViewer(api, "");
					}
				});

	}

	@Override
	public boolean isEnd() {
		return true;
	}

}
