/*
 * Fetches splash content metadata as JSON through APIBase's GET and compares it with the splash
 * record saved through SaijiSplashLogic. The constructor loads the saved record. getSplash starts
 * a GET with this object as holder, so apiBaseDidLoad runs on the worker thread. That callback
 * parses the first SplashContent entry, decides whether to save it, then notifies the
 * ApiSplashHolder. The UI-thread onResponse does nothing. Callers read getAvailableRequest and
 * getCnotentURI after endAPI.
 */
package com.welterel.shufoo.android.api;

import android.content.Context;

import com.welterel.shufoo.android.communication.util.JsonUtil;
import com.welterel.shufoo.android.entities.SaijiSplash;
import com.welterel.shufoo.android.logic.SaijiSplashLogic;

import java.net.MalformedURLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * スプラッシュJSON解析
 */
public class ApiSaijiSplashGetJSON extends APIBase implements APIBase.APIBaseHolder {
	private ApiSplashHolder mApiSplashHolder;
	private Context mContext;

	/* Splash関連のJSON Keys */
	private interface Splash {
		public static final String DATA = "data";
		public static final String SPLASHCONTENTS = "SplashContents";
		public static final String SPLASHCONTENT = "SplashContent";
		public static final String LAST_MODIFIED = "Last-Modified";
		public static final String CONTENT_URI = "contentURI";
		public static final String DEVICETYPE = "deviceType";
	}

	/**
	 * APIのKeys
	 */
	public final static String API_KEY_DEVICE_TYPE = "?deviceType=android";
	public final static String API_KEY_X = "x";
	public final static String API_KEY_M = "m";
	public final static String API_KEY_H = "h";

	private SaijiSplashLogic mSaijiSplashLogic;
	private SaijiSplash mSaijiSplash;
	Exception mExceptionOnDidLoad;

	
	/**
	 * Filled by parseJSON from the first entry. If a later response has no entries, the previous
	 * values stay.
	 */
	private String mLastModified = null;
	private String mContentURI = null;

	/**
	 * Starts true. It changes only after a successful parse: it becomes checkLastModified's result
	 * when the content URI matches the saved one, and true otherwise.
	 */
	private boolean mAvailableRequest = true;

	//保存済みのSplash情報を読み込む
	public ApiSaijiSplashGetJSON (Context context) {
		this.mContext = context;
		mSaijiSplashLogic = new SaijiSplashLogic();
		mSaijiSplash = mSaijiSplashLogic.getSaijiSplash(mContext);
	}

	//スプラッシュの取得
	public void getSplash(ApiSplashHolder apiSplashGet, String api_x) {
		mApiSplashHolder = apiSplashGet;

		// api_x is appended verbatim after the device type query, so any separator it needs must
		// already be in it.
		StringBuilder stringSplashGetAPI = new StringBuilder("https://www.shufoo.net/t/shufooapp/splash/")
		.append(API_KEY_DEVICE_TYPE)
		.append(api_x);
		try {
			doAPI(this, stringSplashGetAPI.toString(), 10000);
		} catch (MalformedURLException exc) {
			if (apiSplashGet != null) {
				// On a malformed address the holder gets null instead of this object, so endAPI
				// must handle null.
				apiSplashGet.endAPI(null);
			}
		}

	}

	public interface ApiSplashHolder {
		public void endAPI(ApiSaijiSplashGetJSON apiSplashGetJSON);
	}

	@Override
	public void apiBaseDidLoad(String response, Exception error) {
		boolean ret = false;
		boolean checkLastModified;

		// A null response from a 404 or a cancel skips parsing and saving, but the holder is still
		// notified below.
		if (response != null) {
			if(null == error) {
				try {
					// A JSONException is swallowed and leaves ret false, so nothing is saved.
					ret = parseJSON(response);
				} catch (JSONException e) {
				}
			}

			if (ret && error == null) {
				// When the content is the same as the saved one, it is saved again only if
				// checkLastModified allows. Otherwise mAvailableRequest is set to true.
				if (mSaijiSplash != null && mContentURI.equals(mSaijiSplash.getContentURI())) {
					checkLastModified = mSaijiSplashLogic.checkLastModified(mLastModified, mSaijiSplash);
					mAvailableRequest = checkLastModified;
				} else {
					mAvailableRequest = true;
				}
				
				if (mAvailableRequest) {
					// When nothing was saved before, a new record is created so the first response
					// can be stored.
					if (mSaijiSplash == null) {
						mSaijiSplash = new SaijiSplash();
					}
					mSaijiSplash.setLastModified(mLastModified);
					mSaijiSplash.setContentURI(mContentURI);

					// Persists the record, and this object keeps it as the comparison base for
					// later responses.
					mSaijiSplashLogic.updateSaijiSplash(mContext, mSaijiSplash);
				}
			}
		}
		// Runs on the worker thread, because APIBase calls apiBaseDidLoad from doInBackground.
		if (mApiSplashHolder != null) {
			mApiSplashHolder.endAPI(this);
		}
	}


	/**
	 * JSONの解析
	 * @return SplashContentを取得できたか
	 * @throws JSONException
	 */
	private boolean parseJSON(String response) throws JSONException {
		// Expects data.SplashContents.SplashContent as an array. A missing key throws from
		// getJSONObject or getJSONArray, and an empty array returns false with the fields
		// unchanged. Only index 0 is read.
		boolean ret = false;
		JSONObject json = new JSONObject(response);
		JSONObject jsonData = json.getJSONObject(Splash.DATA);
		JSONObject jsonSplashContents = jsonData.getJSONObject(Splash.SPLASHCONTENTS);
		JSONArray arraySplashContent = jsonSplashContents.getJSONArray(Splash.SPLASHCONTENT);
		JSONObject jsonSplashContent;

		if (0 < arraySplashContent.length()) {
			jsonSplashContent = arraySplashContent.getJSONObject(0);

			mLastModified = JsonUtil.getString(jsonSplashContent, Splash.LAST_MODIFIED);
			mContentURI = JsonUtil.getString(jsonSplashContent, Splash.CONTENT_URI);

			ret = true;
		}
		return ret;
	}

	/**
	 * Meaningful only after endAPI. It reports true when no save check ran.
	 */
	public boolean getAvailableRequest() {
		return mAvailableRequest;
	}

	public String getCnotentURI(){
		return mContentURI;
		
	}

	@Override
	protected void onResponse(Exception error, String response) {
		//結果に応じた処理はapiBaseDidLoad()にやらせる
	}

}
