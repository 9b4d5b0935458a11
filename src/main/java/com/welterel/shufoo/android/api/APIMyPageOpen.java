/*
 * Loads a JSON list of open periods and keeps the android-flagged ones as start and end dates in
 * parsedDataArray. start sends a GET with this object as the body listener. onResponse parses the
 * reply and then calls the listener with this instance and any error, so the caller reads
 * parsedDataArray from the instance it receives.
 */
package com.welterel.shufoo.android.api;

import android.text.TextUtils;

import com.welterel.shufoo.android.communication.util.JsonUtil;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class APIMyPageOpen extends APIBase3
						implements APIBase3.BodyListener {
	
	public static class MyPageOpenBean {
		/** 開始日時 */
		public Date startDate;
		/** 終了日時 */
		public Date endDate;
	}
	
	public interface APIMyPageOpenListener {
		public void endAPIMyPageOpen(APIMyPageOpen instance, Exception exception);
	}
	
	private APIMyPageOpenListener mListener;
	private final APIMyPageOpen self = this;
	
	public APIMyPageOpen(APIMyPageOpenListener listener) {
		// Null is rejected because onResponse calls the listener without checking it.
		if (listener == null)
			throw new IllegalArgumentException("listenerはnull以外でなければいけません");
		mListener = listener;
	}
	
	public void start() {
		String url = "https://www.shufoo.net/contents/appli_mypageopen/mypageopen.json";
		
		WorkerListener workerListener = new WorkerListener() {
			@Override
			public void onGotResponseInBackgroundThread(String body, Exception exception) {
				// 今のところ処理はない
			}
		};
		
		callGETBody(url, this, workerListener);
	}

	@Override
	public void onResponse(String body, Exception exception) {
		if (exception == null) {
			// An empty body leaves parsedDataArray unchanged (null before any parse) and reports
			// no exception.
			if (!TextUtils.isEmpty(body)) {
				JSONObject json;
				try {
					json = new JSONObject(body);
					parseJSON(json);
				} catch (JSONException e) {
					exception = e;
				}
			}
			
		}
		
		mListener.endAPIMyPageOpen(self, exception);
	}

	public ArrayList<MyPageOpenBean> parsedDataArray;
	
	private final void parseJSON(JSONObject jsonObject) throws JSONException {
		parsedDataArray = new ArrayList<MyPageOpenBean>();
		
		// data may be an array or a single object, and a missing data key gives an empty list.
		JSONArray jsonArray = jsonObject.optJSONArray("data");
		if (jsonArray != null) {
			// dataが複数の形
			int count = jsonArray.length();
			for (int i = 0; i < count; i++) {
				JSONObject o = jsonArray.getJSONObject(i);
				MyPageOpenBean parsedData = parseData(o);
				// Entries that parseData rejects are dropped instead of failing the whole parse.
				if (parsedData != null) {
					parsedDataArray.add(parsedData);
				}
			}
		} else {
			// dataが1つの形 or ない形
			JSONObject o = jsonObject.optJSONObject("data");
			if (o != null) {
				MyPageOpenBean parsedData = parseData(o);
				if (parsedData != null) {
					parsedDataArray.add(parsedData);
				}
			}
		}
		
	}

	private final MyPageOpenBean parseData(JSONObject jsonObject) {
		MyPageOpenBean parsedData = null;
		try {
			boolean android = jsonObject.optBoolean("android", false);
			// Entries without android set to true are skipped, including those with no android key
			// at all.
			if (!android)
				return null;
			parsedData = new MyPageOpenBean();
			parsedData.startDate = JsonUtil.getDate(jsonObject, "startTime");
			parsedData.endDate = JsonUtil.getDate(jsonObject, "endTime");
		} catch (Exception e) {
			// データ形式が不正の場合は無視する
			return null;
		}
		return parsedData;
	}
	
}
