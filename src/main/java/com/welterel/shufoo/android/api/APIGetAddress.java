/*
 * Geocodes an address string through Google's geocoding XML endpoint and turns each result element
 * into a MapSearchAddressBean. Both start methods issue a GET through APIBase with no holder, so
 * results arrive only through onResponse on the UI thread. There the SAX parser fills the shared
 * fields and list, and the listener receives the list and any error. mDownloading blocks further
 * starts until a response comes back, and mCanceled, set by halt, makes onResponse drop the
 * result.
 */
package com.welterel.shufoo.android.api;

import com.welterel.shufoo.android.MyAreaActivity;
import com.welterel.shufoo.android.entities.MapSearchAddressBean;
import com.welterel.shufoo.android.util.Logger;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Google Api でを叩く
 */
public class APIGetAddress extends APIBase {

	// API共通
	private MyAreaActivity mMyAreaActivity;
	/**
	 * Only the two-argument start assigns this, so the one-argument start reports to whichever
	 * listener was set before.
	 */
	private APIGetAddressListener mAPIGetAddressListener;
	private boolean mDownloading;
	/**
	 * Set by halt and cleared by each start that actually sends a request.
	 */
	private boolean mCanceled;
	private String mSearchKeyAddress;

	// XML解析
	private int mSectionType;
	/**
	 * The bean for the result element currently open. It is added to the list when that element
	 * closes.
	 */
	private MapSearchAddressBean mMapSearchAddressBean;
	/**
	 * Replaced with a new list each time a status start tag is seen, so results are collected into
	 * the list created at the latest status tag.
	 */
	private ArrayList<MapSearchAddressBean> mMapSearchAddressBeanList;
	private String mAddress;
	/**
	 * Every short_name end tag in the result section overwrites this. If short_names "1",
	 * "Chiyoda" and "Tokyo" come before location, the bean gets "Tokyo".
	 */
	private String mShortName;
	private String mLat;
	private String mLng;

	/**
	 * Element names that are compared with localName in the parser callbacks.
	 */
	private interface Flier {
		/* 結果 */
		String STATUS = "status";

		String RESULT = "result";

		String RESULT_ADDRESS = "formatted_address";
		String RESULT_SHORT_NAME_JP = "short_name";

		String LOCATION	= "location";
		String RESULT_LAT = "lat";
		String RESULT_LNG = "lng";

		String VIEWPORT = "viewport";
		String BOUNDS = "bounds";
	}

	/** 処理区分 */
	private static final int GEOCODE_SECTION_TYPE_STATUS    = 0;
	private static final int GEOCODE_SECTION_TYPE_RESULT    = 1;
	private static final int GEOCODE_SECTION_TYPE_LOCATION  = 2;
	/**
	 * Switching to these sections makes endElement ignore lat and lng nested under viewport or
	 * bounds. Only values read while the location section is open are kept.
	 */
	private static final int GEOCODE_SECTION_TYPE_VIEWPORT  = 3;
	private static final int GEOCODE_SECTION_TYPE_BOUNDS    = 4;

	/**
	 * SAX(XML)パーサ
	 */
	private class XmlParser extends XmlParserBase {
		@Override
		public void startElement(String uri, String localName, String name,
				Attributes attributes) throws SAXException {
			super.startElement(uri, localName, name, attributes);

			if (mCanceled) {
				Logger.debug("thread interrupted:" + Thread.currentThread());
				return;
			}

			/* StartTag毎の処理 */
			if (Flier.STATUS.equals(localName)) {
				mSectionType = GEOCODE_SECTION_TYPE_STATUS;
				mMapSearchAddressBeanList = new ArrayList<MapSearchAddressBean>();
			} else if (Flier.RESULT.equals(localName)) {
				mSectionType = GEOCODE_SECTION_TYPE_RESULT;
				mMapSearchAddressBean = new MapSearchAddressBean();
			} else if (Flier.LOCATION.equals(localName)) {
				mSectionType = GEOCODE_SECTION_TYPE_LOCATION;
			} else if (Flier.VIEWPORT.equals(localName)) {
				mSectionType = GEOCODE_SECTION_TYPE_VIEWPORT;
			} else if (Flier.BOUNDS.equals(localName)) {
				mSectionType = GEOCODE_SECTION_TYPE_BOUNDS;
			}
			// Cleared at every start tag, so endElement reads only the text gathered since the
			// most recent start tag.
			mStringBuilder.setLength(0);
		}

