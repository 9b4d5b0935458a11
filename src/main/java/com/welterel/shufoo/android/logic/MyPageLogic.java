/*
 * Manages point-service login state held in MyPageDao (member ID, auth key, favorite-sync flag,
 * temporary points) and builds the pntauth strings used for the point API and WebView cookies. A
 * user counts as logged in only when both the member ID and the auth key are non-null.
 * getLoginStatus asks APIPointService to check the credentials, and apiLoginStatus clears the
 * stored point data if they are rejected, then writes the pnt_auth and pnt_version cookies.
 * TempPoint fetches the server time and builds up a temporary point count while the user is logged
 * out.
 */
package com.welterel.shufoo.android.logic;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.welterel.shufoo.android.Common;
import com.welterel.shufoo.android.api.APIPointService;
import com.welterel.shufoo.android.api.APIServerTime;
import com.welterel.shufoo.android.dao.MyPageDao;

import java.util.Calendar;
import java.util.Date;

public class MyPageLogic implements APIPointService.APIPointServiceCallBack {
    private static final String API_HEADER = "?pntauth=";
    private static final String COOKIE_ID_NONE = "_none_";
    private static final String COOKIE_VERSION = "pnt_version=%s";
    private static final String COOKIE_HEADER = "pnt_auth=";
    private static final String COOKIE_FOOTER = "_Android_92";
    private MyPageDao mMyPageDao;
    private Context mContext;

    public MyPageLogic(Context context) {
        mContext = context;
        mMyPageDao = new MyPageDao(context);
    }

    public void getLoginStatus(){
        if (isLogin()) {
            // Yields the same string as makePntAuthForAPI in its logged-in form.
            String params = API_HEADER + Common.getSUID(mContext) + "_" +
                    getMemberID() + "_" +
                    getAuthKey() + COOKIE_FOOTER;
            new APIPointService(this).checkAuth(params);
        }
    }

    @Override
    public void apiLoginStatus(boolean isLogin){
        // Clearing before the cookie is built makes makePntAuth fall back to the logged-out form.
        if(!isLogin){
            deletePointData();
        }
        // Each cookie is synced right after it is set.
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setCookie("www.flyer-app.example", makePntAuth());
        CookieSyncManager.getInstance().sync();
        cookieManager.setCookie("www.flyer-app.example", makePntVersion());
        CookieSyncManager.getInstance().sync();
    }

    public boolean isLogin() {
        return (getMemberID() != null ) && (getAuthKey() != null);
    }
    /**
     * True while favorites have not yet been synced to the server.
     */
    public boolean needAction() {return (!getFavSyncStatus());
    }

    /**
     * ポイント一時付与
     */
    public void setTempPoint() {
        //ログイン時かつ一時保存値がない場合は不要.
        if (isLogin() && mMyPageDao.getTempPointPutTime() <= 0) {
            ;
        } else {
            // Runs when logged out, or when logged in with a saved put time above 0; in the latter
            // case serverTimeDidLoad resets it to 0 with a point of 1.
            TempPoint tempPoint = new TempPoint();
            tempPoint.set();
        }
    }

    /**
     * ポイント付与API用ヘッダー生成
     * @return Header for POINT API
     */
    public String makePntAuthForAPI() {
        // Logged in gives "?pntauth=" + SUID + "_" + member + "_" + key + "_Android_92"; logged
        // out gives SUID + "_none_" + points + "_Android_92" after the same prefix.
        return isLogin() ?
                API_HEADER + getPntauthLogin() :
                API_HEADER + getPntauthLogout();
    }

    /**
     * ポイント付与WEBサイト用ヘッダー生成
     * @return Header for POINT WebPage cookie setting
     */
    public String makePntAuth() {
        return isLogin() ?
                COOKIE_HEADER + getPntauthLogin() :
                COOKIE_HEADER + getPntauthLogout();
    }

    public String makePntVersion() {
        return String.format(COOKIE_VERSION, Common.getAppVer(mContext));
    }

    public String getPntauthLogin() {
        StringBuilder pntAuth = new StringBuilder();
        pntAuth.append(Common.getSUID(mContext));
        pntAuth.append("_");
        pntAuth.append(getMemberID());
        pntAuth.append("_");
        pntAuth.append(getAuthKey());
        pntAuth.append(COOKIE_FOOTER);
        return pntAuth.toString();
    }

    public String getPntauthLogout() {
        StringBuilder pntAuth = new StringBuilder();
        pntAuth.append(Common.getSUID(mContext));
        pntAuth.append(COOKIE_ID_NONE);
        // For example, with 5 temporary points the middle reads "_none_5".
        pntAuth.append(String.valueOf(mMyPageDao.getTemporaryPoint()));
        pntAuth.append(COOKIE_FOOTER);
        return pntAuth.toString();
    }

