/*
 * Fires impression and click tracking requests for cross recommendations as background GETs and
 * looks only at the status code. Both deliver methods build the same query, differing only in the
 * type value, reset the instance's retry counter and hand the URL to execute. execute runs the
 * request on a new thread and retries once after an InterruptedIOException.
 */
package com.welterel.shufoo.android.api;

import android.content.Context;
import android.util.Log;

import com.welterel.shufoo.android.Common;
import com.welterel.shufoo.android.constants.Constants;
import com.welterel.shufoo.android.util.HttpUtil;
import com.welterel.shufoo.android.util.Logger;

import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * サーバにクロスレコメンドのインプレッションログ,クリックログを送信
 * レスポンスは無視します。
 *
 */
public class APICrossRecommendLog {
    private final static String TAG = "APICrossRecommendLog";

    // タイムアウト時のリトライ回数
    private static final int RETRY_COUNT = 1;

    /**
     * Shared by every request started from this instance; each deliver call sets it back to zero
     * before sending.
     */
    private int mRetryCount = 0;
    
    public APICrossRecommendLog(){}

    /**
     * Sends nothing when the network check fails, because url then stays null.
     */
    public void deliverRecommendImpLog(Context context, String crId,String categoryId,String shopId,String contentId){
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");

        URL url = null;
        if(HttpUtil.checkDeviceNetWork(context,0)) {

            String crmedia = "app_android";
            String suid = Common.getSUID(context);
            String load = sdf.format(calendar.getTime());//y年M月d日H時m分s秒
            // The current local time, formatted as yyyyMMddHHmmss, is appended as a bare query
            // item, so each URL differs by the second in which it was built.
            String urlStr = String.format("https://act.flyer-service.example/log/cross.gif?cr_id=%s&cr_media=%s&type=%s&suid=%s&category_id=%s&shop_id=%s&content_id=%s&%s",crId,crmedia,"imp",suid,categoryId,shopId,contentId,load);
            try {
                Logger.debug("send cross recommend imp Log: " + urlStr);
                url = new URL(urlStr);
            } catch (MalformedURLException e) {
                return;
            }
        }
        if (url != null) {
            mRetryCount = 0;
            execute(url);
        }
    }

    /**
     * Same as deliverRecommendImpLog except that the type parameter is click.
     */
    public void deliverRecommendClickLog(Context context, String crId,String categoryId,String shopId,String contentId){
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");

        URL url = null;
        if(HttpUtil.checkDeviceNetWork(context,0)) {

            String crmedia = "app_android";
            String suid = Common.getSUID(context);
            String load = sdf.format(calendar.getTime());//y年M月d日H時m分s秒
            String urlStr = String.format("https://act.flyer-service.example/log/cross.gif?cr_id=%s&cr_media=%s&type=%s&suid=%s&category_id=%s&shop_id=%s&content_id=%s&%s",crId,crmedia,"click",suid,categoryId,shopId,contentId,load);
            try {
                Logger.debug("send cross recommend click Log: " + urlStr);
                url = new URL(urlStr);
            } catch (MalformedURLException e) {
                return;
            }
        }
        if (url != null) {
            mRetryCount = 0;
            execute(url);
        }
   }
    /**
     * Each call starts a fresh thread, so the caller never blocks; a retry starts yet another
     * thread from inside the worker.
     */
    private void execute(final URL url) {
        // スレッドを起こしAPIを発行させる
        Thread thread = new Thread() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try{
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setReadTimeout(Constants.API_TIMEOUT);
                    connection.setConnectTimeout(Constants.API_TIMEOUT);
                    connection.setRequestMethod("GET");
                    // Redirects are not followed, so a 3xx reply is logged as a failure like any
                    // other non-200 code.
                    connection.setInstanceFollowRedirects(false);
                    connection.setRequestProperty("User-Agent", HttpUtil.getShufooUserAgent());
                    connection.setRequestProperty("Accept-Encoding", "gzip, deflate");
                    // getResponseCode performs the request; the response body is never read.
                    int statusCode = connection.getResponseCode();
                    if (statusCode != HttpURLConnection.HTTP_OK) {
                        Log.d(TAG, "failure - http status code:" + statusCode);
                    } else {
                        Log.d(TAG, "success - http status code:" + statusCode);
                    }
                } catch (InterruptedIOException e) {
                    Log.d(TAG, "failure - exception:" + e.getMessage());
                    // InterruptedIOException also covers socket timeouts; with RETRY_COUNT 1 a
                    // single retry follows the first such failure.
                    if(RETRY_COUNT > mRetryCount) {
                        mRetryCount++;
                        execute(url);
                    }
                } catch (Exception e) {
                    Log.d(TAG, "failure - exception:" + e.getMessage());
                } finally {
                    // Runs after success, failure or the start of a retry, releasing this
                    // attempt's connection.
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        };
        thread.start();
    }
}
