/*
 * Carries out a shufooapp action named by mAuth: open a URL in the in-app WebView, open a mini
 * shop detail, send an AFLogger event, open a map in the browser, toggle a favourite clip, or open
 * a modal. Each branch sets isEnd only once its work has been handed off; urlopen sets it only
 * when openURL succeeds. Clip changes go through ClipDao with this object as its ClipHolder, and
 * endClip handles the outcome by updating the cookie and the page's JavaScript.
 */
package com.welterel.shufoo.android.state;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.Toast;

import com.welterel.shufoo.android.Common;
import com.welterel.shufoo.android.R;
import com.welterel.shufoo.android.constants.Constants;
import com.welterel.shufoo.android.dao.ClipDao;
import com.welterel.shufoo.android.fragments.ShufooBaseWebFragment;
import com.welterel.shufoo.android.helper.CookieHelper;
import com.welterel.shufoo.android.helper.TransitionHelper;
import com.welterel.shufoo.android.util.AFLogger;

import java.util.ArrayList;

/**
 * shufooapp://で始まる汎用アプリトランジションです.<br/>
 * <ul>
 * <li>urlopen/... シュフーアプリ内WebViewを開きます。
 * <li>minichiraopen/... 指定のミニチラ店舗詳細を開きます。
 * <li>log/... AppsFlyerのイベントを送信します。
 * <li>addressopen/... 地図をブラウザで開きます。
 * <li>clipadd/... 指定の広告をお気に入りクリップに追加します。
 * <li>clipdel/... 指定の広告をお気に入りクリップから削除されます。
 * <li>chirashirecd/... モーダル画面を開きます。
 * </ul>
 * 
 * <br/>
 * 
 */
public class Native implements SchemeRunner, ClipDao.ClipHolder {

	ShufooBaseWebFragment mFragment;

	private ArrayList<String> mParams;

	private String mAuth;

	private String mPath;

	/**
	 * Stays false for minichiraopen, for an addressopen path with too few parts, and for an
	 * unknown action.
	 */
	boolean isEnd = false;

	public Native(ShufooBaseWebFragment fragment, ArrayList<String> params,
			String auth, String path) {
		mFragment = fragment;
		mParams = params;
		mAuth = auth;
		mPath = path;
	}

	@Override
	public boolean isEnd() {
		return isEnd;
	}

	@Override
	public void run() {
		if (mAuth.equals("urlopen")) {
			String url = mParams.get(0);
			url = url.substring(url.indexOf(mPath));
			if (mFragment.openURL(url)) {
				isEnd = true;
			}
			return;
		}
		if (mAuth.equals("minichiraopen")) {
			mFragment.setChannel("タイムライン");
			String shopId = "";
			// The shop ID comes from the fifth parameter in key=value form; e.g. "k=item_123"
			// gives "123" once "item_" is stripped. Any other shape leaves shopId empty.
			if (mParams.size() >= 5) {
				String[] shopParams = mParams.get(4).split("=");
				if (shopParams.length == 2) {
					shopId = shopParams[1];
					if (shopId.startsWith("item_")) {
						shopId = shopId.substring(5);
					}
				}
			}
			TransitionHelper.callMinichiraShopDetailFragment(
					mFragment.getActivity(), mPath, shopId,
					"minichira");
			return;
		}

		if (mAuth.equals("log")) {
			sendAppsFlyerLog(mPath);
			isEnd = true;
			return;
		}

		if (mAuth.equals("addressopen")) {
			// The first two comma-separated pieces fill the two %s slots of the map URL; with
			// fewer than two pieces the runner stays unfinished.
			String[] coordinate = mPath.split(",");

			if(coordinate.length < 2) {
				this.isEnd = false;
				return;
			}

			String uriStr = String.format("https://www.belralor.co.jp/smp/m/%s_%s_8/?wgs=1", coordinate[0],
					coordinate[1]);
			mFragment.openBrowser(uriStr);
			isEnd = true;
			return;
		}
		// お気に入りクリップを追加・削除する
		if (mAuth.equals("clipadd") || mAuth.equals("clipdel")) {
			updateClipData(mPath);
			isEnd = true;
		}
		if (mAuth.equals("chirashirecd")) {
			String url = mParams.get(0);
			// The modal ID is everything after "chirashirecd/" in the raw URL; e.g.
			// ".../chirashirecd/42" gives "42".
			String rid = url.substring(url.indexOf("chirashirecd/")
					+ "chirashirecd/".length());
			mFragment.callModalFragment(rid, "", false,
					"popBackStackValidity", "second_");
			isEnd = true;
		}
	}