		@Override
		public void endElement(String uri, String localName, String name)
				throws SAXException {
			super.endElement(uri, localName, name);

			if (mCanceled) {
				return;
			}
			/* EndTag毎の処理 */
			if (mSectionType == GEOCODE_SECTION_TYPE_STATUS) {
				if (Flier.STATUS.equals(localName)) {
					;
				}
			} else if (GEOCODE_SECTION_TYPE_RESULT == mSectionType) {
				if (Flier.RESULT_ADDRESS.equals(localName)) {
					mAddress = mStringBuilder.toString();
				} else if (Flier.RESULT_SHORT_NAME_JP.equals(localName)) {
					mShortName = mStringBuilder.toString();
				}
			} else if (GEOCODE_SECTION_TYPE_LOCATION == mSectionType) {
				if (Flier.RESULT_LAT.equals(localName)) {
					mLat = mStringBuilder.toString();
				} else if (Flier.RESULT_LNG.equals(localName)) {
					mLng = mStringBuilder.toString();
				}
			}

			// This runs whatever the current section is, so every closing result tag adds its bean
			// with the latest captured values.
			if (Flier.RESULT.equals(localName)) {
				mMapSearchAddressBean.setAddress(mAddress);
				mMapSearchAddressBean.setShortName(mShortName);
				mMapSearchAddressBean.setLat(mLat);
				mMapSearchAddressBean.setLng(mLng);
				mMapSearchAddressBeanList.add(mMapSearchAddressBean);
			}
		}
	}

	/**
	 * 終了時Listener
	 */
	public interface APIGetAddressListener {
		public void endAPI(final List<MapSearchAddressBean> mapSearchAddressBeanList, Exception error);
	}

	public APIGetAddress(MyAreaActivity myAreaActivity) {
		mMyAreaActivity = myAreaActivity;
		mDownloading = false;
	}

	/**
	 * Get住所データ取得
	 */
	public void getAddressData(final String searchKeyAddress) throws MalformedURLException   {
		// Delegates to the one-argument start, so the busy check there applies.
		mSearchKeyAddress = searchKeyAddress;
		start();
	}

	/**
	 * Get開始
	 */
	public void start() throws MalformedURLException   {
		// mDownloading is cleared when the response arrives, so only one request runs at a time.
		if (mDownloading) {
			return;
		}
		mDownloading = true;
		mCanceled = false;

		// The search key is inserted as is. The Japanese language and the country:jp component
		// filter are fixed.
		final String uri = String.format("https://maps.google.co.jp/maps/api/geocode/xml?address=%s&language=ja&sensor=true&components=country:jp", mSearchKeyAddress);

		// A null holder means APIBase reports only through onResponse.
		doAPI(null, uri);
	}

	/**
	 * Get開始
	 */
	public void start(APIGetAddressListener listener, String searchKeyAddress) throws MalformedURLException   {
		// The key and listener are stored before the busy check, so a call made during a download
		// still changes the listener that the running request will report to.
		mSearchKeyAddress = searchKeyAddress;
		mAPIGetAddressListener = listener;

		if (mDownloading) {
			return;
		}
		mDownloading = true;
		mCanceled = false;

		final String uri = String.format("https://maps.google.co.jp/maps/api/geocode/xml?address=%s&language=ja&sensor=true&components=country:jp", mSearchKeyAddress);

		doAPI(null, uri);
	}

	/**
	 * Get中止
	 */
	public void halt() {
		// The request itself keeps running; its response is not parsed or reported.
		mCanceled = true;
	}

	/**
	 * 中断確認
	 * @return 中断されたか
	 */
	public boolean isHalt() {
		return mCanceled;
	}

	@Override
	protected void onResponse(Exception error, String response) {
		// Cleared before the cancel check, so a halted request still lets the next start proceed.
		mDownloading = false;
		if (mCanceled) {
			return;
		}
		if (error == null) {
			// Parsing runs only when there is no error; the error itself is handed on unchanged to
			// the listener.
			new XmlParser().doSaxPaser(response);
		}
		
		if (mAPIGetAddressListener != null) {
			mAPIGetAddressListener.endAPI(mMapSearchAddressBeanList, error);
		}
	}
}
