/*
 * Fetches flyer listings near a latitude and longitude from a paged JSON endpoint, and also turns
 * JSON strings a caller already holds into Content lists. For each page,
 * onGotResponseInBackgroundThread parses the body into the mTemp fields, then onResponse copies
 * them into the main fields and appends that page's items. While the running returned count stays
 * below the available count, getContinue requests the next page. Otherwise, or on any error, the
 * APIChirashiPostHolder gets endAPI, with this on success and null on failure. The fields carry
 * one search's state across these calls.
 */
package com.welterel.shufoo.android.api;

import android.content.Context;

import androidx.core.util.Pair;

import com.welterel.shufoo.android.communication.util.JsonUtil;
import com.welterel.shufoo.android.entities.Content;
import com.welterel.shufoo.android.entities.Favorite;
import com.welterel.shufoo.android.util.StringUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class APIChirashiPostJSON extends APIBase3 implements APIBase3.BodyListener, APIBase3.WorkerListener {
	/**
	 * Query-string fragments, each beginning with & so they can follow the base URL's first
	 * parameter; the ones ending in = need a value appended after them.
	 */
	public static final String API_KEY_TITLE = "&chirashiTitle=";
	public static final String API_KEY_CATEGORY = "&category=";
	public static final String API_KEY_PRIORITY = "&priority=true";
	public static final String API_KEY_TYPE_ALL = "&type=open";
	public static final String API_KEY_TYPE_TODAY = "&type=201209_0";
	public static final String API_KEY_ZIPCODE = "&zipcode=";
	public static final String API_KEY_LATITUDE = "&lat=";
	public static final String API_KEY_LONGITUDE = "&lng=";
	public static final String API_KEY_SORT_NEW = "&sort=new";
	public static final String API_KEY_SORT_DIST = "&sort=distance";
	public static final String API_KEY_PAGE_SIZE = "&pageSize=";
	public static final String API_KEY_PAGE_NUMBER = "&pageNumber=";

	/**
	 * Ticker strings from the response that getContent maps to 1, 2 and 3; any other value becomes
	 * 0.
	 */
	public static final String TICKER_TODAY_LIMIT = "todayLimit";
	public static final String TICKER_TODAY_END = "todayEnd";
	public static final String TICKER_NEW = "new";

	/**
	 * Totals for the search so far, set in onResponse: mAvailable is replaced by each page's
	 * count, while mReturned adds up across pages.
	 */
	private int mAvailable = 0;
	private int mReturned = 0;
	private int mPageNumber = 0;
	private String mAddress;
	private String mZipCode;
	private String mTempAddress;
	private String mTempZipCode;
	/**
	 * The mTemp fields hold what parseJSON read from the latest page until onResponse copies them
	 * over; parsing a new page overwrites them.
	 */
	private int mTempAvailable = 0;
	private int mTempReturned = 0;
	private int mTempPageNumber = 0;
	private int mCategoryId;
	private ArrayList<Content> mChirashiList;
	private ArrayList<Content> mTempChirashiList;
	private ArrayList<String> mThumbList;
	private ArrayList<String> mTempThumbList;
	private APIChirashiPostHolder mAPIChirashiPostHolder;
	/**
	 * Base request URL that getContinue extends with a page-number parameter for each later page.
	 */
	private String mUrlStrWithoutPageNumber;
	private String mTempDate;
	private Context mContext;
	private boolean mCacheFlg;
	private String mUrl;
	/**
	 * Static, so every instance shares it; each constructor given a non-null context replaces it.
	 */
	private static APIDiscCache apiCache=null;
	Exception mExceptionOnDidLoad;

	public APIChirashiPostJSON(Context context) {
		
		if (context != null) 
			apiCache = new APIDiscCache(context);
		
		
		mContext = context;
	}

	/**
	 * Starts a search: stores the holder that will get endAPI, turns off response caching for this
	 * request and issues the first GET.
	 */
	public void searchGpsForAddress(APIChirashiPostHolder apiHolder,
			double latitude, double longitude) {

		this.mAPIChirashiPostHolder = apiHolder;

		StringBuilder sURL = new StringBuilder("https://www.shop-flyers.example/api/deliveryChirashi.php?responseFormat=json&mini=true");
		sURL.append(API_KEY_LATITUDE).append(String.valueOf(latitude))
				.append(API_KEY_LONGITUDE).append(String.valueOf(longitude))
				.append(API_KEY_PAGE_SIZE);
		
		mCacheFlg = false;
		mUrl=sURL.toString();
		mUrlStrWithoutPageNumber = mUrl;
		callGETBody(mUrl, this, this);
	}

	
	
	/**
	 * JSON key names read from flyer responses.
	 */
	private interface Flier {
		String DATA = "data";
		String AVAILABLE = "available";
		String RETURNED = "returned";
		String ADDRESS = "address";
		String PAGENUMBER = "pageNumber";
		String DATE = "date";
		String CHIRASHI_CONTENT = "chirashiContent";
		String CHIRASHI = "chirashi";
		String SHOP = "shop";
		String CONTENT_ID = "contentId";
		String TITLE = "title";
		String ID = "id";
		String PUBLISH_START_TIME = "publishStartTime";
		String PUBLISH_END_TIME = "publishEndTime";
		String PUBLISH_DISPLAY_TIME = "publishDisplayTime";
		String TIME_SHOW_PERMIT = "timeShowPermit";
		String CONTENT_URI = "contentURI";
		String TICKER = "ticker";
		String PRIORITY = "priority";
		String INFO = "info";
		String CHIRASHI_CONTENTS = "chirashiContents";
		String ZIPCODE = "zipcode";
		String SHOP_LIST = "shopList";
		String CHIRASHIS = "chirashis";
		String SHOPS = "shops";
		static final String HOME_RECOMMEND = "homeRecommend";
		static final String HOME_CHIRASHI = "homeChirashi";
	}

	/**
	 * JSON key names read from each shop object inside a flyer.
	 */
	private interface Shop {
		String NEW_SHOP_FLAG = "newShop";
		String CHIRASHI_ID = "chirashiId";
		String CHIRASHI_URL = "chirashiURL";
		String ID = "id";
		String NAME = "name";
		String CATEGORY_ID = "categoryId";
		String LATITUDE = "lat";
		String LONGITUDE = "lng";
		String COUPON = "coupon";
		String MINICHIRA = "minichira";
	}

	@Override
	public void onGotResponseInBackgroundThread(String response,Exception e) {
		mExceptionOnDidLoad = null;
		try {
			if (e != null) {
				return;
			}

			parseJSON(response);
			// Only a fully parsed response is cached, stored under the request URL together with
			// the date from its info block.
			if(mCacheFlg ==true)
			{	
				apiCache.saveTime(mTempDate);
				apiCache.saveCache(mUrl, response);
			}
		
		} catch (JSONException exception) {
			// This is stored for onResponse to check. It is cleared when the next response
			// arrives.
			mExceptionOnDidLoad = exception;
		}
	}

	/**
	 * Parses a full response synchronously and returns the kept flyers, or null when data has no
	 * chirashiContents; the mTemp info fields are updated as a side effect.
	 */
	public final ArrayList<Content> jsonToArray(String response) throws JSONException
	{
		parseJSON(response);
		return mTempChirashiList;
	}

	/**
	 * Reads the home layout, whose chirashiContents sit at the top level rather than under data;
	 * the pair holds recommended flyers first and regular home flyers second.
	 */
	public final Pair<ArrayList<Content>, ArrayList<Content>> jsonToArrayOfHome(String response)
	{
		return parseHomeJson(response);
	}
	
	/**
	 * Copies the paging and location figures from the info object into the mTemp fields; parseJSON
	 * then lowers available and returned for each dropped flyer.
	 */
	private void setupInfoDatas(JSONObject results) throws JSONException {
		mTempAvailable = JsonUtil.getInteger(results, Flier.AVAILABLE);
		mTempAddress = JsonUtil.getString(results, Flier.ADDRESS);
		mTempZipCode = JsonUtil.getString(results, Flier.ZIPCODE);
		mTempReturned = JsonUtil.getInteger(results, Flier.RETURNED);
		mTempPageNumber = JsonUtil.getInteger(results, Flier.PAGENUMBER);
		mTempDate = JsonUtil.getString(results, Flier.DATE);
	}

	private Pair<ArrayList<Content>, ArrayList<Content>> parseHomeJson(String response)
	{
		try {
			JSONObject chirashiContents = new JSONObject(response)
				.getJSONObject(Flier.CHIRASHI_CONTENTS);
			ArrayList<String> favoriteShopIDs = Favorite.getFavoriteShopIDs();
			
			ArrayList<Content> homeRecommendChirashiList = new ArrayList<Content>();
			// Each section is optional, and an absent one leaves its list empty. Flyers with no
			// shop in the selected category are skipped, and no counts are adjusted.
			if (chirashiContents.has(Flier.HOME_RECOMMEND))
			{
				JSONArray contentArray = chirashiContents.getJSONObject(Flier.HOME_RECOMMEND)
						.getJSONArray(Flier.CHIRASHI_CONTENT);
				int length = contentArray.length();
				for (int index = 0; index < length; ++index) {
					JSONObject result = contentArray.getJSONObject(index);
					Content chirashi = getContent(result, favoriteShopIDs);
					if (chirashi == null) {
						continue;
					}
					
					homeRecommendChirashiList.add(chirashi);
				}
			}
			
			ArrayList<Content> homeChirashiList = new ArrayList<Content>();
			if (chirashiContents.has(Flier.HOME_CHIRASHI))
			{
				JSONArray contentArray = chirashiContents.getJSONObject(Flier.HOME_CHIRASHI)
						.getJSONArray(Flier.CHIRASHI_CONTENT);
				int length = contentArray.length();
				for (int index = 0; index < length; ++index) {
					JSONObject result = contentArray.getJSONObject(index);
					Content chirashi = getContent(result, favoriteShopIDs);
					if (chirashi == null) {
						continue;
					}
					
					homeChirashiList.add(chirashi);
				}
			}

			return Pair.create(homeRecommendChirashiList, homeChirashiList);
		} catch (JSONException exception) {
			// Any JSON error, including a missing chirashiContents object, yields two empty lists
			// instead of an exception, so callers never get null.
			return Pair.create(new ArrayList<Content>(), new ArrayList<Content>());
		}
	}
	
	private ArrayList<Content.ContentShop> getShops(JSONArray results,
			ArrayList<String> favoriteShopIDs) throws JSONException {
		ArrayList<Content.ContentShop> shops = new ArrayList<Content.ContentShop>();

		Content.ContentShop shop;
		for (int i = 0; i < results.length(); i++) {
			JSONObject result = results.getJSONObject(i);
			if ((shop = getShop(result, favoriteShopIDs)) != null) {
				shops.add(shop);
			}
		}
		return shops;
	}

	private void parseJSON(String response) throws JSONException {
		JSONObject data = new JSONObject(response)
				.getJSONObject(Flier.DATA);

		setupInfoDatas(data.getJSONObject(Flier.INFO));

		// No chirashiContents means an empty page: both temp lists become null, while the info
		// figures stay as read.
		if (data.has(Flier.CHIRASHI_CONTENTS) != true) {
			mTempChirashiList = null;
			mTempThumbList = null;
			return;
		}

		JSONArray contentArray = data.getJSONObject(Flier.CHIRASHI_CONTENTS)
				.getJSONArray(Flier.CHIRASHI_CONTENT);

		int availableCount = contentArray.length();
		mTempChirashiList = new ArrayList<Content>(availableCount);
		mTempThumbList = new ArrayList<String>(availableCount);
		ArrayList<String> favoriteShopIDs = Favorite.getFavoriteShopIDs();

		for (int index = 0; index < availableCount; ++index) {
			JSONObject result = contentArray.getJSONObject(index);
			Content chirashi = getContent(result, favoriteShopIDs);
			// A flyer dropped by getContent is taken out of both totals. For example, info saying
			// available 10 and returned 5, with 2 of the 5 dropped, ends as available 8 and
			// returned 3.
			if (chirashi == null) {
				--mTempAvailable;
				--mTempReturned;
				continue;
			}
			mTempChirashiList.add(chirashi);
			mTempThumbList.add(chirashi.getThumbnailURI());
		}
	}

	private Content getContent(JSONObject result, ArrayList<String> favoriteShopIDs) throws JSONException
	{
		Content chirashi = new Content();

		chirashi.setContentId(JsonUtil.getString(result, Flier.CONTENT_ID));
		chirashi.setTitle(JsonUtil.getString(result, Flier.TITLE));
		chirashi.setPublishStartTime(JsonUtil.getString(result,
				Flier.PUBLISH_START_TIME));
		chirashi.setPublishEndTime(JsonUtil.getString(result,
				Flier.PUBLISH_END_TIME));
		chirashi.setPublishDisplayTime(JsonUtil.getString(result,
				Flier.PUBLISH_DISPLAY_TIME));
		chirashi.setTimeShowPermit(JsonUtil.getBoolean(result,
				Flier.TIME_SHOW_PERMIT));
		chirashi.setContentURI(JsonUtil
				.getString(result, Flier.CONTENT_URI));
		// The thumbnail URL is the content URI plus a fixed image path, so it follows whatever
		// contentURI the server sent.
		chirashi.setThumbnailURI(chirashi.getContentURI()
				+ "/index/img/thumb/thumb_sp.jpg");
		
		String tickerStr = JsonUtil.getString(result, Flier.TICKER);
        if (TICKER_TODAY_LIMIT.equals(tickerStr)) {
            chirashi.setTicker(1);
        }
        else if (TICKER_TODAY_END.equals(tickerStr)) {
            chirashi.setTicker(2);
        }    
        else if (TICKER_NEW.equals(tickerStr)) {
            chirashi.setTicker(3);
        }
        else {
            chirashi.setTicker(0);
        }		
		
		chirashi.setPriority(JsonUtil.getInteger(result, Flier.PRIORITY));

		JSONArray shopArray = result.getJSONObject(Flier.SHOPS).getJSONArray(Flier.SHOP);
		ArrayList<Content.ContentShop> shops = new ArrayList<Content.ContentShop>(shopArray.length());

		for (int j = 0; j < shopArray.length(); j++) {
			JSONObject shopJson = shopArray.getJSONObject(j);
			Content.ContentShop shop = getShop(shopJson, favoriteShopIDs);
			if (shop != null) {
				shops.add(shop);
			}
		}
		if (shops.size() <= 0) {
			// カテゴリに一致する店舗がない場合はnullを返し、呼び出し側でチラシデータから除外する。
			return null;
		}
		// The first kept shop, in server order, becomes the current shop.
		chirashi.setCurrentShop(shops.get(0));
		chirashi.setShopList(shops);
		return chirashi;
	}

	private Content.ContentShop getShop(JSONObject shopJson,
			ArrayList<String> favoriteShopIDs) throws JSONException {
        // The category is compared as text: with mCategoryId 12, only shops whose categoryId
        // string is exactly "12" pass. Zero turns the filter off.
        if (mCategoryId != 0 && !String.valueOf(mCategoryId).equals(JsonUtil.getString(shopJson, Shop.CATEGORY_ID))) {
            // カテゴリIDによる抽出時に別のカテゴリのshopを含むchirashiがあればshopは除外する。
            return null;
        }
		
		Content.ContentShop returnShop = new Content.ContentShop();

		returnShop.setChirashiId(JsonUtil.getString(shopJson,
				Shop.CHIRASHI_ID));
		returnShop.setChirashiURL(JsonUtil
				.getString(shopJson, Shop.CHIRASHI_URL));

		String shopId = JsonUtil.getString(shopJson, Shop.ID);
		returnShop.setId(shopId);
		returnShop.setName(JsonUtil.getString(shopJson,
				Shop.NAME));
		returnShop.setCategoryId(JsonUtil.getString(shopJson, Shop.CATEGORY_ID));
		returnShop.setNewShopFlag(JsonUtil.getBoolean(shopJson,
				Shop.NEW_SHOP_FLAG));

		returnShop.setLatitude(JsonUtil.getDouble(shopJson,
				Shop.LATITUDE));
		returnShop.setLng(JsonUtil.getDouble(shopJson,
				Shop.LONGITUDE));
		// Only the exact string "1" turns coupon and minichira on; any other value, such as "0" or
		// "true", turns them off.
		returnShop.setCoupon("1".equals(JsonUtil.getString(shopJson, Shop.COUPON))?1:0);
		// ミニチラ 参照
		returnShop.setHasMini("1".equals(JsonUtil.getString(shopJson, Shop.MINICHIRA)));
		
		// A null favorites list marks every shop as not favorite.
		if (favoriteShopIDs!=null && favoriteShopIDs.contains(shopId)) {
			returnShop.setIsFavorite(true);
		} else {
			returnShop.setIsFavorite(false);
		}

		return returnShop;
	}

	/**
	 * Merges the page parsed into the mTemp fields and decides whether to fetch again; either
	 * exception marks the whole search as failed.
	 */
	@Override
	public void onResponse(String response, Exception exception) {
		if (exception != null || mExceptionOnDidLoad != null) {
			if (mAPIChirashiPostHolder != null) {
				mAPIChirashiPostHolder.endAPI(null);
			}
		} else {

			mAvailable = mTempAvailable;
			mReturned = mReturned + mTempReturned;

			mPageNumber = mTempPageNumber;
			mAddress = mTempAddress;
			mZipCode = mTempZipCode;

			if (mChirashiList == null) {
				mChirashiList = new ArrayList<Content>(mAvailable);
			}

			if (mThumbList == null) {
				mThumbList = new ArrayList<String>(mAvailable);
			}

			if (mAvailable > 0) {
				mChirashiList.addAll(mTempChirashiList);
				mThumbList.addAll(mTempThumbList);
			}

			mTempChirashiList = null;
			mTempThumbList = null;

			// Example: with available 30 and pages of 10, getContinue is called after the first
			// and second pages, and the search ends after the third, when returned reaches 30.
			if (mAvailable > mReturned) {
				getContinue();
			} else {
				if (mAPIChirashiPostHolder != null)
					mAPIChirashiPostHolder.endAPI(this);
			}
		}
	}

	/**
	 * Requests the page after the one the last response reported: if info said pageNumber 2, this
	 * asks for pageNumber=3, using the base URL and the same listeners.
	 */
	private void getContinue() {
		StringBuilder sURL = new StringBuilder(mUrlStrWithoutPageNumber)
				.append(APIChirashiPostJSON.API_KEY_PAGE_NUMBER).append(
						++mTempPageNumber);

		callGETBody(sURL.toString(), this, this);
	}

	public interface APIChirashiPostHolder {
		void endAPI(APIChirashiPostJSON chirashiFetcher);
	}

	public ArrayList<Content> getChirashiList() {
		return mChirashiList;
	}

	/**
	 * Renders the thumbnail URLs as an array of quoted strings, such as ["a","b"], or "[]" when
	 * there are none. It needs a completed successful response first, since mThumbList is created
	 * in onResponse.
	 */
	public String getTHumbListString() {
		int size = mThumbList.size();

		if (size < 1) {
			return "[]";
		}

		StringBuilder sbuf = new StringBuilder();

		sbuf.append("[");
		sbuf.append("\"").append(mThumbList.get(0)).append("\"");
		for (int i = 1; i < size; i++) {
			sbuf.append(",").append("\"").append(mThumbList.get(i)).append("\"");
		}
		sbuf.append("]");

		return sbuf.toString();
	}

	public int getAvailable() {
		return mAvailable;
	}

	public String getAddress() {
		return mAddress;
	}

	public String getZipCode() {
		return mZipCode;
	}

	public int getPageNumber() {
		return mPageNumber;
	}
	
	/**
	 * When a non-empty body is cached for the URL, parses it, calls onResponse directly with no
	 * network request and returns true. A parse error is passed to onResponse as its exception,
	 * which ends the search with endAPI(null).
	 */
	private boolean useApiCache(String Url)
	{
		String json;
		Exception exception =null;

		if ((json = apiCache.getCache(Url)) != null && StringUtils.isNotEmpty(json))
		{
			try {
				parseJSON(json);
			} catch (JSONException e) {
				exception = e;
			}
			// コールバックを呼んでおく
			onResponse(json, exception);
			return true;
		}
		return false;
	}

}
