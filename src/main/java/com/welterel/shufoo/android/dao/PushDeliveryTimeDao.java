/*
 * Builds the push-registration payload for this device and posts it to the server's user-data
 * registration endpoint, reporting the outcome to a subclass through endRead. Payloads come from
 * two builders: createInitialParam fills a PushParamForPost from stored hour types, the my-area
 * location, favourite and info flags and login state, and lets the caller override each field;
 * getParamByCurrentSetting fills a PushParamListForPost from current settings only, including the
 * favourite shop list. The setup and setShopId helpers then attach shop or notice ids to a
 * payload. Sending runs off the main thread, either on a plain Thread or through the AsyncAPI
 * task, and each path posts endRead back to the main thread.
 */
package com.welterel.shufoo.android.dao;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.welterel.shufoo.android.Common;
import com.welterel.shufoo.android.entities.Favorite;
import com.welterel.shufoo.android.entities.MyArea;
import com.welterel.shufoo.android.entities.PushParamForPost;
import com.welterel.shufoo.android.logic.FavoriteShopPushLogic;
import com.welterel.shufoo.android.logic.MiniChirashiDeliveryLogic;
import com.welterel.shufoo.android.logic.MyAreaLogic;
import com.welterel.shufoo.android.logic.MyPageInfoPushLogic;
import com.welterel.shufoo.android.logic.MyPageLogic;
import com.welterel.shufoo.android.services.MyFirebaseMessagingService;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;

import jp.co.belralor.android.maps.GeoPoint;
import jp.co.belralor.android.maps.MapUtil;

import org.apache.http.HttpStatus;
import org.apache.http.message.BasicNameValuePair;

public abstract class PushDeliveryTimeDao {
	
	/**
	 * Keys of the override map given to createInitialParam; a key that is present replaces the
	 * stored setting for that field.
	 */
	public enum PushParam {
		TODAY, DEKITATE, TOMORROW, MINICHIRA, FAVORITE, FAVORITE_SCHEDULE, INFO, NOTICE
	}
	
