/*
 * Reads and stores the info push flag through MyPageDao and sends it to the push registration
 * server. updateServerInfoPushStatus runs AsyncAPI on the thread pool, which builds the same full
 * registration POST as the mini delivery sync but with the requested info flag. onPostExecute does
 * not store that flag locally; it only clears synced favorites for logged-in users and then calls
 * endAPI. Persisting the flag is left to setInfoPushStatus.
 */
package com.welterel.shufoo.android.logic;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.welterel.shufoo.android.Common;
import com.welterel.shufoo.android.dao.MyPageDao;
import com.welterel.shufoo.android.dao.PushDeliveryTimeDao;
import com.welterel.shufoo.android.entities.Favorite;
import com.welterel.shufoo.android.entities.MyArea;
import com.welterel.shufoo.android.services.MyFirebaseMessagingService;

import org.apache.http.HttpStatus;

import jp.co.belralor.android.maps.GeoPoint;
import jp.co.belralor.android.maps.MapUtil;

public abstract class MyPageInfoPushLogic {

    public static int getInfoPushStatus(Context context) {
        // A new MyPageDao is built on each call; the value is read from it each time.
        MyPageDao myPageDao = new MyPageDao(context);
        return myPageDao.getInfoPushStatus();
    }

    public static void setInfoPushStatus(Context context, int infoPushStatus) {
        MyPageDao myPageDao = new MyPageDao(context);
        myPageDao.setInfoPushStatus(infoPushStatus);
    }

    public void updateServerInfoPushStatus(Context context, int infoPushStatus) {
        new AsyncAPI(context, infoPushStatus).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * A non-static inner class, so onPostExecute can call the enclosing instance's endAPI.
     */
    private class AsyncAPI extends AsyncTask<Void, Void, Exception> {

        private Context mContext;
        private int mInfoPushStatus;

        public AsyncAPI(Context context, int infoPushStatus) {
            super();
            mContext = context;
            mInfoPushStatus = infoPushStatus;
        }

        @Override
        protected Exception doInBackground(Void[] voids) {
            Exception ex = null;
            try {
                String token = MyFirebaseMessagingService.getToken(mContext);
                // An empty token counts as a communication failure, and no request is made.
                if ("".equals(token)) {
                    throw new Exception("通信に失敗しました");
                }
                MyArea myArea = new MyAreaLogic().getMyArea(mContext);

                PackageManager packageManager = mContext.getPackageManager();
                PackageInfo packageInfo = packageManager.getPackageInfo(mContext.getPackageName(), PackageManager.GET_ACTIVITIES);
                String appVer = packageInfo.versionName;

                int nToday;
                int nTomorrow;
                double lat = 0;
                double lng = 0;
                // Stays "0" when there is no my area, so my-area push is reported as off even if
                // the stored flag is ON.
                String myAreaPush = "0";

                // -2 means "not set" and is sent as an empty string below.
                nToday = PushDeliveryTimeDao.getHourTypeToday(mContext, -2);
                nTomorrow = PushDeliveryTimeDao.getHourTypeTomorrow(mContext, -2);

                // Coordinates are converted from WGS to the Tokyo datum; with no area, lat and lng
                // stay 0 and both hour types become -1.
                if (null != myArea) {
                    Double wgsLat = myArea.getLat();
                    Double wgsLng = myArea.getLng();
                    GeoPoint wgsGeo = new GeoPoint(wgsLat, wgsLng);
                    GeoPoint tkyGeo = MapUtil.wgsToTky(wgsGeo);

                    lat = tkyGeo.lat;
                    lng = tkyGeo.lng;
                    myAreaPush = MiniChirashiDeliveryLogic.getStringPushMyArea(mContext);
                } else {
                    nToday = -1;
                    nTomorrow = -1;
                }

                PushDeliveryTimeDao.PushParamListForPost paramListForPost = new PushDeliveryTimeDao.PushParamListForPost();
                paramListForPost.appVersion = appVer;
                paramListForPost.registrationID = token;
                paramListForPost.lat = "" + lat;
                paramListForPost.lng = "" + lng;
                paramListForPost.hourTypeToday = (-2 == nToday) ? "" : nToday + "";
                paramListForPost.hourTypeTomorrow = (-2 == nTomorrow) ? "" : nTomorrow + "";
                paramListForPost.miniMyAreaFlag = myAreaPush;
                paramListForPost.miniFavoriteFlag = FavoriteShopPushLogic.getFavoriteShopPushStatus(mContext)+"";
                // The requested value is sent, not the stored one.
                paramListForPost.infoFlag = mInfoPushStatus+"";
                paramListForPost.suid = Common.getSUID(mContext);

                paramListForPost.shops = Favorite.getFavoriteShopIDs();
                paramListForPost.setFavoriteSchedule(FavoriteShopPushLogic.getFavShopDeliveryTimeSchedule(mContext));

                MyPageLogic myPageLogic = new MyPageLogic(mContext);
                // Logged-in users add pntauth, plus a "login" action while favorites are unsynced.
                if (myPageLogic.isLogin()) {
                    paramListForPost.isLogin = true;
                    paramListForPost.pntauth = myPageLogic.getPntauthLogin();
                    if (myPageLogic.needAction()) {
                        paramListForPost.loggingIn = true;
                        paramListForPost.action = "login";
                    }
                }

                int status = Common.sendPostRequest(
                        "https://www.flyer-app.example/t/flyerapp/push/regist_userdata_android.php",
                        paramListForPost.getList()
                ).getStatusLine().getStatusCode();
                // A status other than 200 becomes an exception, so onPostExecute treats the call
                // as failed.
                if (HttpStatus.SC_OK != status) {
                    Log.w("shufoo", "" + status);
                    throw new Exception("通信に失敗しました");
                }
            } catch (Exception e) {
                // Returning the exception lets onPostExecute pass it to endAPI on the main thread.
                ex = e;
                e.printStackTrace();
            }
            return ex;
        }

        @Override
        protected void onPostExecute(Exception error) {
            // Even on success, the info flag itself is not written locally here.
            if(null == error) {
                MyPageLogic myPageLogic = new MyPageLogic(mContext);
                if (myPageLogic.isLogin()) {
                    if(Favorite.deleteAll(mContext)) {
                        //データをサーバーに送ったのでfavSyncStatusをtrueにしておく.
                        myPageLogic.setFavSyncStatus(true);
                    }
                }
            }
            endAPI(error);
        }
    }

    /**
     * Receives null after a 200 response, otherwise the exception raised in the background.
     */
    protected abstract void endAPI(Exception error);
}
