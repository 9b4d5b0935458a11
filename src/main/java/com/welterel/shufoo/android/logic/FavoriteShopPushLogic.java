/*
 * Keeps the favorite-shop push settings for four time slots (morning, noon, evening, night) in
 * FavoriteShopDao. Turns them into a display label and a digit-packed schedule integer. Uploads
 * the device's push registration on a background AsyncTask; the payload includes the token, area
 * coordinates, hour types, flags, favorite ids and login data. On success it records the push
 * status, and while logged in it deletes local favorites and marks them synced. Subclasses receive
 * the outcome through endAPI.
 */
package com.welterel.shufoo.android.logic;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.welterel.shufoo.android.Common;
import com.welterel.shufoo.android.dao.FavoriteShopDao;
import com.welterel.shufoo.android.dao.PushDeliveryTimeDao;
import com.welterel.shufoo.android.entities.Favorite;
import com.welterel.shufoo.android.entities.MyArea;
import com.welterel.shufoo.android.services.MyFirebaseMessagingService;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

import java.util.Map;

import jp.co.belralor.android.maps.GeoPoint;
import jp.co.belralor.android.maps.MapUtil;

public abstract class FavoriteShopPushLogic {


    /**
     * The index order here lines up with FAV_SHOP_DELIVERY_TIME_STRING_LIST, which
     * getFavShopDeliveryTimeString relies on when picking labels.
     */
    private static final String[] FAV_SHOP_DELIVERY_TIME_KEY_LIST = {"morning", "noon", "evening", "night"};
    /**
     * Night comes first so that it becomes the most significant digit of the schedule integer.
     */
    private static final String[] FAV_SHOP_DELIVERY_TIME_KEY_LIST_REVERSE = {"night", "evening", "noon", "morning"};

    private static final String[] FAV_SHOP_DELIVERY_TIME_STRING_LIST = {"朝", "昼", "夕", "夜"};

    public static Map<String, Boolean> getFavShopDeliveryTime(final Context context) {
        return new FavoriteShopDao(context).getFavShopDeliveryTime();
    }

    /**
     * True if at least one of the four slots is on. The loop does not stop early, but the result
     * is the same.
     */
    public static boolean getFavShopDeliveryON(final Context context) {
        boolean return_val = false;
        final Map<String, Boolean> map = getFavShopDeliveryTime(context);

        for (String key : FAV_SHOP_DELIVERY_TIME_KEY_LIST) {
            if (map.get(key)) {
                return_val = true;
            }
        }
        return return_val;
    }

    /**
     * Example: with morning and evening on, the builder holds "朝 夕 ", and the trailing space is
     * cut to give "朝 夕". With every slot off, the result is "オフ".
     */
    public static String getFavShopDeliveryTimeString(final Context context) {
        String return_val = "";

        final Map<String, Boolean> map = getFavShopDeliveryTime(context);

        StringBuilder result         = new StringBuilder();

        int index = 0;

        for (String key : FAV_SHOP_DELIVERY_TIME_KEY_LIST) {
            if (map.get(key)) {
                result.append(FAV_SHOP_DELIVERY_TIME_STRING_LIST[index]);
                result.append(" ");
            }
            index++;
        }
        String RET_STRING = result.toString();

        // The builder is either empty or ends with a space, so exactly one branch applies.
        if (RET_STRING.equals("")) {
            return_val = "オフ";
        } else if (RET_STRING.endsWith(" ")) {
            return_val = RET_STRING.substring(0, RET_STRING.length() - 1);
        }

        return return_val;

    }

    public static int getFavShopDeliveryTimeSchedule(final Context context) {
        return makeFavSchedulePostParam(getFavShopDeliveryTime(context));
    }

    /**
     * Example: morning and night on gives "1001", which parses to 1001. Morning alone gives
     * "0001", which parses to 1. All off gives 0.
     */
    public static int makeFavSchedulePostParam(Map<String, Boolean> map) {

        StringBuilder result         = new StringBuilder();


        for (String key : FAV_SHOP_DELIVERY_TIME_KEY_LIST_REVERSE) {
            if (map.get(key)) {
                result.append("1");
            } else {
                result.append("0");
            }
        }

        // Leading zeros are lost in the parse, so the value is read as decimal digits by position,
        // not as a fixed-width string.
        return Integer.parseInt(result.toString());

    }

    public static void setFavShopDeliveryTimeAll(final Context context, boolean isMorning,
                                          boolean isNoon,
                                          boolean isEvening,
                                          boolean isNight) {

        final FavoriteShopDao favoriteShopDao = new FavoriteShopDao(context);
        favoriteShopDao.setFavShopDeliveryTime(isMorning, isNoon, isEvening, isNight);
    }

