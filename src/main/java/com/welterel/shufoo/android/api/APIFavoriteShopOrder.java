/*
 * Asks the server to move one favourite shop, optionally relative to an anchor shop, and reports
 * whether response.status came back OK. start builds the URL from the caller's auth string and the
 * ids. An inner BodyListener parses the reply and calls the listener once with the exception and
 * the status flag.
 */
package com.welterel.shufoo.android.api;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * お気に入り同士の並び順更新APIを介す。 <BR>
 * javadocにセットアップで呼ぶメソッドの順序を記述しているので守ってください。 <BR>
 */
public class APIFavoriteShopOrder extends APIBase3 {
	
	public interface APIFavoriteShopOrderListener {
		/**
		 * お気に入り一覧通信が終わった時に呼ばれるコールバック <BR>
		 * 
		 * @param exception
		 *            通信エラー発生時のExceptionオブジェクト
		 * @param statusOK
		 * 			  APIのstatusがOKかどうか
		 */
		public void endAPIFavoriteShopListener(Exception exception, boolean statusOK);
	}

	/** このクラスのイニシャライズ時に必ず渡して！！ */
	private APIFavoriteShopOrderListener mListener;

	/**
	 * インスタンスを初期化する <BR>
	 * 
	 * @param listener
	 *            通信結果受け取りlistener
	 */
	public APIFavoriteShopOrder(APIFavoriteShopOrderListener listener) {
		mListener = listener;
	}

	/**
	 * お気に入り店舗並び順更新APIを叩きます <I>[注意] *初期化前にスタートしてはいけません</I> <BR>
	 * <I>[注意] *通信は別スレッドで行われるのでスタートメソッドを呼んだらその後に結果を受け取るコールバックが呼ばれます</I> <BR>
	 * 
	 * @param auth
	 *            認証文字列
	 * @param shopId
	 * 			  お気に入り表示順を移動したい対象のshopId
	 * @param anchorId
	 * 			  表示順の基準として指定するshopId。nullの場合は指定しない
	 */
	public void start(String auth, String shopId, String anchorId) {
		StringBuilder sb = new StringBuilder();
		sb.append("https://www.shufoo.net/pnt/api/favoriteShopOrder.php");
		// auth is appended directly after the path, so the caller's string has to supply
		// everything up to the target parameter, which follows after &.
		sb.append(auth + "&");
		sb.append("target=" + shopId);
		if (anchorId != null) {
			sb.append("&criterion=" + anchorId);
		}

		String url = sb.toString();
		
		BodyListener listener = new BodyListener() {
			
			@Override
			public void onResponse(String body, Exception exception) {
				// Network errors, empty bodies and parse errors all end at the final call with
				// statusOK set to false.
				if (exception == null && !TextUtils.isEmpty(body))
					try {
						JSONObject json = new JSONObject(body);
						boolean b = parseJSON(json);
						mListener.endAPIFavoriteShopListener(exception, b);
						return;
					} catch (JSONException e) {
						exception = e;
					}
				mListener.endAPIFavoriteShopListener(exception, false);
			}
		};
		callGETBody(url, listener);
	}

	private final boolean parseJSON(JSONObject jsonObject) throws JSONException {
		JSONObject responseObj = jsonObject.getJSONObject("response");
		// getJSONObject and getString throw if response or status is missing. Any status other
		// than exactly OK gives false.
		if (responseObj.getString("status").equals("OK")) {
			return true;
		} else {
			return false;
		}
	}
}
