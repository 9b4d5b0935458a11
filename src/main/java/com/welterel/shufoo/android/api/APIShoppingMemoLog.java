/*
 * Sends shopping memo log URLs in the background and removes the matching log rows once the server
 * accepts them. Each map entry pairs a list of android ids with one URL. A 200 response deletes
 * those ids from T_ShoppingMemoLog, while any other status skips the entry so its rows stay for a
 * later send. onPostExecute then tells the caller which memo type finished.
 */
package com.welterel.shufoo.android.api;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.welterel.shufoo.android.constants.Constants;
import com.welterel.shufoo.android.dao.impl.T_ShoppingMemoLogImpl;
import com.welterel.shufoo.android.util.HttpUtil;
import com.welterel.shufoo.android.util.Logger;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;

/**
 * おかいものメモのログを送信するAPI
 */
public class APIShoppingMemoLog extends AsyncTask<Void, Void, ArrayList<String>> {

	private Map<ArrayList<String>, String> mLogMap;
	private AsyncCallback mAsyncCallback;
	private int mMemoType;

	public interface AsyncCallback {
		public void endMemoApi();
		public void endMemoFavApi();
	}

	public APIShoppingMemoLog(AsyncCallback callback, Map<ArrayList<String>, String> urlMap, int type) {
		mAsyncCallback = callback;
		mLogMap = urlMap;
		mMemoType = type;
	}

	@Override
	protected ArrayList<String> doInBackground(Void... voids) {

		Logger.debug("start [" + Logger.className() + "." + Logger.methodName() + "(" + Logger.line() + ")]");

		ArrayList<String> androidIdList = new ArrayList<String>();

		int response = 0;

		try {
			// The try wraps the whole loop, so an exception on one entry, such as a connection
			// failure, skips all remaining entries.
			for (Map.Entry<ArrayList<String>, String> entry : mLogMap.entrySet()) {

				String url = entry.getValue();

				// An entry with a null or empty URL is skipped and its rows are kept.
				if (!TextUtils.isEmpty(url)) {

					Logger.debug("【お買い物・お気に入りメモログ送信】url = \n" + url);

					// URL接続
					HttpURLConnection httpCon = (HttpURLConnection)new URL(url).openConnection();
					// Only the status code is read, and the finally block disconnects even when
					// getResponseCode throws. Redirects are not followed, so a 3xx reply counts as
					// a failure.
					try {
						httpCon.setReadTimeout(Constants.API_TIMEOUT);
						httpCon.setConnectTimeout(Constants.API_TIMEOUT);
						httpCon.setRequestMethod("GET");
						httpCon.setInstanceFollowRedirects(false);
						httpCon.setRequestProperty("User-Agent", HttpUtil.getShufooUserAgent());
						httpCon.setRequestProperty("Accept-Encoding", "gzip, deflate");

						// HTTPステータスが200以外の場合は次のログへ
						response = httpCon.getResponseCode();
					} finally {
						httpCon.disconnect();
					}
					if (response != HttpURLConnection.HTTP_OK) {
						Logger.debug("failure - http status code: " + response + "(" + Logger.line() + ")");
						Logger.debug("abnormal end");
						continue;
					}

					Logger.debug("success - http status code: " + response + "(" + Logger.line() + ")");
					Logger.debug("normal end");

					// おかいものメモログテーブルから対象メモログレコードを削除
					// 削除対象のandroid_idのリストを取得
					ArrayList<String> androidIds = entry.getKey();
					for (int i = 0; i < androidIds.size(); i++) {
						String androidId = androidIds.get(i);
						// 削除対象ログをテーブルから削除
						Logger.debug("delete target - androidId = " + androidId);
						T_ShoppingMemoLogImpl tShoppingMemoLogImpl = new T_ShoppingMemoLogImpl();

						// A result of 0 or less is only logged, and the loop moves on to the next
						// id.
						int result = tShoppingMemoLogImpl.delete(androidId);

						if (result > 0) {
							Logger.debug("delete result - success:" + result + "(" + Logger.line() + ")");
						} else {
							Logger.debug("delete result - failure(" + Logger.line() + ")");
						}
					}
				}

			}

		} catch (Exception e) {
			Logger.debug("failure - " + Logger.line());
			e.printStackTrace();
		}

		return androidIdList;
	}



	/**
	 * Runs on the UI thread after doInBackground, whether or not any log was sent. Type 1 calls
	 * endMemoApi, type 2 calls endMemoFavApi, and any other value makes no callback.
	 */
	@Override
	protected void onPostExecute(ArrayList<String> arrayList) {

		Logger.debug("start [" + Logger.className() + "." + Logger.methodName() + "(" + Logger.line() + ")]");
		super.onPostExecute(arrayList);

		if (mAsyncCallback != null) {  // 呼び出し元へコールバック

			// APIの送信メモが「おかいもののメモ」なのか「お気に入りのメモ」なのかを判定する
			if (1 == mMemoType) {  // おかいもののメモの場合

				mAsyncCallback.endMemoApi();

			} else if (2 == mMemoType) {  // お気に入りのメモの場合

				mAsyncCallback.endMemoFavApi();

			}
		}

		Logger.debug("nomal end");
	}

}