    public void setParam(String param) {
        String[] pntauthArray = param.split("_");
        // Requires at least four "_" parts: "a_b_123_k" stores member "123" and key "k", while
        // "none" or "0" in those positions clears the login instead.
        if (pntauthArray[2].equals("none") || pntauthArray[3].equals("0")) {
            deletePointData();
        } else {
            mMyPageDao.setMemberID(pntauthArray[2]);        //2:ユーザーID
            mMyPageDao.setAuthKey(pntauthArray[3]);         //3:PNT_AUTH
        }
    }

    public String getMemberID() {
        return mMyPageDao.getMemberID();
    }

    public String getAuthKey() {
        return mMyPageDao.getAuthKey();
    }

    public String getSecurtyID() {
        return mMyPageDao.getSecurtyID();
    }

    public void setSecurtyID(String securtyID) {
        mMyPageDao.setSecurtyID(securtyID);
    }


    public void setFavSyncStatus(boolean status) {
        mMyPageDao.setFavSyncStatus(status);
    }

    public boolean getFavSyncStatus() {
        return mMyPageDao.getFavSyncStatus();
    }

    /**
     * Resetting the sync flag to false makes needAction true, so the next push POST carries the
     * "login" action.
     */
    public void deletePointData() {
        mMyPageDao.deleteData("Point_Member_Id");
        mMyPageDao.deleteData("Point_Auth_key");
        setFavSyncStatus(false);
    }


    /**
     * サーバ時間を基に一時付与ポイントを更新する
     */
    public class TempPoint implements APIServerTime.ServerTimeHolder {
        /**
         * MAX_POINT caps the count, and LIMIT_DAYS is the gap after which it restarts.
         */
        private static final int MAX_POINT = 30;
        private static final int LIMIT_DAYS = 30;

        /**
         * Starts at 1, which is the value written when the gap exceeds LIMIT_DAYS.
         */
        private int point;

        public TempPoint() {
            point = 1;
        }

        public void set() {
            APIServerTime.getServerTime(this);
        }

        /****************************************************
         * サーバ時間取得後の一時付与ポイント更新
         * ログイン時
         *       一時付与ポイントを1、保存ポイント取得時間を0にして終了
         * 前回取得時間が未設定の場合
         *       一時付与ポイントを1、保存ポイント取得時間にサーバ取得時間を保存し終了
         * 前回取得時間がサーバ取得時間(0時)より前の場合
         *       30日を過ぎていれば一時付与ポイントを初期値に戻し、
         *       30日以内であれば最大30まで1を加算
         *       保存ポイント取得時間にサーバ取得時間を保存
         * @param error-未使用
         * @param serverTime-サーバ時間
         */
        @Override
        public void serverTimeDidLoad(Exception error, Date serverTime) {
            Calendar serverCalendar = null;

            // Without a server time nothing is updated; the error argument is never read.
            if (serverTime == null) {
                return;
            } else {
                Common.setTimeGap(mContext, serverTime);
                serverCalendar = Calendar.getInstance();
                // Truncating to local midnight allows at most one increment per calendar day: a
                // save at day 1, 00:00 and a server time of day 1, 10:00 give equal times, and no
                // branch below fires.
                serverCalendar.setTime(serverTime);
                //サーバ時間時刻を0時に設定
                serverCalendar.set(Calendar.HOUR_OF_DAY, 0);
                serverCalendar.set(Calendar.MINUTE, 0);
                serverCalendar.set(Calendar.SECOND, 0);
                serverCalendar.set(Calendar.MILLISECOND, 0);
            }

            //前回取得時間に30日加算した値
            Calendar lastCalendar = Calendar.getInstance();
            lastCalendar.setTimeInMillis(mMyPageDao.getTempPointPutTime());
            // lastCalendar is the saved time plus 30 days, and savedCalendar is the saved time
            // itself.
            lastCalendar.add(Calendar.DATE, LIMIT_DAYS);
            Calendar savedCalendar = Calendar.getInstance();
            savedCalendar.setTimeInMillis(mMyPageDao.getTempPointPutTime());

            // A logged-in user's count is reset to 1 with a put time of 0.
            if (isLogin()) {
                mMyPageDao.setTemporaryPoint(0, 1);
            } else if (mMyPageDao.getTempPointPutTime() == 0) {
                //前回取得時間が未設定
                mMyPageDao.setTemporaryPoint(serverCalendar.getTimeInMillis(), 1);
            } else if (savedCalendar.before(serverCalendar)) {
                //前回取得時間がサーバ時間より前の場合
                if (serverCalendar.after(lastCalendar)) {
                    //前回取得時間から30日を過ぎている場合
                    mMyPageDao.setTemporaryPoint(serverCalendar.getTimeInMillis(), point);
                } else {
                    //前回取得時間が30日以内の場合
                    point = mMyPageDao.getTemporaryPoint();
                    // Within 30 days the stored count rises by 1 up to 30, so 4 becomes 5 and 30
                    // stays 30. For example, a save on Jan 1 followed by a server day of Feb 5 is
                    // past Jan 31, so the count restarts at 1.
                    if (point < MAX_POINT) {
                        point++;
                    }
                    mMyPageDao.setTemporaryPoint(serverCalendar.getTimeInMillis(), point);
                }
            }
        }
    }
}
