/*
 * Opens the chirashi viewer from a scheme whose authority is the shop ID, whose path is the
 * content ID and whose query gives the origin. The query sets the calendar flag and, through
 * chirashi_to, picks which held list to search. A match is converted to a Chirashi and opened with
 * TransitionHelper.callViewer, and a missing or empty list leads to a network lookup through the
 * fragment. A held list that lacks the pair shows an error.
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
import java.util.List;

/**
 * チラシ情報を表示します.<br/>
 *
 */
public class ShufooChirashiInfo implements SchemeRunner {

	private ShufooBaseWebFragment mFragment;
	private String mQuery;
	private String mAuth;
	private String mPath;
	private List<Content> mMyareaContentList;
	private List<Content> mFavContentList;

	public ShufooChirashiInfo(ShufooBaseWebFragment fragment, String query, String auth, String path, List<Content> myAreaContentList, List<Content> favContentList) {
		mFragment = fragment;
		mQuery = query;
		mAuth = auth;
		mPath = path;
		mFavContentList = favContentList;
		mMyareaContentList = myAreaContentList;
	}

	@Override
	public void run() {
		// The flag is reset first, so a calendar flag from an earlier call does not carry into
		// this one.
		mFragment.setmFromCalendar(false);
		if (mQuery.contains("page=calendar")) { // page=calendar を含む場合はカレンダーから遷移されたと判定する
			mFragment.setmFromCalendar(true);
		}
		String from = searchChirashiTo(mQuery);

		String shopId = mAuth;
		// Every slash is removed; e.g. "/123/" becomes "123".
		String contentId = mPath.replace("/", "");

		ArrayList<Content> contentList = chooseUseContentList(
				from, mMyareaContentList, mFavContentList, null);
		Chirashi chirashi = null;
		Content content = null;
		int currentIndex = 0;
		// An empty list is treated like a missing one and goes to the network.
		if (contentList != null && !contentList.isEmpty()) {
			// データが保持されている状態
			for (Content c : contentList) {
				if (c.getContentId().equals(contentId)) {
					for (Content.ContentShop s : c.getShopList()) {
						if (s.getId().equals(shopId)) {
							currentIndex = contentList.indexOf(c);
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
			// convert contents to chirashi.
			chirashi = Common.convertContentToChirashi(content,
					currentIndex);
			callViewer(chirashi, from);
		} else {
			// データが保持されていない状態
			mFragment.callViewer(contentId, shopId, true, from);
		}

	}

	/**
	 * Returns the value of the first pair whose key is exactly chirashi_to; e.g.
	 * "a=1&chirashi_to=home_chirashi" gives "home_chirashi". It returns "" when no such key
	 * exists, even if the text appears elsewhere in the query.
	 */
	private String searchChirashiTo(String query) {
		if (!query.contains("chirashi_to")) {
			return "";
		}
		String[] queryArray = query.split("&");
		String valueStr = "";
		for (String q : queryArray) {
			String[] kv = q.split("=");
			String key = kv[0];
			if (key.equals("chirashi_to")) {
				valueStr = kv[1];
				break;
			}
		}
		return valueStr;
	}

	private final void callViewer(Chirashi chirashi, final String from) {
		TransitionHelper.callViewer(mFragment.getActivity(), chirashi,
				new TransitionHelper.ViewerCallListener() {
					@Override
					public void willCallViewer(APIContents api) {
						mFragment.doCallViewer(api, from);
					}
				});

	}

	@Override
	public boolean isEnd() {
		return true;
	}

	/**
	 * "home_recommend" picks the first list and "home_chirashi" the second. Any other type keeps
	 * the contentList argument, which run passes as null. The result is a new ArrayList with the
	 * same elements, or null.
	 */
	public static ArrayList<Content> chooseUseContentList(String type, List<Content> recommendList, List<Content> chirashiList, List<Content> contentList) {
		switch (type) {
			case "home_recommend":
				contentList = recommendList;
				break;
			case "home_chirashi":
				contentList = chirashiList;
				break;
		}
		if (contentList == null) {
			return null;
		} else {
			return new ArrayList<>(contentList);
		}
	}
}