	/**
	 * アプリコンバージョンを送信します.
	 * 
	 * @param eventName
	 *            イベント名
	 */
	private void sendAppsFlyerLog(String eventName) {
		// Does nothing when the fragment is detached; an unknown event name sends nothing.
		if (mFragment.getActivity() == null) {
			return;
		}
		switch (eventName) {
		case "appsflyer/point_present":
			AFLogger.sendCompletePointPresent(mFragment.getActivity()
					.getApplication());
			break;
		case "appsflyer/receipt_lottery":
			AFLogger.sendCompleteReceipt(mFragment.getActivity()
					.getApplication());
			break;
		case "appsflyer/shufoo_registration":
			AFLogger.sendShufooPointUserRegistration(mFragment.getActivity()
					.getApplication());
			break;
		case "appsflyer/sendAddFavoriteOnCoupon":
			AFLogger.sendAddFavoriteOnCoupon(mFragment.getActivity()
					.getApplication());
			break;
		}
	}

	/**
	 * update clip data.
	 *
	 * @param chirashiID
	 *            chirashi ID
	 */
	private void updateClipData(String chirashiID) {
		if (TextUtils.isEmpty(chirashiID)) {
			return;
		}

		// Removing a clip needs no limit check; a new clip is refused once the stored count
		// reaches MAX_CLIP_CHIRASHI.
		boolean isCliped = checkClipData(chirashiID);
		if (isCliped) {
			deleteClipData(chirashiID);
		} else {
			if (Constants.MAX_CLIP_CHIRASHI <= ClipDao.selectAll().size()) {
				Common.showErrorNoTitle(mFragment.getActivity(),
						mFragment.getString(R.string.message_exceed_clip),
						false);
				return;
			}
			insertClipData(chirashiID);
		}
	}

	/**
	 * check clip data.
	 *
	 * @param chirashiID
	 *            chirashi ID
	 * @return whether there is a clip or not
	 */
	private boolean checkClipData(String chirashiID) {
		ClipDao clipDao = new ClipDao(this);
		return clipDao.selectWithChirashiID(mFragment.getActivity(),
				chirashiID) != null;
	}

	/**
	 * insert clip data.
	 *
	 * @param chirashiID
	 *            chirashi ID
	 */
	private void insertClipData(String chirashiID) {
		ClipDao clipDao = new ClipDao(this);
		clipDao.insert(mFragment.getActivity(), chirashiID);
	}

	/**
	 * delete clip data.
	 *
	 * @param chirashiID
	 *            chirashi ID
	 */
	private void deleteClipData(String chirashiID) {
		ClipDao clipDao = new ClipDao(this);
		clipDao.deleteWithChirashiID(mFragment.getActivity(), chirashiID);
	}

	@Override
	public void endClip(Exception exception, final boolean isAdd,
			final String chirashiID) {
		if (mFragment.getActivity() == null) {
			return;
		}

		// The dialog's button retries through updateClipData, which re-reads the stored state
		// before choosing to add or delete.
		if (exception != null) {
			String message = "設定できませんでした";
			Common.showSettingError(mFragment.getActivity(), message, false,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							updateClipData(chirashiID);
						}
					});
		} else {
			String message;
			String url;
			// The cookie gets the full list of clipped IDs before the page is told about the
			// change.
			CookieHelper.setClip(ClipDao.getClipedIDs());
			if (isAdd) {
				message = "クリップしました";
				url = String.format(
						"javascript:shufoochirashiadd(%s);",
						chirashiID);
			} else {
				message = "クリップを解除しました";
				url = String.format(
						"javascript:shufoochirashidel(%s)",
						chirashiID);
			}
			Toast.makeText(mFragment.getActivity(), message, Toast.LENGTH_SHORT)
					.show();

			// The ID is placed in the JavaScript call only when it is all digits, so it always
			// lands there as a numeric argument.
			if (!TextUtils.isEmpty(chirashiID)
					&& TextUtils.isDigitsOnly(chirashiID)) {
				mFragment.getWebView().loadUrl(url);
			}
		}
	}
}
