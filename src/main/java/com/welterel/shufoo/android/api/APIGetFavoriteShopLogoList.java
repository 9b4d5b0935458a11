/*
 * Fetches the favourite shops with their logo data as a JSON array and hands a list of
 * FavShopLogoList to the listener. start sends a GET whose Cookie header is chosen in
 * addHeaderParam: the login cookie from MyPageLogic when logged in, and otherwise the stored
 * favourite-shop cookie. The response callback parses the whole array and calls the listener once
 * with the list or the error.
 */
package com.welterel.shufoo.android.api;

import android.content.Context;
import android.text.TextUtils;

import com.welterel.shufoo.android.helper.CookieHelper;
import com.welterel.shufoo.android.logic.MyPageLogic;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * お気に入り店舗＋ロゴ情報取得APIを介する。 <BR>
 * javadocにセットアップで呼ぶメソッドの順序を記述しているので守ってください。 <BR>
 */
public class APIGetFavoriteShopLogoList extends APIBase3 {
	
	public interface APIGetFavoriteShopListIconListener {
		/**
		 * お店ロゴ通信が終わった時に呼ばれるコールバック <BR>
		 * 
		 * @param list
		 *            ロゴ情報のリスト(通信エラー時はnull)
		 * @param exception
		 *            通信・解析エラー時のException、正常ならnull
		 */
		public void endAPIGetFavoriteShopListIconListener(List<FavShopLogoList> list, Exception exception);
	}

	/** このクラスのイニシャライズに必ず渡す。 */
	private APIGetFavoriteShopListIconListener mListener;
	/**
	 * addHeaderParam uses this to build MyPageLogic when the request headers are added.
	 */
	private Context mContext;
	private final APIGetFavoriteShopLogoList self = this;

	/**
	 * インスタンスを初期化する <BR>
	 * 
	 * @param context
	 *            このインスタンスを使う呼び出し元Context
	 * @param listener
	 *            通信が終わった時に呼ばれるコールバック
	 *            <I>[nullを渡した場合IllegalArgumentExceptionを投げます]</I>
	 */
	public APIGetFavoriteShopLogoList(Context context, APIGetFavoriteShopListIconListener listener) {
		// Null is rejected because both response branches call the listener without checking it.
		if (listener == null)
			throw new IllegalArgumentException("listenerはnull 以外で設定してください");

		mContext = context;
		mListener = listener;
	}

	/**
	 * お店ロゴ情報APIを叩きます <I>[注意] *初期化前にスタートしてはいけません</I> <BR>
	 * <I>[注意] *通信は別スレッドで行われるのでスタートメソッドを呼んだらその後に結果を受け取るコールバックが呼ばれます</I>
	 */
	public final void start() {
		StringBuilder sb = new StringBuilder();
		sb.append("https://www.shufoo.net/t/appwv/favoriteShoplist");

		String url = sb.toString();

		callGETBody(url, new BodyListener() {

			@Override
			public void onResponse(String body, Exception exception) {
				// Callers can tell the outcomes apart. A null list means no usable body, and a
				// non-null list with an exception means the body failed to parse.
				if (exception == null && !TextUtils.isEmpty(body)) {
					List<FavShopLogoList> list = new ArrayList<FavShopLogoList>();
					try {
						JSONArray jsonArray= new JSONArray(body);
						// addAll runs only after the whole array has parsed, so one bad entry
						// leaves list empty rather than partly filled.
						list.addAll(parseJSON(jsonArray));
					} catch (JSONException e) {
						exception = e;
					} finally {
						// Because the call sits in finally, the listener runs on both the success
						// path and the JSONException path.
						mListener.endAPIGetFavoriteShopListIconListener(list, exception);
					}
				} else {
					mListener.endAPIGetFavoriteShopListIconListener(null, exception);
				}
			}
		});
	}

	/**
	 * The base class calls this while building the request. The header therefore reflects the
	 * login state at send time, not at construction.
	 */
	@Override
	protected Request.Builder addHeaderParam(Request.Builder builderBase) {
		/* ログイン中はpntAuth、未ログイン時はお気に入り店舗のCookieを指定する。 */
		
		MyPageLogic myPageLogic = new MyPageLogic(mContext);
		if (myPageLogic.isLogin()) {
			builderBase.addHeader("Cookie", myPageLogic.makePntAuth());
		} else {
			String cookie = CookieHelper.getRowFavoriteShops("appfavshops");
			
			builderBase.addHeader("Cookie", cookie);
		}
		return builderBase;
	}
	
	/**
	 * The first malformed entry throws a JSONException out of this method, so the result is all or
	 * nothing.
	 */
	public List<FavShopLogoList> parseJSON(JSONArray jsonArray) throws JSONException {
		List<FavShopLogoList> list = new ArrayList<FavShopLogoList>();
		int count = jsonArray.length();
		for (int i = 0; i < count; i++) {
			JSONObject o = jsonArray.getJSONObject(i);
			list.add(parseLogoList(o));
		}
		return list;
	}
	
	/**
	 * All three keys are required. getString throws if any one is missing, and that fails the
	 * whole array.
	 */
	private FavShopLogoList parseLogoList(JSONObject jsonObject) throws JSONException {
		String shopId = jsonObject.getString("id");
		String logoUrl = jsonObject.getString("logo");
		String shopName = jsonObject.getString("name");
		return new FavShopLogoList(shopId, logoUrl, shopName);
	}

	/**
	 * 通信した結果の形式に沿う
	 */
	public static class FavShopLogoList {
		
		private String shopId;
		private String logoUrl;
		private String shopName;
		
		public FavShopLogoList(String shopId, String logoUrl, String shopName) {
			this.shopId = shopId;
			this.logoUrl = logoUrl;
			this.shopName = shopName;
		}

		public String getShopId() {
			return shopId;
		}

		public String getLogoUrl() {
			return this.logoUrl;
		}

		public String getShopName() {
			return this.shopName;
		}

	}
}