	/**
	 * Stores the token under RegistrationId with a synchronous commit; getRegId below does not
	 * read this key.
	 */
	public static void setRegId(final Context context, final String regId) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("RegistrationId", regId).commit();
	}
	
	/**
	 * Returns MyFirebaseMessagingService.getToken, the same source the builders try first.
	 */
	public static String getRegId(final Context context) {
		final String strRegId =  MyFirebaseMessagingService.getToken(context);
		
		return strRegId;
	} 
	
	/**
	 * Callers read the today and tomorrow types with defValue -2 as a "never stored" sentinel, and
	 * the fresh type with -1.
	 */
	private static final String KEY_HOUR_TYPE_TODAY		= "HourTypeToday";
	public static void setHourTypeToday(final Context context, int hourType) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(KEY_HOUR_TYPE_TODAY, hourType).commit();
	}
	public static int getHourTypeToday(final Context context, final int defValue) {
		return PreferenceManager.getDefaultSharedPreferences(context).getInt(KEY_HOUR_TYPE_TODAY, defValue);
	}
	
	private static final String KEY_HOUR_TYPE_FRESH		= "HourTypeFresh";
	public static void setHourTypeFresh(final Context context, int hourType) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(KEY_HOUR_TYPE_FRESH, hourType).commit();
	}
	public static int getHourTypeFresh(final Context context, final int defValue) {
		return PreferenceManager.getDefaultSharedPreferences(context).getInt(KEY_HOUR_TYPE_FRESH, defValue);
	}
	
	private static final String KEY_HOUR_TYPE_TOMORROW		= "HourTypeTomorrow";
	public static void setHourTypeTomorrow(final Context context, int hourType) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(KEY_HOUR_TYPE_TOMORROW, hourType).commit();
	}
	public static int getHourTypeTomorrow(final Context context, final int defValue) {
		return PreferenceManager.getDefaultSharedPreferences(context).getInt(KEY_HOUR_TYPE_TOMORROW, defValue);
	}
	
	/**
	 * Returns null when no token is available. Otherwise each field takes the map's value when its
	 * key is present and the stored setting when it is not. A null map acts as empty, so every
	 * field then comes from storage.
	 */
	public static PushParamForPost createInitialParam(final Context context, final Map<PushParam, Integer> map) {
		PushParamForPost result = null;
		
		Map<PushParam, Integer> localMap = (map == null) ?
				Collections.<PushParam, Integer>emptyMap() : map;
		
		// 最新トークンを取得
		String registrationId = MyFirebaseMessagingService.getToken(context);
		// Second lookup after an empty token; both lookups go through getToken.
		if (TextUtils.isEmpty(registrationId)) {
			//- 直近トークン -
			registrationId = getRegId(context);
			if (TextUtils.isEmpty(registrationId)) {
				// トークン取得できない場合、何もしないとする
				Log.w("shufoo", "Registration ID 取得前");
				return null;
			}
		}
		
		result = new PushParamForPost();
		result.registrationID	= registrationId;
		result.appVersion		= getAppVersion(context);
		
		MyArea myArea = new MyAreaLogic().getMyArea(context);
		
		// Hour types and location are built from storage only when a my-area exists.
		if (myArea != null) {
			result.hourTypeFresh = localMap.containsKey(PushParam.DEKITATE) ?
					String.valueOf(localMap.get(PushParam.DEKITATE)) : String.valueOf(getHourTypeFresh(context, -1));
			
			// The -2 sentinel becomes an empty string, e.g. no saved today type gives
			// hourTypeToday "". A map value of -2 is blanked the same way.
			int todayStatus = localMap.containsKey(PushParam.TODAY) ?
					localMap.get(PushParam.TODAY) : getHourTypeToday(context, -2);
			
			result.hourTypeToday = (todayStatus == -2) ? "" : String.valueOf(todayStatus);
			
			int tomorrowStatus = localMap.containsKey(PushParam.TOMORROW) ?
					localMap.get(PushParam.TOMORROW) : getHourTypeTomorrow(context, -2);
					
			result.hourTypeTomorrow = (tomorrowStatus == -2) ? "" : String.valueOf(tomorrowStatus);
			
				// The stored area coordinates are passed through MapUtil.wgsToTky, and the
				// converted values are what gets sent.
				final GeoPoint point = MapUtil.wgsToTky(
						new GeoPoint(myArea.getLat(), myArea.getLng()));
				result.lat = String.valueOf(point.lat);
				result.lng = String.valueOf(point.lng);
			
			result.miniMyAreaFlag = localMap.containsKey(PushParam.MINICHIRA) ?
					("" + String.valueOf(localMap.get(PushParam.MINICHIRA))) :
					MiniChirashiDeliveryLogic.getStringPushMyArea(context);
		
		} else {
			// 位置情報が取得できていない
			result.lat = "0";
			result.lng = "0";
			result.miniMyAreaFlag	= "0";
			
			result.hourTypeFresh	= "-1";
			result.hourTypeToday	= "-1";
			result.hourTypeTomorrow	= "-1";
		}
		
		// The favourite, schedule and info flags are filled whether or not a my-area exists.
		result.miniFavoriteFlag = localMap.containsKey(PushParam.FAVORITE) ?
				("" + String.valueOf(localMap.get(PushParam.FAVORITE))) :
					String.valueOf(FavoriteShopPushLogic.getFavoriteShopPushStatus(context));
		
		int favoriteScheduleStatus = localMap.containsKey(PushParam.FAVORITE_SCHEDULE) ?
				localMap.get(PushParam.FAVORITE_SCHEDULE) :
					FavoriteShopPushLogic.getFavShopDeliveryTimeSchedule(context);
		// Zero-padded to four ASCII digits, e.g. 930 gives "0930".
		result.favoriteSchedule = String.format(Locale.JAPAN, "%04d", favoriteScheduleStatus);
				
		result.infoFlag = localMap.containsKey(PushParam.INFO) ?
				("" + String.valueOf(localMap.get(PushParam.INFO))) :
					String.valueOf(MyPageInfoPushLogic.getInfoPushStatus(context));
				
		result.suid	= Common.getSUID(context);
		
		// マイページによる代理送稿
		MyPageLogic myPageLogic = new MyPageLogic(context);
		// pntauth is sent only while logged in, and action "login" is added only when needAction
		// also holds.
		if (myPageLogic.isLogin()) {
			result.isLogin	= true;
			result.pntauth	= myPageLogic.getPntauthLogin();
			if (myPageLogic.needAction()) {
				result.loggingIn	= true;
				result.action		= "login";
			}
		}

		
		return result;
	} // public static PushParamForPost createInitialParam()
	
	public static PushParamForPost setupShopNotice(Context context,
													PushParamForPost param,
													String addNotice,
													String delNotice) {
		// Exactly one of addNotice and delNotice must be non-null; otherwise null is returned
		// before any payload is built. A non-null but empty id leaves both notice lists untouched,
		// so the payload comes back as it was passed in.
		PushParamForPost post = param;
		
		if (addNotice != null && delNotice != null)
			return null;
		else if (addNotice == null && delNotice == null)
			return null;
		
		// 新規生成への対応
		if (post == null)
			post = createInitialParam(context, null);
		// A null param is replaced by a fresh createInitialParam result, which is itself null when
		// there is no token.
		if (post == null)
			return null;
		
		ArrayList<String> idList = new ArrayList<String>(1);
		
		if (!TextUtils.isEmpty(addNotice)) {
			idList.add(addNotice);
			post.addNotice = idList;
		}
		else if (!TextUtils.isEmpty(delNotice)) {
			idList.add(delNotice);
			post.delNotice = idList;
		}
		
		return post;
	}
	
	public static PushParamForPost setupAddShopId(Context context,
													PushParamForPost param,
													String shopId) {
		PushParamForPost post = param;
		
		// 新規生成への対応
		if (post == null)
			post = createInitialParam(context, null);
		if (post == null)
			return null;
		
		// Replaces any earlier shops list with a one-element list, so only this id is sent as
		// addshop.
		final ArrayList<String> shopIdList = new ArrayList<String>(1);
		shopIdList.add(shopId);
		post.shops = shopIdList;
		
		return post;
	}
	
	public static PushParamForPost setupDelShopId(Context context,
													PushParamForPost param,
													String shopId) {
		PushParamForPost post = param;
		
		// 新規生成への対応
		if (post == null)
			post = createInitialParam(context, null);
		if (post == null)
			return null;
		
		// Replaces any earlier delShops list with a list holding just this id.
		final ArrayList<String> shopIdList = new ArrayList<String>();
		shopIdList.add(shopId);
		post.delShops = shopIdList;
		
		return post;
	}
	
	/**
	 * Sends the payload on a new background thread and returns at once; the result reaches endRead
	 * on the main looper. Status 420 becomes FavoriteMaxExceedException and any other non-200
	 * status becomes a plain Exception, so endRead can tell the favourite limit apart with
	 * instanceof. post must be non-null because getList is called on it.
	 */
	public void updateServerDeliveryTime(PushParamForPost param) {
		final PushParamForPost post = param;
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					int statusCode = Common.sendPostRequest("https://www.flyer-service.example/push/regist_userdata_android.php",
							post.getList()).getStatusLine().getStatusCode();
					if (420 == statusCode) {
						throw new FavoriteMaxExceedException("お気に入り上限オーバー");
					} else if (HttpStatus.SC_OK != statusCode) {
						Log.w("shufoo", statusCode + "");
						throw new Exception("通信に失敗しました");
					}
				} catch (final Exception e) {
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							endRead(e);
						}
					});
					return;
					
				} catch (Throwable t) {
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							endRead(null);
						}
					});
					throw t;
				}
				
				// Reached only after a 200 response; endRead receives null.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						endRead(null);
					}
				});
			}
		}).start();
	}
	
	/**
	 * Thrown for status 420 from the registration endpoint, on both send paths.
	 */
	public static class FavoriteMaxExceedException extends Exception {
		public FavoriteMaxExceedException(String msg) {
			super(msg);
		}
	}
	
	/**
	 * サーバーへデータを送信し、サーバーに保存されてある、デバイスの配達時間を更新する
	 * @param	context
	 * @return	常に true が返される
	 */
	public boolean updateServerDeliveryTime(final Context context) {
		
		// With no lists, AsyncAPI sends the current settings with the stored favourite shop list
		// unchanged.
		AsyncAPI api = new AsyncAPI(context, this, null, null);
		
		api.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		
		return true;
	}
	/**
	 * サーバーへデータを送信し、サーバーに保存されてある、デバイスのお気に入り店舗のプッシュ情報を登録する
	 * @param	context
	 * @param	shop_id	プッシュ通知を登録したい店舗のショップID
	 * @return	常に true が返される
	 */
	public boolean updateServerDeliveryTimeWithShopId(final Context context, String shop_id) {
		
		// AsyncAPI assigns this list directly to shops, so the request carries only this id in
		// place of the stored favourite list.
		ArrayList<String> withShopIdList = new ArrayList<String>(Collections.singletonList(shop_id));
		AsyncAPI api = new AsyncAPI(context, this, withShopIdList, null);
		
		api.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		
		return true;
	}
	/**
	 * サーバーへデータを送信し、サーバーに保存されてある配信時間を更新します
	 * @param	context
	 * @param	shop_id_list	プッシュ通知を更新したい店舗のショップID
	 * @return	常に true が返される
	 */
	public boolean updateServerDeliveryTimeWithShopIds(final Context context, ArrayList<String> shop_id_list) {
		
		AsyncAPI api = new AsyncAPI(context, this, shop_id_list, null);
		
		api.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		
		return true;
	}
	
	/**
	 * サーバーへデータを送信し、サーバーに保存されてある、デバイスのお気に入り店舗のプッシュ情報を削除する
	 * @param	context
	 * @param	shop_id	プッシュ通知を削除したい店舗のショップID
	 * @return	常に true が返される
	 */
	public boolean updateServerDeliveryTimeWithoutShopId(final Context context, String shop_id) {
		
		ArrayList<String> withoutShopIdList = new ArrayList<String>(Collections.singletonList(shop_id));
		// A non-empty removal list is sent as delshop, and shops is emptied for that request.
		AsyncAPI api = new AsyncAPI(context, this, null, withoutShopIdList);
		
		api.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		
		return true;
	}
	/**
	 * サーバーへデータを送信し、サーバーに保存されてある、デバイスのお気に入り店舗のプッシュ情報を削除する
	 * @param	context
	 * @param	shop_id_list	プッシュ通知を削除したい店舗のショップID
	 * @return	常に true が返される
	 */
	public boolean updateServerDeliveryTimeWithoutShopIds(final Context context, ArrayList<String> shop_id_list) {
		
		AsyncAPI api = new AsyncAPI(context, this, null, shop_id_list);
		
		api.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		
		return true;
	}
	
	
	/**
	 * Builds the payload from current settings and sends one notice change. addNotice wins when
	 * both ids are non-empty. Nothing is sent when both are empty or when no token is available.
	 */
	public void updateNoticeStatus(final Context context, final String addNotice, final String delNotice) {
		PushParamListForPost instance = getParamByCurrentSetting(context);
		if (instance == null)
			return;
		
		ArrayList<String> idList = new ArrayList<String>(1);
		
		if (!TextUtils.isEmpty(addNotice)) {
			idList.add(addNotice);
			instance.addNotice = idList;
			new AsyncAPI(context, this, instance).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		else if (!TextUtils.isEmpty(delNotice)) {
			idList.add(delNotice);
			instance.delNotice = idList;
			new AsyncAPI(context, this, instance).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}
	
	/**
	 * Overwrites delShops with this single id and returns the same object for chaining.
	 */
	public static final PushParamListForPost setShopIdWithout(PushParamListForPost post, String shopId) {
		ArrayList<String> shopIdList = new ArrayList<String>();
		shopIdList.add(shopId);
		post.delShops = shopIdList;
		return post;
	}
	
	public static final PushParamListForPost setShopIdWith(PushParamListForPost post, String shopId) {
		// Replaces shops with the list that Favorite.getFavoriteShopIDsWith returns for shopId.
		post.shops = Favorite.getFavoriteShopIDsWith(shopId);
		return post;
	}
	
	
	/**
	 * Task behind the updateServerDeliveryTime overloads that take a Context, and behind
	 * updateNoticeStatus. It either receives a prepared payload or builds one in the background,
	 * applies the shop lists, posts the payload and reports to the owning dao.
	 */
	private class AsyncAPI extends AsyncTask<Void, Void, Void> {
		private Context						context_;
		private PushDeliveryTimeDao			pushDeliveryTimeDao_;
		private ArrayList<String>			withShopIdList_;
		private ArrayList<String>			withoutShopIdList_;
		private PushParamListForPost		post_;
		private Exception					ex_;
		
		public AsyncAPI(Context context, PushDeliveryTimeDao dao, ArrayList<String> with, ArrayList<String> without) {
			context_			= context;
			pushDeliveryTimeDao_	= dao;
			withShopIdList_		= with;
			withoutShopIdList_	= without;
			post_				= null;
		}
		
		public AsyncAPI(Context context, PushDeliveryTimeDao dao, PushParamListForPost postParam) {
			context_				= context;
			pushDeliveryTimeDao_	= dao;
			withShopIdList_			= null;
			withoutShopIdList_		= null;
			post_					= postParam;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			try {
				// The payload is built here, off the main thread. Without a token the task returns
				// before sending, leaving ex_ null, so endRead still receives null.
				if (post_ == null) {
					post_ = getParamByCurrentSetting(context_);
					if (post_ == null)
						return null;
				}
				
				// The removal list takes precedence: shops is emptied, so addshop is sent as an
				// empty string, and any with-list is ignored.
				if (withoutShopIdList_ != null && !withoutShopIdList_.isEmpty()) {
					post_.delShops	= withoutShopIdList_;
					post_.shops		= new ArrayList<String>();
				} else if (withShopIdList_ != null && !withShopIdList_.isEmpty()){
					post_.shops		= withShopIdList_;
				}
				
				int statusCode = Common.sendPostRequest("https://www.flyer-service.example/push/regist_userdata_android.php",
						post_.getList()).getStatusLine().getStatusCode();
				if (420 == statusCode) {
					throw new FavoriteMaxExceedException("お気に入り上限オーバー");
				} else if (HttpStatus.SC_OK != statusCode) {
					Log.w("shufoo", statusCode + "");
					throw new Exception("通信に失敗しました");
				}

			} catch (Exception e) {
				// Any failure, including FavoriteMaxExceedException, is kept in ex_ and handed to
				// endRead in onPostExecute.
				ex_ = e;
				e.printStackTrace();
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			// 送信成功時、ログイン中ならお気に入りの同期状態を更新
			if (ex_ == null && post_ != null) {
				// Runs on the main thread. Only a send that returned 200 leads here; the sync
				// status is set only when Favorite.deleteAll reports success.
				MyPageLogic logic = new MyPageLogic(context_);
				if (logic.isLogin() && Favorite.deleteAll(context_)) {
					logic.setFavSyncStatus(true);
				}
			}
			
			pushDeliveryTimeDao_.endRead(ex_);
		}
	}
	
	/**
	 * Fields default to empty strings or null lists, which getList sends as empty values.
	 */
	public static class PushParamListForPost {
		public String appVersion = "";
		public String registrationID = "";
		/**
		 * Fixed value; no setter changes it.
		 */
		private String deviceModel = "Android";
		public String lat = "";
		public String lng = "";
		public String hourTypeToday = "";
		public String hourTypeTomorrow = "";
		public String miniMyAreaFlag = "";
		public String miniFavoriteFlag = "";
		public String infoFlag = "";
		public String suid = "";
		public ArrayList<String> shops = null;
		public ArrayList<String> delShops = null;
		
		// マイページによる代理送稿
		public boolean isLogin = false;
		public String pntauth = "";
		public boolean loggingIn = false;
		public String action = "";
		
		public boolean delAll = false;
		
		//- お知らせコード通知対応 -
		public ArrayList<String> addNotice = null;
		public ArrayList<String> delNotice = null;
		
		/**
		 * Written only through setFavoriteSchedule, which stores four-digit text, e.g. 700 gives
		 * "0700".
		 */
		private String favoriteSchedule = "";
		
		public void setFavoriteSchedule(int favoriteSchedule) {
			this.favoriteSchedule = String.format(Locale.JAPAN, "%04d", favoriteSchedule);
		}

		/**
		 * Builds the form fields in a fixed order. Most values pass through URLEncoder with UTF-8,
		 * while devicetoken and favorite_schedule are added as they are. pntauth is added only
		 * when isLogin is set, and action only when loggingIn is set as well.
		 */
		public ArrayList<BasicNameValuePair> getList() throws UnsupportedEncodingException {
			final ArrayList<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>(15);

			list.add(new BasicNameValuePair("appversion"        , URLEncoder.encode(appVersion, "UTF-8")));
			list.add(new BasicNameValuePair("devicetoken"       , registrationID));
			list.add(new BasicNameValuePair("devicemodel"       , URLEncoder.encode(deviceModel, "UTF-8")));
			list.add(new BasicNameValuePair("deviceversion"     , URLEncoder.encode(Build.VERSION.RELEASE, "UTF-8")));
			list.add(new BasicNameValuePair("lat"               , URLEncoder.encode(lat, "UTF-8")));
			list.add(new BasicNameValuePair("lng"               , URLEncoder.encode(lng, "UTF-8")));
			list.add(new BasicNameValuePair("hour_type_today"   , URLEncoder.encode(hourTypeToday, "UTF-8")));
			list.add(new BasicNameValuePair("hour_type_tomorrow", URLEncoder.encode(hourTypeTomorrow, "UTF-8")));
			list.add(new BasicNameValuePair("favorite_flag"     , URLEncoder.encode(miniFavoriteFlag, "UTF-8")));
			list.add(new BasicNameValuePair("favorite_schedule"     , favoriteSchedule));
			list.add(new BasicNameValuePair("info_flag"         , URLEncoder.encode(infoFlag, "UTF-8")));
			list.add(new BasicNameValuePair("suid"              , URLEncoder.encode(suid, "UTF-8")));
			
			// お知らせコード通知対応 店舗単位でのノーティス通知
			list.add(new BasicNameValuePair("addnotice"			, URLEncoder.encode(concatWith_(addNotice), "UTF-8")));
			list.add(new BasicNameValuePair("delnotice"			, URLEncoder.encode(concatWith_(delNotice), "UTF-8")));
			
			list.add(new BasicNameValuePair("addshop", URLEncoder.encode(concatWith_(shops), "UTF-8")));
			
			// delAll sends the literal "all" in place of the joined delShops list.
			if (delAll) {
				list.add(new BasicNameValuePair("delshop", "all"));
			} else {
				list.add(new BasicNameValuePair("delshop", URLEncoder.encode(concatWith_(delShops), "UTF-8")));
			}
			
			// マイページによる代理送稿
			if (isLogin) {
				list.add(new BasicNameValuePair("pntauth", URLEncoder.encode(pntauth, "UTF-8")));
				if (loggingIn) {
					list.add(new BasicNameValuePair("action", URLEncoder.encode(action, "UTF-8")));
				}
			}
			
			return list;
		}

		/**
		 * Joins ids with "_", e.g. ["12","34"] gives "12_34"; a null or empty list gives "".
		 */
		private static final String concatWith_(ArrayList<String> items) {
			if (items == null)
				return "";

			StringBuilder sb = new StringBuilder();
			// Each id gets a trailing "_" and the last one is removed afterwards; the size check
			// keeps deleteCharAt away from an empty builder.
			if (items.size() > 0) {
				for (int i = 0, size = items.size(); i < size; i++) {
					sb.append(items.get(i)).append("_");
				}

				// 最後の区切り文字を削除
				sb.deleteCharAt(sb.length() - 1);
			}

			return sb.toString();
		}
	}
	
	/**
	 * リクエスト実行直前のパラメータを取得
	 */
	public static final PushParamListForPost getParamByCurrentSetting(final Context context) {
		// Returns null when neither token lookup yields a value; both lookups go through getToken.
		String registrationId = MyFirebaseMessagingService.getToken(context);
		if (TextUtils.isEmpty(registrationId)) {
			//- 直近トークン -
			registrationId = getRegId(context);
			if (TextUtils.isEmpty(registrationId)) {
				// トークン取得できない場合、何もしないとする
				Log.w("shufoo", "Registration ID 取得前");
				return null;
			}
		}
		
		MyArea myArea					= new MyAreaLogic().getMyArea(context);
		String lat = "", lng = "";
		String appVersion				= getAppVersion(context);
		// -2 marks "not stored" and becomes an empty string when the instance is filled below.
		int hourTypeToday				= getHourTypeToday(context, -2);
		int hourTypeTomorrow			= getHourTypeTomorrow(context, -2);
		
		String miniMyAreaFlag = "0";
		
		if (myArea != null) {
			double myAreaLat = myArea.getLat();
			double myAreaLng = myArea.getLng();
			
			final GeoPoint point = MapUtil.wgsToTky(
					new GeoPoint(myAreaLat, myAreaLng));
			lat = String.valueOf(point.lat);
			lng = String.valueOf(point.lng);
			
			miniMyAreaFlag = MiniChirashiDeliveryLogic.getStringPushMyArea(context);
			
		} else {
			// Without a my-area, coordinates are "0.0" rather than the "0" createInitialParam
			// uses, both hour types become -1, and miniMyAreaFlag stays "0".
			lat = "0.0";
			lng = "0.0";
			hourTypeToday = -1;
			hourTypeTomorrow = -1;
		}
		
		// 作成開始
		final PushParamListForPost instance = new PushParamListForPost();
		
		instance.appVersion					= appVersion;
		instance.registrationID				= registrationId;
		instance.lat						= lat;
		instance.lng						= lng;
		instance.hourTypeToday				= (-2 == hourTypeToday) ? "" : ("" + hourTypeToday);
		instance.hourTypeTomorrow			= (-2 == hourTypeTomorrow) ? "" : ("" + hourTypeTomorrow);
		instance.miniMyAreaFlag				= miniMyAreaFlag;
		instance.miniFavoriteFlag			= String.valueOf(FavoriteShopPushLogic.getFavoriteShopPushStatus(context));
		instance.infoFlag					= "" + MyPageInfoPushLogic.getInfoPushStatus(context);
		instance.suid						= Common.getSUID(context);
		// Sends the full favourite shop list; AsyncAPI may replace or empty it before posting.
		instance.shops						= Favorite.getFavoriteShopIDsOrderByIndexDesc();
		instance.setFavoriteSchedule(	 FavoriteShopPushLogic.getFavShopDeliveryTimeSchedule(context));
		
		// マイページによる代理送稿
		MyPageLogic myPageLogic = new MyPageLogic(context);
		if (myPageLogic.isLogin()) {
			instance.isLogin	= true;
			instance.pntauth	= myPageLogic.getPntauthLogin();
			if (myPageLogic.needAction()) {
				instance.loggingIn	= true;
				instance.action		= "login";
			}
		}
		
		return instance;
	} // public static final PushParamListForPost getParamByCurrentSetting()
	
	/**
	 * Returns the installed versionName, or "" when the package lookup throws
	 * NameNotFoundException.
	 */
	private static final String getAppVersion(final Context context) {
		String appVersionName = "";
		try {
			appVersionName = context.getPackageManager().getPackageInfo(
					context.getPackageName(),
					PackageManager.GET_ACTIVITIES).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return appVersionName;
	}
	
	/**
	 * Completion callback that both send paths invoke on the main thread, with the failure or
	 * null.
	 */
	protected abstract void endRead(Exception e);
}
