/*
 * Fetches one shop's detail XML from the shufoo.net smartphone API, or from a disk cache keyed by
 * the shop id, and parses it with the inner SAX parser into the public shop fields, a CrossAd and
 * a list of Chirashi objects. Every constructor first clears stored chirashis for the search type,
 * and in the start flow a successful parse with at least one chirashi bulk-inserts the list, so
 * the store ends up holding the fetched set. On the network path, parsing happens on the worker
 * thread in onGotResponseInBackgroundThread and the holder is told through onResponse. The parser
 * writes straight into this instance's fields, and section_ tracks which element group is being
 * read.
 */
package com.welterel.shufoo.android.api;

import android.content.Context;
import android.os.Handler;

import com.welterel.shufoo.android.BaseFragmentActivity;
import com.welterel.shufoo.android.Common;
import com.welterel.shufoo.android.dao.ShufooDBAccessor;
import com.welterel.shufoo.android.entities.Chirashi;
import com.welterel.shufoo.android.entities.CrossAd;
import com.welterel.shufoo.android.util.StringUtils;

import java.net.MalformedURLException;
import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class APIShop extends APIBase3 implements APIBase3.BodyListener, APIBase3.WorkerListener {

	/**
	 * Receives the finished instance; e is the fetch failure, the parse exception or null on
	 * success, and the results are read from the instance's public fields.
	 */
	public interface APIShopHolder {
		public void endAPIShop(APIShop api, Exception e);
	}

	public String searchShopId_;
	public int searchType_;

	public ArrayList<Chirashi> mChirashiList;

	public String shopId_, shopName_, categoryId_, companyId_, groupId_;
	public String url_, address_, tel_, zipCode_, logo_;
	public int newShop_, coupon_, chirashiIndex_, minichira_;
	public int available_;
	public double lat_, lng_;
	public CrossAd crossAd_;
	public Chirashi chirashi_;

	private APIShopHolder mAPIShopHolder;
	private Context mContext;
	/**
	 * Sent as the version query parameter; it stays 1 unless the shopInfoVer constructor sets it.
	 */
	private int shopInfoVer_ = 1;
	/**
	 * Element group the parser is in; startElement sets it on the group tags and it is kept until
	 * the next one, so endElement routes shared tag names like id by it.
	 */
	private Section section_;

	public String adnetwork_;
	private boolean cacheFlg = false;
	private APIDiscCache apiDiscCache;

	/**
	 * Set once a metaContent closes inside metaContents, and never cleared on this instance.
	 */
	private boolean mHasMeta = false;
	private String mContentId = null;
    public boolean getHasMeta(){
        return mHasMeta;
    }

    /**
     * Result of the last parse: null on success, otherwise the exception doSaxPaser returned; this
     * is what the holder receives on a normal response.
     */
    public Exception mDidLoadingException;
	/**
	 * Clears stored chirashis for searchType at construction, before any request, so the clearing
	 * happens even if start is never called.
	 */
	public APIShop(Context context, APIShopHolder holder, String searchShopId,
			int searchType) {
		mAPIShopHolder = holder;
		searchShopId_ = searchShopId;
		searchType_ = searchType;
		mContext = context;
		ShufooDBAccessor.clearChirashis(searchType);
	}

    /**
     * Leaves the holder null, so no endAPIShop callback is made; the null checks on mAPIShopHolder
     * keep both response paths from failing.
     */
    public APIShop(BaseFragmentActivity activity, String searchShopId, int searchType) {
        this.mContext = activity;
        searchShopId_ = searchShopId;
        searchType_ = searchType;
        ShufooDBAccessor.clearChirashis(searchType);
    }

	/**
	 * Same as the first constructor, but also picks the API version sent in the URL.
	 */
	public APIShop(Context context, APIShopHolder holder, String searchShopId, int shopInfoVer
			, int searchType){
		mAPIShopHolder = holder;
		searchShopId_ = searchShopId;
		shopInfoVer_ = shopInfoVer;
		searchType_ = searchType;
		mContext = context;
		ShufooDBAccessor.clearChirashis(searchType);
	}

	/**
	 * The context backs the disk cache and supplies the main looper a network failure is posted
	 * to, so it must be non-null by then.
	 */
	public void setContext(Context con){
	    mContext = con;
    }

	public APIShop(Context context, APIShopHolder holder, String searchShopId, String contentId ,int searchType){
		this(context, holder, searchShopId, searchType);
		mContentId = contentId;
	}


	/**
	 * Must be set before start to have an effect; start clears it after a cache hit, and the
	 * background parse clears it after saving.
	 */
	public void setCacheFlag(boolean flg){
		cacheFlg = flg;
	}

	public void start() throws MalformedURLException {
        start(null);
    }

	/**
	 * Resets mChirashiList on each call. The cache is keyed by searchShopId_, not by the URL, so a
	 * custom url with caching on still reads and writes the shop's entry.
	 */
	public void start(String url) throws MalformedURLException {
			mChirashiList = new ArrayList<Chirashi>();

			// without an explicit URL, request the shop detail for searchShopId_
			if (url == null) {
				url = String
				.format("https://www.shufoo.net/api/smartphone/shopDetailXML.php?shopId=%s&version=%s&kokochiraDisp=true&metaDisp=true&metaSize=1"
						,searchShopId_,shopInfoVer_);
			}

		// On a miss, apiDiscCache stays set and cacheFlg stays true, which lets the background
		// parse save the fetched body.
		if (cacheFlg) {
			apiDiscCache = new APIDiscCache(mContext);
			String str = apiDiscCache.getCache(searchShopId_);
			if (StringUtils.isNotEmpty(str)) {
				XmlParser xmlParser = new XmlParser();
				mDidLoadingException = xmlParser.doSaxPaser(str);
				// The cached body is parsed and reported on the calling thread, with no network
				// call. As on the network path, parsed chirashis are inserted.
				if(mDidLoadingException == null && mChirashiList.size() > 0) {
					Chirashi.bulkInsert(mChirashiList);
				}
				onResponse(str,null);
				cacheFlg = false;
				return;
			}
		}
		callGETBody(url, this, this);
	}

	/**
	 * Always goes to the network and skips the disk cache; it can add sid=1 to the query.
	 */
	public void start(boolean isAddSId) throws MalformedURLException{
        mChirashiList = new ArrayList<Chirashi>();

        String query = String
                .format("https://www.shufoo.net/api/smartphone/shopDetailXML.php?shopId=%s&version=%s&kokochiraDisp=true&metaDisp=true&metaSize=1",
                        searchShopId_, shopInfoVer_);
        if(isAddSId){query += "&sid=1";}
        callGETBody(query, this, this);
    }

	/**
	 * Runs on the worker thread. A fetch error is posted to the context's main looper so the
	 * holder hears of it on the UI thread, and the method returns without parsing.
	 */
	@Override
	public void onGotResponseInBackgroundThread(String str, final Exception e) {
		if (e != null) {
			final APIShop self = this;
			new Handler(mContext.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					if (mAPIShopHolder != null) {
						mAPIShopHolder.endAPIShop(self, e);
					}
				}
			});
			return;
		}

		XmlParser xmlParser = new XmlParser();
		mDidLoadingException = xmlParser.doSaxPaser(str);
		// The raw body is saved only after a successful parse, and only once per setCacheFlag(true).
		if (cacheFlg && apiDiscCache != null && mDidLoadingException == null) {
			apiDiscCache.saveCache(searchShopId_, str);
			cacheFlg = false;
		}
		if(mDidLoadingException == null && mChirashiList.size() > 0) {
			Chirashi.bulkInsert(mChirashiList);
		}
	}

	/**
	 * Returns on an error because onGotResponseInBackgroundThread has already posted that failure,
	 * so the holder is told once; otherwise it passes on the parse result.
	 */
	@Override
	public void onResponse(String s, Exception e) {
		if (e != null) {
			return;
		}
		if (mAPIShopHolder != null) {
			mAPIShopHolder.endAPIShop(this, mDidLoadingException);
		}
	}

	/**
	 * Parses xml on the calling thread with no DB insert, no cache and no callback, and returns
	 * null on a parse error; the shop fields are overwritten as a side effect.
	 */
	public final ArrayList<Chirashi> parseXML(String xml) {
		mChirashiList = new ArrayList<Chirashi>();
		XmlParser xmlParser = new XmlParser();
		mDidLoadingException = xmlParser.doSaxPaser(xml);
		if (mDidLoadingException != null) {
			return null;
		}
		return mChirashiList;
	}

	private enum Section {
		INFO, SHOP, CHIRASHI, CROSS, META
	}

	/**
	 * mStringBuilder from XmlParserBase is emptied at every start tag, so at an end tag it holds
	 * only the text read after the latest start tag.
	 */
	private class XmlParser extends XmlParserBase {

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			super.startElement(uri, localName, qName, attributes);
			if ("info".equals(localName)) {
				section_ = Section.INFO;
				// available_ counts the chirashi elements closed since the last info tag.
				available_ = 0;
			} else if ("shop".equals(localName)) {
				section_ = Section.SHOP;
				// A shop that lacks one of these elements gets null or 0 for it, not the previous
				// shop's value.
				shopId_ = null;
				shopName_ = null;
				categoryId_ = null;
				newShop_ = 0;
				companyId_ = null;
				coupon_ = 0;
				chirashiIndex_ = 0;
				minichira_ = 0;
				groupId_ = null;
			} else if ("chirashi".equals(localName)) {
				section_ = Section.CHIRASHI;
				// Copies the shop values read so far into the new chirashi, so shop elements must
				// come before chirashi elements in the XML for a chirashi to carry them.
				chirashi_ = new Chirashi();
				chirashi_.searchType_ = Common.changeSearchType(searchType_);
				chirashi_.shopId_ = shopId_;
				chirashi_.shopName_ = shopName_;

				chirashi_.categoryId_ = categoryId_;
				chirashi_.newShop_ = newShop_;
				chirashi_.coupon_ = coupon_;
				chirashi_.groupId_ = groupId_;

				chirashi_.minichira_ = minichira_;
			} else if ("crossshufoo".equals(localName)) {
				section_ = Section.CROSS;
				crossAd_ = new CrossAd();
				crossAd_.shopId_ = shopId_;
			} else if ("metaContents".equals(localName)) {
				section_ = Section.META;
			}
			mStringBuilder.setLength(0);
		}

		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			super.endElement(uri, localName, qName);
			if (section_ == Section.SHOP) {
				if ("id".equals(localName)) {
					shopId_ = mStringBuilder.toString();
				} else if ("name".equals(localName)) {
					shopName_ = mStringBuilder.toString();
				} else if ("categoryId".equals(localName)) {
					categoryId_ = mStringBuilder.toString();
				} else if ("newShop".equals(localName)) {
					if ("true".equals(mStringBuilder.toString())) {
						newShop_ = 1;
					} else {
						newShop_ = 0;
					}
				} else if ("companyId".equals(localName)) {
					companyId_ = mStringBuilder.toString();
				} else if ("zipcode".equals(localName)) {
					zipCode_ = mStringBuilder.toString();
				} else if ("address".equals(localName)) {
					address_ = mStringBuilder.toString();
				} else if ("tel".equals(localName)) {
					tel_ = mStringBuilder.toString();
				} else if ("hpUrl".equals(localName)) {
					url_ = mStringBuilder.toString();
				} else if ("lat".equals(localName)) {
					// Empty text leaves the previous lat or lng in place; non-numeric text makes
					// Double.valueOf throw NumberFormatException.
					if(mStringBuilder.length() > 0) lat_ = Double.valueOf(mStringBuilder.toString());
				} else if ("lng".equals(localName)) {
					if(mStringBuilder.length() > 0) lng_ = Double.valueOf(mStringBuilder.toString());
				} else if ("coupon".equals(localName)) {
					// Integer.valueOf throws NumberFormatException on empty or non-numeric text,
					// and that exception propagates out of the handler.
					coupon_ = Integer.valueOf(mStringBuilder.toString());
				} else if ("minichira".equals(localName)) {
					minichira_ = Integer.valueOf(mStringBuilder.toString());
				} else if ("groupId".equals(localName)) {
					groupId_ = mStringBuilder.toString();
				} else if ("logo".equals(localName)) {
					logo_ = mStringBuilder.toString();
				} else if ("adnetwork".equals(localName)) {
					adnetwork_ = mStringBuilder.toString();
				}
			} else if (section_ == Section.CHIRASHI) {
				if ("id".equals(localName)) {
					chirashi_.id_ = mStringBuilder.toString();
				} else if ("title".equals(localName)) {
					chirashi_.title_ = mStringBuilder.toString();
				} else if ("publishStartTime".equals(localName)) {
					chirashi_.publishStartTime_ = mStringBuilder.toString();
				} else if ("publishEndTime".equals(localName)) {
					chirashi_.publishEndTime_ = mStringBuilder.toString();
				}
				else if ("publishDisplayTime".equals(localName)) {
					chirashi_.publishDisplayTime_ = mStringBuilder.toString();
				}
				else if ("timeShowPermit".equals(localName)) {
					String timeShowPermit = mStringBuilder.toString();
					// Boolean.valueOf is true only for "true" in any letter case; any other text
					// leaves timeShowPermit_ unchanged.
					Boolean boolPermit = Boolean.valueOf(timeShowPermit);
					if(boolPermit){
						chirashi_.timeShowPermit_ = 1;
					}
				} else if ("contentURI".equals(localName)) {
					chirashi_.contentURI_ = mStringBuilder.toString();
					// The suffix is appended with no separator, so a contentURI of "abc/" gives
					// "abc/index/img/thumb/thumb_l.jpg".
					chirashi_.thumb_ = chirashi_.contentURI_ + "index/img/thumb/thumb_l.jpg";
				} else if ("contentId".equals(localName)){
					chirashi_.contentId_ = mStringBuilder.toString();
				}
				else if("ticker".equals(localName)){
					// 0: none, 1: today limit, 2: today end, 3: new
					String tickerStr = mStringBuilder.toString();
					// Ticker text that matches none of the three values, including empty text,
					// leaves 0.
					chirashi_.ticker_ = 0;
					if("todayLimit".equals(tickerStr)){
						chirashi_.ticker_ = 1;
					}else if("todayEnd".equals(tickerStr)){
						chirashi_.ticker_ = 2;
					}else if("new".equals(tickerStr)){
						chirashi_.ticker_ = 3;
					}
				}
			} else if (section_ == Section.CROSS) {
				if ("advId".equals(localName)) {
					crossAd_.advId_ = mStringBuilder.toString();
				} else if ("imageUrl".equals(localName)) {
					crossAd_.imageUrl_ = mStringBuilder.toString();
				} else if ("linkUrl".equals(localName)) {
					crossAd_.linkUrl_ = mStringBuilder.toString();
				} else if ("publishStartTime".equals(localName)) {
					crossAd_.publishStartTime_ = dateFormat(mStringBuilder.toString());
				} else if ("publishEndTime".equals(localName)) {
					crossAd_.publishEndTime_ = dateFormat(mStringBuilder.toString());
				}
			} else if (section_ == Section.META) {
				if (!mHasMeta && "metaContent".equals(localName)) {
					mHasMeta = true;
				}
			}
			// chirashi_ is replaced at each chirashi start tag, so every closing tag appends a
			// distinct object to the list.
			if ("chirashi".equals(localName)) {
				mChirashiList.add(chirashi_);
				available_++;
			}
		}

		private String dateFormat(String dateStr) {
			// Turns slash-separated dates into dash-separated ones, e.g. "12/34/56" becomes
			// "12-34-56".
			return dateStr.replaceAll("/", "-");
		}
	}

	/**
	 * True only when the adnetwork text is exactly "1"; a null value before any parse gives false.
	 */
	public boolean isShowAdnetwork(){
		return "1".equals(adnetwork_);
	}

}
