/*
 * Checks a login token with a remote endpoint and reports through APIPointServiceCallBack whether
 * the XML reply's responseStatus is OK. checkAuth builds the URL and sends it with this object as
 * the body listener. onResponse uses a pull parser to set mStatus and passes that value on.
 */
package com.welterel.shufoo.android.api;

import android.util.Xml;

import com.welterel.shufoo.android.util.Logger;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class APIPointService extends APIBase3 implements APIBase3.BodyListener {
	private String mUrl;
	private APIPointServiceCallBack mCallBack;
	private Boolean mStatus = false;

	public APIPointService(APIPointServiceCallBack listener) {
		mCallBack = listener;
	}

	public void checkAuth(String pntauth) {
		if (pntauth == null) {
			mUrl = "https://www.shufoo.net/pnt/api/checkAuth.php";
		} else {
			// pntauth is appended directly after the path, so it must carry its own query
			// separator.
			mUrl = "https://www.shufoo.net/pnt/api/checkAuth.php" + pntauth;
		}
		callGETBody(mUrl, this);
	}

	@Override
	public void onResponse(String xml, Exception exception) {
		// On a network error this returns without calling the callback.
		if (exception != null) { return; }
		Logger.debug("ログイン情報レスポンス" + xml);
		try {
			parseXml(xml);
		} catch (XmlPullParserException e) {
			mStatus = false;
		} catch (IOException e) {
			mStatus = false;
		}

		mCallBack.apiLoginStatus(mStatus);
	}

	private void parseXml(String xml) throws XmlPullParserException, IOException {

		// Pull版
		XmlPullParser pullParser = Xml.newPullParser();
		pullParser.setInput(new StringReader(xml));

		// イベントを取得
		int eventType = pullParser.getEventType();

		// エンドドキュメントに到達するまでループ
		for (; eventType != XmlPullParser.END_DOCUMENT; eventType = pullParser
						.next()) {
			if (eventType == pullParser.START_TAG) {
				String name = pullParser.getName();
				if (name.equals("responseStatus")) {
					String value = pullParser.nextText();
					if (value.equals("OK")) {
						mStatus = true;
					} else {
						mStatus = false;
					}
					break;
				}
			}
		}
	}

	public interface APIPointServiceCallBack {
		public void apiLoginStatus(boolean aLoginStatus);
	}
}
