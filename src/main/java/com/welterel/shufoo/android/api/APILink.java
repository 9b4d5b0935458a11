/*
 * Downloads a chirashi's link.xml, parses each link element into a per-page list of link areas,
 * and reports completion to the ChirashiViewLinkHolder. The SAX handler XmlParser writes straight
 * into the outer fields mLinkTagStarted, mPageList and mLinkList as it reads. getPageList_ later
 * reads mLinkList by page number.
 */
package com.welterel.shufoo.android.api;

import android.text.TextUtils;

import com.welterel.shufoo.android.entities.Chirashi;
import com.welterel.shufoo.android.viewparts.ChirashiViewLinkHolder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class APILink extends APIBase3 implements Serializable, APIBase3.BodyListener {
	private static final long serialVersionUID = 1L;
	public Chirashi chirashi_;
	/**
	 * Being transient, this field is not serialized with the object and is null after
	 * deserialization.
	 */
	transient ChirashiViewLinkHolder mChirashiViewLinkHolder;
	private boolean mLinkTagStarted;
	public String mUrlString;

	private List<HashMap<String, String>> mPageList;
	private HashMap<Integer, List<HashMap<String, String>>> mLinkList;

	public APILink(ChirashiViewLinkHolder holder, Chirashi aChirashi) {
		mChirashiViewLinkHolder = holder;
		chirashi_ = aChirashi;
		// contentURI_ must end with a slash, because index/link.xml is appended directly.
		mUrlString = chirashi_.contentURI_ + "index/link.xml";
		mLinkTagStarted = false;
		mLinkList = new HashMap<Integer, List<HashMap<String, String>>>();
	}

	public void start() {
		callGETBody(mUrlString, this);
	}

	public List<HashMap<String, String>> getPageList_(int page) {
		// Returns null for a page that had no link element.
		return mLinkList.get(page);
	}

	@Override
	public void onResponse(String xml, Exception exception) {
		if (exception != null) { mChirashiViewLinkHolder.linkDidLoad(exception, chirashi_); return; }

		if (!TextUtils.isEmpty(xml)) {
			// SAXで読み込めるように&をエスケープ
			xml = xml.replaceAll("&", "&#38;");
			XmlParser parser = new XmlParser();
			exception = parser.doSaxPaser(xml);
		}

		// Once any link element has been seen, the load counts as a success, even if the parser
		// returned an exception later.
		if (mLinkTagStarted) {
			mChirashiViewLinkHolder.linkDidLoad(null, chirashi_);
		} else {
			mChirashiViewLinkHolder.linkDidLoad(exception, chirashi_);
		}
	}

	private class XmlParser extends XmlParserBase {
		private int mPage;

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			super.startElement(uri, localName, qName, attributes);
			if ("link".equals(localName)) {
				mLinkTagStarted = true;
				mPageList = new ArrayList<HashMap<String, String>>();
				// page has to be numeric, because parseInt throws otherwise.
				mPage = Integer.parseInt(attributes.getValue("page"));
				return;
			}

			if (!mLinkTagStarted) { return; }

			if ("item".equals(localName)) {
				try {
					String adress = attributes.getValue("adress");
					// Only http and tel addresses are kept. A null adress or one under four
					// characters throws, and the catch below skips that item.
					if ("http".equals(adress.substring(0, 4)) || adress.startsWith("tel")) {
						HashMap<String, String> linkData = new HashMap<String, String>();
						linkData.put("adress", 	attributes.getValue("adress"));
						linkData.put("x", 		attributes.getValue("x"));
						linkData.put("y", 		attributes.getValue("y"));
						linkData.put("w", 		attributes.getValue("w"));
						linkData.put("h", 		attributes.getValue("h"));
						
						mPageList.add(linkData);
					}
				} catch (Exception e) {
					/* adressなど一部属性がない場合の例外を無視 */
				}
			}
			
			mStringBuilder.setLength(0);
		}
		
		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			super.endElement(uri, localName, qName);
			if ("link".equals(localName)) {
				// If a page number appears twice, only the items of its last link element remain.
				mLinkList.put(mPage, mPageList);
			}
		}

	}
}
