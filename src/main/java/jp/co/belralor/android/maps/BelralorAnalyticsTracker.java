/*
 * Sends fire-and-forget event hits to the Google Analytics __utm.gif endpoint. trackEvent first
 * checks that the tracker is configured. It then builds a GET URL through getEventURL and getUtmcc
 * and hands it to request on a background thread. Last, it bumps the per-tracker counter that
 * getUtmcc reports. Visitor id and creation time are fixed per instance, so all hits from one
 * tracker share them.
 */
package jp.co.belralor.android.maps;

import android.content.Context;
import android.os.Build;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.util.Locale;

import org.apache.http.HttpHost;

public class BelralorAnalyticsTracker {

	private String mUa;
	private Context mContext;
	private String mPackageName;
	private String mKey;
	private String mUserAgent;

	private int mId;
	private int mCreateTime;
	private int mOffset;

	private static final HttpHost GOOGLE_ANALYTICS_HOST = new HttpHost("www.google-analytics.com", 80);
	private static final String GIF_URL = "http://" + GOOGLE_ANALYTICS_HOST.getHostName() + "/__utm.gif";

	public BelralorAnalyticsTracker(String _ua, Context _context, String _key) {
		mUa = _ua;
		mContext = _context;
		mKey = _key;
		mPackageName = _context.getPackageName();
		// Masking the sign bit keeps the random id non-negative, from 0 to 2147483647; utmn uses
		// the same trick.
		mId = new SecureRandom().nextInt() & 0x7FFFFFFF;
		mCreateTime = (int) (System.currentTimeMillis() / 1000);
		// Counts hits from 1 upward; trackEvent increments it only after a request has been handed
		// off.
		mOffset = 1;
		final Locale loc = Locale.getDefault();
		mUserAgent = String.format("%s/%s (Linux; U; Android %s; %s-%s; %s; Build/%s)", "GoogleAnalytics", "1.1",
				Build.VERSION.RELEASE, loc.getLanguage() == null ? "en" : loc.getLanguage().toLowerCase(),
				loc.getCountry() == null ? "" : loc.getCountry().toLowerCase(), 
				Build.MODEL, Build.ID);

	}

	public void trackEvent(String category, String action) {
		try {
			// A null Analytics ID or context makes startCheck throw, so the event is dropped.
			startCheck();
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}

		request(getEventURL(category, action));
		mOffset++;
	}

	/**
	 * Builds the __utm.gif event request URL.
	 * 
	 * @param category
	 * @param action
	 * @return String
	 */
	private String getEventURL(String category, String action) {
		StringBuilder sb = new StringBuilder();

		sb.append(GIF_URL);
		sb.append("?utmwv=4.5ma");
		sb.append("&utmn=").append(new SecureRandom().nextInt() & 0x7FFFFFFF);
		sb.append("&utmt=event");
		// Builds the event payload as 5(category*key:package:action*true)(1); only category and
		// action are URL-encoded, so a category of "map view" becomes map%20view.
		sb.append("&utme=").append("5").append("(").append(encode(category)).append("*").append(mKey).append(":")
				.append(mPackageName).append(":").append(encode(action)).append("*").append("true").append(")")
				.append("(").append("1").append(")");
		sb.append("&utmcs=UTF-8");
		sb.append(String.format("&utmsr=%dx%d",
				mContext.getResources().getDisplayMetrics().widthPixels,
				mContext.getResources().getDisplayMetrics().heightPixels));
		sb.append("&utmul=ja-JP");
		sb.append("&utmac=").append(mUa); // Analytics ID
		sb.append("&utmcc=").append(getUtmcc());
		
		return sb.toString();
	}

	private void request(final String url) {
		Thread thread = new Thread() {
			public void run() {
				try {
					// The decoded image is discarded because only sending the request matters, and
					// network failures are printed rather than reported.
					HttpClient.getBitmap(url, mUserAgent);
				} catch (UnknownHostException e) {
					e.printStackTrace();
				}
			}
		};
		thread.start();
	}
	
	private String getUtmcc(){
		
		StringBuilder sb = new StringBuilder();
		
		// Produces __utma=999.id.created.now.now.count, then encodes the whole value; id 42,
		// created 1000, now 2000 on the third hit gives __utma%3D999.42.1000.2000.2000.3.
		sb.append("__utma=999").append(".");
		sb.append(mId).append(".");
		sb.append(mCreateTime).append(".");
		sb.append(System.currentTimeMillis() / 1000).append(".");
		sb.append(System.currentTimeMillis() / 1000).append(".");
		sb.append(mOffset);
		return encode(sb.toString());
	}
	
	private void startCheck() throws Exception {
		if (mUa == null || mContext == null) {
			throw new Exception();
		}
	}

	private String encode(String text) {
		try {
			// URLEncoder turns spaces into +, so the replace makes them %20; a literal + was
			// already encoded as %2B and stays that way.
			return URLEncoder.encode(text, "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			// This should never happen
			throw new AssertionError("URL encoding failed for: " + text);
		}
	}
}