    /**
     * The call is an instance method so the result can reach the subclass's endAPI. It runs on the
     * shared thread-pool executor rather than the serial default.
     */
    public void updateServerPushStatus(Context context, int pushStatus) {
        AsyncAPI async = new AsyncAPI(context, pushStatus);
        async.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    abstract protected void endAPI(Exception exception);

    private class AsyncAPI extends AsyncTask<Void, Void, Exception> {
        private Context mContext;
        private int mPushStatus;
        public AsyncAPI(Context context, int status) {
            mContext = context;
            mPushStatus = status;
        }

        @Override
        protected Exception doInBackground(Void... params) {
            Exception exception = null;
            try {
                String token = MyFirebaseMessagingService.getToken(mContext);
                if ("".equals(token)) {
                    throw new Exception("通信に失敗しました");
                }
                MyArea myArea = new MyAreaLogic().getMyArea(mContext);
                //バージョン名の取得
                String version = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), PackageManager.GET_ACTIVITIES).versionName;
                double lat = 0.0D, lng = 0.0D;
                PushDeliveryTimeDao.getHourTypeFresh(mContext, -1);
                // -2 is the fallback used when no value is stored. It is sent as an empty string,
                // while any other value is sent as its number.
                int todayHourType = PushDeliveryTimeDao.getHourTypeToday(mContext, -2);
                int tomorrowHourType = PushDeliveryTimeDao.getHourTypeTomorrow(mContext, -2);
                String miniMyAreaFlag = "0";
                // Without a stored area, the coordinates stay 0.0, the mini area flag stays "0",
                // and both hour types are forced to -1.
                if (myArea != null) {
                    double wgsLat = myArea.getLat();
                    double wgsLng = myArea.getLng();

                    // Area coordinates go through MapUtil.wgsToTky before sending, so the posted
                    // lat and lng are the converted values.
                    GeoPoint mget = MapUtil.wgsToTky(new GeoPoint(wgsLat, wgsLng));
                    lat = mget.lat;
                    lng = mget.lng;
                    miniMyAreaFlag = MiniChirashiDeliveryLogic.getStringPushMyArea(mContext);
                } else {
                    todayHourType = -1;
                    tomorrowHourType = -1;
                }

                MyPageLogic logic = new MyPageLogic(mContext);

                //送信するパラメータの作成
                PushDeliveryTimeDao.PushParamListForPost paramListForPost = new PushDeliveryTimeDao.PushParamListForPost();
                paramListForPost.appVersion = version;
                paramListForPost.registrationID = token;
                paramListForPost.lat = lat + "";
                paramListForPost.lng = lng + "";
                paramListForPost.hourTypeToday = (-2 == todayHourType) ? "" : todayHourType + "";
                paramListForPost.hourTypeTomorrow = (-2 == tomorrowHourType) ? "" : tomorrowHourType + "";
                paramListForPost.miniMyAreaFlag = miniMyAreaFlag;

                // The requested status is sent as the mini favorite flag. It is saved locally only
                // after the server accepts it.
                paramListForPost.miniFavoriteFlag = String.valueOf(mPushStatus);
                paramListForPost.infoFlag = MyPageInfoPushLogic.getInfoPushStatus(mContext) + "";

                paramListForPost.suid = Common.getSUID(mContext);

                paramListForPost.shops = Favorite.getFavoriteShopIDs();
                // Uses the same packed integer as getFavShopDeliveryTimeSchedule, for example 1001
                // for morning and night.
                paramListForPost.setFavoriteSchedule(getFavShopDeliveryTimeSchedule(mContext));


                if (logic.isLogin()) {
                    paramListForPost.isLogin = true;
                    paramListForPost.pntauth = logic.getPntauthLogin();
                    // needAction adds a login action to the post only for a logged-in user.
                    if (logic.needAction()) {
                        paramListForPost.loggingIn = true;
                        paramListForPost.action = "login";
                    }
                }

                //送信
                String url = "https://www.flyer-app.example/t/app/push/regist_userdata_android.php";
                final HttpResponse result = Common.sendPostRequest(url, paramListForPost.getList());
                final int statusCode = result.getStatusLine().getStatusCode();
                // Any status other than 200 is treated as a failure, with the code logged under
                // the "shufoo" tag.
                if (HttpStatus.SC_OK != statusCode) {
                    Log.w("shufoo", "" + statusCode);
                    throw new Exception("通信に失敗しました");
                }
            } catch (Exception e) {
                exception = e;
                e.printStackTrace();
            }
            return exception;
        }

        @Override
        protected void onPostExecute(Exception exception) {
            // AsyncTask runs this on the main thread, so the DAO writes and endAPI happen there.
            if (exception == null) {
                //DBにプッシュ状態を記録する
                FavoriteShopPushLogic.setFavoriteShopPushStatus(mContext, mPushStatus);
                //DB削除は一気に
                final MyPageLogic logic = new MyPageLogic(mContext);
                // deleteAll is called only when logged in, because && short-circuits. The sync
                // flag is set only if that delete reports true, and getServerFavList then skips
                // the sync step.
                if (logic.isLogin() && Favorite.deleteAll(mContext)) {
                    //サーバー同期フラグを登録する
                    logic.setFavSyncStatus(true);
                }
            }
            // Called on both success and failure, with null meaning the upload and local updates
            // went through.
            endAPI(exception);
        }
    }

    public static int getFavoriteShopPushStatus(final Context context) {
        return new FavoriteShopDao(context).getFavoriteShopPushStatus();
    }

    public static void setFavoriteShopPushStatus(final Context context, final int status) {
        new FavoriteShopDao(context).setFavoriteShopPushStatus(status);
    }

}
