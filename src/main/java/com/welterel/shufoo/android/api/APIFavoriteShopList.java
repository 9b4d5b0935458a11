/*
 * Fetches the favourite shops as JSON, using the login token, and parses them into shopList and
 * mNewChirashiCount, then reports to the listener given at construction. start builds the request
 * URL with the token from MyPageLogic. callAPI sends it through callGETBody with this object as
 * the body listener, and onResponse parses the body and then calls the listener with null or the
 * exception. Separately, static helpers keep a day-granular last-check timestamp, a new-chirashi
 * count and a watched flag in the default shared preferences.
 */
package com.welterel.shufoo.android.api;

import android.content.Context;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.welterel.shufoo.android.logic.MyPageLogic;
import com.welterel.shufoo.android.util.Logger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * お気に入り一覧取得APIを介した。 <BR>
 * javadocにセットアップで呼ぶメソッドの順序を記述しているので守ってください。 <BR>
 */
public class APIFavoriteShopList extends APIBase3
					implements APIBase3.BodyListener {
	
	public interface APIFavoriteShopListListener {
		/**
		 * お気に入り一覧通信が終わった時に呼ばれるコールバック <BR>
		 * 
		 * @param favoriteShopList
		 *            呼び出したインスタンス
		 * @param exception
		 *            通信・解析エラー時のException、正常ならnull
		 */
		public void endAPIFavoriteShopListListener(
						APIFavoriteShopList favoriteShopList, Exception exception);
	}
	
	// ***********お気に入り新着チラシ
	/** お気に入り新着チラシ情報保存用キー */
	private static final String KEY_FAV_CHIRASHI_LAST_CHECK_DATE = "key_fav_chirashi_last_check_date_";
	/**
	 * These preference keys are used exactly as written; nothing in this class appends a suffix to
	 * them.
	 */
	private static final String KEY_FAV_CHIRASHI_COUNT = "key_fav_chirashi_count_";
	private static final String KEY_FAV_CHIRASHI_WATCHED = "key_fav_chirashi_watched_";
	// ***********
	
	// ***********API情報系
	public static final String S_INFO_KEY_VALUE_SHOP = "shop";
	/**
	 * start(String) recognises only these two values; any other value leaves the info parameter
	 * empty.
	 */
	public static final String S_INFO_KEY_VALUE_CHIRASHI = "chirashi";
	// ***********
	
	/** このクラスのイニシャライズに必ず渡して！！ */
	private APIFavoriteShopListListener mListener;
	/** このクラスのインスタンス */
	private final APIFavoriteShopList self = this;
	/** 呼び出し元Context */
	private Context mContext;

	// ここから結果に入っているもの
	
	// ***お気に入り店舗をまとめる構造体
	public static class ShopListBean {
		/** お店のID */
		public String shopId;
		/** お店の名前 */
		public String shopName;
		/** ミニチラシ表示(0:非表示、1:今日限り、2:間もなく終了、3:最新) */
		public int ticker;
		/** leafletが新しくなった時に通知を出すかどうか */
		public boolean noticePush;
	}
	
	/**
	 * APIを叩いて通信した結果のお店データの配列。 <BR>
	 * 結果が何もなかった時や通信が途中で失敗した時など中にデータがない可能性の方が大いので使う人の保証はなし <BR>
	 */
	public ArrayList<ShopListBean> shopList;
	/**
	 * Set to zero only here in the constructor and incremented while shops are parsed, so a second
	 * start on the same instance adds to the earlier total.
	 */
	public int mNewChirashiCount;
	// ここまで
	
	public LatestKokochiraDataBean mLatestKokochiraDataBean;

	/**
	 * インスタンスを初期化する <BR>
	 * 
	 * @param context
	 *            このインスタンスを使う呼び出し元Context
	 * @param listener
	 *            通信が終わった時に呼ばれるコールバック
	 *            <I>[nullを渡した場合IllegalArgumentExceptionを投げます]</I>
	 */
	public APIFavoriteShopList(Context context, APIFavoriteShopListListener listener) {
		// Null is rejected here because onResponse calls the listener without checking it.
		if (listener == null)
			throw new IllegalArgumentException("listenerはnull以外で設定してください");
		
		mNewChirashiCount = 0;

		// 初期化
		mContext = context;
		mListener = listener;
	}

	/**
	 * お気に入り一覧取得APIを叩きます <I>[注意] *初期化前にスタートしてはいけません</I> <BR>
	 * <I>[注意] *通信は別スレッドで行われるのでスタートメソッドを呼んだらその後に結果を受け取るコールバックが呼ばれます</I>
	 */
	public final void start() {
		MyPageLogic myPageLogic = new MyPageLogic(mContext);
		String url = "https://www.shufoo.net/pnt/api/favoriteShopList.php?responseFormat=json&pntauth="
				+ myPageLogic.getPntauthLogin();
		// The request runs on another thread, and the result arrives later in onResponse.
		callAPI(url);
	}

	public final void start(String info) {
		StringBuilder sb = new StringBuilder();
		sb.append("https://www.shufoo.net/pnt/api/favoriteShopList.php");
		sb.append("?responseFormat=json");

		MyPageLogic myPageLogic = new MyPageLogic(mContext);
		sb.append("&pntauth=" + myPageLogic.getPntauthLogin());

		// info= is always appended, so an unrecognised value sends an empty parameter; for
		// example, start("x") ends the URL with &info=.
		sb.append("&info=");
		if (S_INFO_KEY_VALUE_SHOP.equals(info)) {
			sb.append(S_INFO_KEY_VALUE_SHOP);
		} else if (S_INFO_KEY_VALUE_CHIRASHI.equals(info)) {
			sb.append(S_INFO_KEY_VALUE_CHIRASHI);
		}

		callAPI(sb.toString());
	}

	/**
	 * APIを叩く <I>[注意] *初期化前にスタートしてはいけません</I>
	 */
	private final void callAPI(String url) {
		// Passing this as the BodyListener routes the body to onResponse below; the
		// background-thread hook does nothing.
		callGETBody(url, this, new WorkerListener() {
			
			@Override
			public void onGotResponseInBackgroundThread(String body, Exception exception) {
				// 今回はここを使わないけど、必要ならここで利用してね！
			}
		});
	}

	@Override
	public void onResponse(String body, Exception exception) {
		if (exception == null) {
			// An empty body is not reported as an error. The listener gets a null exception, and
			// shopList keeps its previous value, which is null before any parse.
			if (!TextUtils.isEmpty(body)) {
				JSONObject json;
				try {
					json = new JSONObject(body);
					parseJSON(json);
				} catch (JSONException e) {
					// A parse failure replaces the null network exception. shopList may be partly
					// filled, because parseJSON adds shops one at a time.
					exception = e;
				}
			}
			
		}
		
		mListener.endAPIFavoriteShopListListener(self, exception);
	}
	
	private final void parseJSON(JSONObject jsonObject) throws JSONException {
		shopList = new ArrayList<>();
		
		// getJSONObject throws if data is missing, and that reaches the listener as a
		// JSONException. A missing shop key instead leaves an empty list.
		JSONObject data = jsonObject.getJSONObject("data");
		// shop arrives either as an array or, for a single shop, as a bare object, so both shapes
		// are tried.
		JSONArray jsonArray = data.optJSONArray("shop");
		if (jsonArray != null) {
			// 複数のshopがある形
			int count = jsonArray.length();
			for (int i = 0; i < count; i++) {
				JSONObject o = jsonArray.getJSONObject(i);
				ShopListBean parsedData = parseShop(o);
				shopList.add(parsedData);
			}
		}
		else {
			// 1つのshopがある形 or ない形
			JSONObject o = data.optJSONObject("shop");
			if (o != null) {
				ShopListBean parsedData = parseShop(o);
				shopList.add(parsedData);
			}
		}
		
	}
	
	private final ShopListBean parseShop(JSONObject jsonObject) throws JSONException {
		ShopListBean result = null;
		
		// getString throws if id is absent, and an empty id is rejected too; either case aborts
		// the whole parse.
		String id = jsonObject.getString("id");
		if (TextUtils.isEmpty(id))
			throw new JSONException("idのないshopオブジェクト");
		result = new ShopListBean();
		result.shopId = id;
		
		result.shopName = jsonObject.optString("name", "");
		result.noticePush = jsonObject.optBoolean("noticePush", false);
		// chirashis also comes as an array or a single object. The single object is wrapped in an
		// array so that one loop handles both shapes.
		if (jsonObject.has("chirashis")) {
			JSONArray jsonArray = jsonObject.optJSONArray("chirashis");
			if (jsonArray == null) {
				// 1つのchirashiがある形
				jsonArray = new JSONArray();
				JSONObject single = jsonObject.optJSONObject("chirashis");
				if (single != null)
					jsonArray.put(single);
			}
			int count = jsonArray.length();
			// Each chirashi overwrites ticker, so the last one wins: for [new, todayLimit], ticker
			// ends as 1 while mNewChirashiCount still rises by one.
			for (int i = 0; i < count; i++) {
				JSONObject o = jsonArray.getJSONObject(i);
				String ticker = o.optString("ticker");
				if ("todayLimit".equals(ticker)) {
					result.ticker = 1;
				} else if ("todayEnd".equals(ticker)) {
					result.ticker = 2;
				} else if ("new".equals(ticker)) {
					result.ticker = 3;
					mNewChirashiCount++;
				} else { // 想定外のtickerの場合
					result.ticker = 0;
				}
			}
		}
		
		return result;
	}

	/**
	 * 指定した日付がお気に入り店舗の新着チラシデータを取得する権利があるかどうかチェックする <BR>
	 * 同日だとfalseが下ります <BR>
	 * 
	 * @param context
	 *            呼び出し元Context
	 * @param now
	 *            現在の日付
	 * @return お気に入り店舗の新着チラシデータを取得する権利があるかどうか */
	public static boolean checkFavNewChirashiPropriety(Context context, Date now) {
		// A missing timestamp reads as 0, so the first check returns true.
		long saveTimeStamp = PreferenceManager.getDefaultSharedPreferences(context).getLong(
							KEY_FAV_CHIRASHI_LAST_CHECK_DATE, 0);
		Calendar calendar = favNewChirashiDateFormat(context, now);
		Logger.debug("save date:" + saveTimeStamp + " now date:" + calendar.getTimeInMillis());
		// Both values are midnight in the default time zone. The result is true only when now
		// falls on a later calendar day than the saved one, and false for the same day or an
		// earlier one.
		return (saveTimeStamp < calendar.getTimeInMillis());
	}

	/**
	 * お気に入り店舗の新着チラシデータを取得した日付を保存する <BR>
	 * 
	*/
	public static void saveFavNewChirashiDate(Context context, Date date) {
		// 指定された日付をCalendarオブジェクトに代入
		Calendar calendar = favNewChirashiDateFormat(context, date);
		// commit writes synchronously, so the day is stored before this method returns.
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putLong(KEY_FAV_CHIRASHI_LAST_CHECK_DATE, calendar.getTimeInMillis()).commit();
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss", Locale.JAPANESE);
		Logger.debug("【更新】お気に入り新着チラシ取得日 = " + df.format(calendar.getTime()));
	}
	
	/** 【お気に入り新着チラシ取得日付】日付フォーマット */
	private static Calendar favNewChirashiDateFormat(Context context, Date date) {
		// 指定された日付をCalendarオブジェクトに代入
		Calendar calendar = Calendar.getInstance();
		// The time of day is cut off below; for example, 15:42 on a date becomes 00:00:00.000 of
		// that same date.
		calendar.setTime(date);
		
		// 時、分、秒、ミリ秒を切り捨て
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		
		return calendar;
	}
	
	/** お気に入り新着チラシ数を更新する <BR> */
	public static void updateFavNewChirashiCount(Context context, int newFavChirashiCount) {
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putInt(KEY_FAV_CHIRASHI_COUNT, newFavChirashiCount).commit();
		Logger.debug("【更新】お気に入り新着チラシ数 = " + newFavChirashiCount);
	}

	/** お気に入り新着チラシ数を取得する <BR> */
	public static int getFavNewChirashiCount(Context context) {
		// Returns 0 until updateFavNewChirashiCount has stored a value.
		int count = PreferenceManager.getDefaultSharedPreferences(context).getInt(
							KEY_FAV_CHIRASHI_COUNT, 0);
		Logger.debug("【取得】お気に入り新着チラシ数 = " + count);
		return count;
	}
	
	/** お気に入り新着チラシ閲覧記録を更新する <BR> */
	public static void updateFavNewChirashiWatched(Context context, boolean view) {
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putBoolean(KEY_FAV_CHIRASHI_WATCHED, view).commit();
		Logger.debug("【更新】お気に入り新着チラシ閲覧記録 = " + view);
	}

	/** お気に入り新着チラシ閲覧記録を取得する <BR> <i>updateFavNewChirashiWatchedを呼ぶ前にこのメソッドを呼ぶと必ずfalseを返す</i> */
	public static boolean getFavNewChirashiWatched(Context context) {
		boolean watched = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
							KEY_FAV_CHIRASHI_WATCHED, false);
		Logger.debug("【取得】お気に入り新着チラシ閲覧記録 = " + watched);
		return watched;
	}

}
