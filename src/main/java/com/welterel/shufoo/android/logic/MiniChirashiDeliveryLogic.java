/*
 * Keeps the "mini my-area" push flag (ON/OFF) in the default SharedPreferences and syncs it with
 * the push registration server. updateServerMiniChirashiDeliveryStatus runs AsyncAPI on the thread
 * pool. The background step gathers the messaging token, my area, app version, hour types, other
 * push flags and login data into one POST. onPostExecute writes the new flag locally only when no
 * exception was returned, so the stored value changes only after the server answered 200. It then
 * passes null or the exception to the subclass's endAPI.
 */
package com.welterel.shufoo.android.logic;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.welterel.shufoo.android.Common;
import com.welterel.shufoo.android.dao.PushDeliveryTimeDao;
import com.welterel.shufoo.android.entities.Favorite;
import com.welterel.shufoo.android.entities.MyArea;
import com.welterel.shufoo.android.services.MyFirebaseMessagingService;

import org.apache.http.HttpStatus;

import jp.co.belralor.android.maps.GeoPoint;
import jp.co.belralor.android.maps.MapUtil;

public abstract class MiniChirashiDeliveryLogic {
    public static final int ON = 1;
    public static final int OFF = 0;

    public static boolean shouldPushMyArea(Context context) {
        // A missing key reads as ON, so my-area push counts as enabled until it is explicitly
        // turned off.
        return ON == MiniChirashiDeliveryDao.getMiniMyAreaDeliveryStatus(context);
    }

    public static String getStringPushMyArea(Context context) {
        // Gives the stored int as text, for example "1" for ON, in the form the push POST
        // parameters use.
        return "" + MiniChirashiDeliveryDao.getMiniMyAreaDeliveryStatus(context);
    }


    /**
     * Writes the preference only; the server is not told.
     */
    public static void updateMiniDeliveryStatus(Context context, int myAreaStatus) {
        MiniChirashiDeliveryDao.updateMiniDeliveryStatus(context, myAreaStatus);
    }

    public void updateServerMiniChirashiDeliveryStatus(Context context, int myAreaStatus) {
        new AsyncAPI(context, myAreaStatus).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Called from onPostExecute, on the main thread, with null after a successful sync.
     */
    protected abstract void endAPI(Exception error);

    /**
     * A non-static inner class, so it can call the enclosing instance's endAPI.
     */
    private class AsyncAPI extends AsyncTask<Void, Void, Exception> {
        private Context context_;
        private int myAreaStatus_;

        public AsyncAPI(Context context, int myAreaStatus) {
            super();
            this.context_ = context;
            this.myAreaStatus_ = myAreaStatus;
        }

        @Override
        protected Exception doInBackground(Void[] voids) {
            Exception ex = null;
            try {
                String token = MyFirebaseMessagingService.getToken(context_);
                // An empty token is treated as a communication failure, and no request is sent.
                if ("".equals(token)) {
                    throw new Exception("通信に失敗しました");
                }
                MyArea myarea = new MyAreaLogic().getMyArea(context_);

                PackageManager packageManager = context_.getPackageManager();
                PackageInfo packageInfo = packageManager.getPackageInfo(context_.getPackageName(), PackageManager.GET_ACTIVITIES);
                String appVer = packageInfo.versionName;

                int nToday;
                int nTomorrow;
                double lat = 0;
                double lng = 0;

                // The returned value is not used.
                PushDeliveryTimeDao.getHourTypeFresh(context_, -1);
                // -2 is the "not set" default; it becomes an empty parameter below.
                nToday = PushDeliveryTimeDao.getHourTypeToday(context_, -2);
                nTomorrow = PushDeliveryTimeDao.getHourTypeTomorrow(context_, -2);

                // My-area coordinates are converted from WGS to the Tokyo datum before sending.
                // With no my area, lat and lng stay 0 and both hour types are forced to -1, so the
                // POST carries "0.0" and "-1".
                if (null != myarea) {
                    Double wgsLat = myarea.getLat();
                    Double wgsLng = myarea.getLng();
                    GeoPoint wgsGeo = new GeoPoint(wgsLat, wgsLng);
                    GeoPoint tkyGeo = MapUtil.wgsToTky(wgsGeo);

                    lat = tkyGeo.lat;
                    lng = tkyGeo.lng;
                } else {
                    nToday = -1;
                    nTomorrow = -1;
                }

                PushDeliveryTimeDao.PushParamListForPost paramListForPost = new PushDeliveryTimeDao.PushParamListForPost();
                paramListForPost.appVersion = appVer;
                paramListForPost.registrationID = token;
                paramListForPost.lat = "" + lat;
                paramListForPost.lng = "" + lng;
                // The -2 sentinel is sent as ""; a stored 3 is sent as "3".
                paramListForPost.hourTypeToday = (-2 == nToday) ? "" : nToday + "";
                paramListForPost.hourTypeTomorrow = (-2 == nTomorrow) ? "" : nTomorrow + "";
                // The requested status is sent, not the stored one, which changes only after
                // success.
                paramListForPost.miniMyAreaFlag = "" + myAreaStatus_;
                paramListForPost.miniFavoriteFlag = FavoriteShopPushLogic.getFavoriteShopPushStatus(context_)+"";
                paramListForPost.infoFlag = MyPageInfoPushLogic.getInfoPushStatus(context_)+"";
                paramListForPost.suid = Common.getSUID(context_);

                paramListForPost.shops = Favorite.getFavoriteShopIDs();
                paramListForPost.setFavoriteSchedule(FavoriteShopPushLogic.getFavShopDeliveryTimeSchedule(context_));

                MyPageLogic myPageLogic = new MyPageLogic(context_);
                // Logged-in users also send pntauth; while favorites are not yet synced, the
                // request is also marked as a "login" action.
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
                // Any status other than 200 becomes an exception, so onPostExecute skips the local
                // update.
                if (HttpStatus.SC_OK != status) {
                    Log.w("shufoo", "" + status);
                    throw new Exception("通信に失敗しました");
                }
            } catch (Exception e) {
                // Failures are returned instead of thrown so that onPostExecute still runs and
                // reports them through endAPI.
                ex = e;
                e.printStackTrace();
            }
            return ex;
        }

        @Override
        protected void onPostExecute(Exception error) {
            if(null == error) {
                // Persists the new flag only now that the server has accepted it.
                MiniChirashiDeliveryLogic.updateMiniDeliveryStatus(context_, myAreaStatus_);
                MyPageLogic myPageLogic = new MyPageLogic(context_);
                if (myPageLogic.isLogin()) {
                    // For logged-in users, local favorites are deleted once they have been sent;
                    // the sync flag is set only if that deletion succeeded.
                    if(Favorite.deleteAll(context_)) {
                        //データをサーバーに送ったのでfavSyncStatusをtrueにしておく.
                        myPageLogic.setFavSyncStatus(true);
                    }
                }
            }
            endAPI(error);
        }
    }

    private static class MiniChirashiDeliveryDao {
        private static final String KEY_MINI_MY_AREA = "key_mini_my_area_";

        public static void updateMiniDeliveryStatus(Context context, int myAreaStatus) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = pref.edit();
            editor.putInt(KEY_MINI_MY_AREA, myAreaStatus);
            // commit writes synchronously, so a later read sees the new value.
            editor.commit();
        }

        public static int getMiniMyAreaDeliveryStatus(Context context) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            return pref.getInt(KEY_MINI_MY_AREA, ON);
        }
    }
}
