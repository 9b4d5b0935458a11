/*
 * All the work happens in the constructor. It reads the identity, member and area state on the
 * calling thread and picks one of four URL templates. It then hands the finished URL to a new
 * thread that opens the connection and logs the response status or the failure. Nothing is
 * returned or kept, so each instance makes exactly one request.
 */
package com.welterel.shufoo.android.api;

import android.content.Context;
import android.util.Log;

import com.welterel.shufoo.android.Common;
import com.welterel.shufoo.android.constants.Constants;
import com.welterel.shufoo.android.entities.Chirashi;
import com.welterel.shufoo.android.entities.MyArea;
import com.welterel.shufoo.android.logic.MyAreaLogic;
import com.welterel.shufoo.android.logic.MyPageLogic;
import com.welterel.shufoo.android.util.HttpUtil;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends the flyer view log (log/s.gif) once it is created: with the my-area position when one is
 * set and the member ID when logged in (Constants.URL_LOG*), plus fav=0|1. Fire and forget: only
 * the status is read.
 */
public class APILog {

    private static final String TAG = "APILog";

    public APILog(Context context, Chirashi chirashi, boolean favorite) {
        String suid = Common.getSUID(context);
        // The id is the SUID followed by the current epoch milliseconds, so views logged in
        // different milliseconds get different ids. For example, SUID "S" at 12345 ms gives
        // "S12345".
        String id = suid + System.currentTimeMillis();
        String alliance = "";
        String widget = "shufooapp_Android_" + Common.getAppVer(context);
        String member = new MyPageLogic(context).getMemberID();
        MyArea area = new MyAreaLogic().getMyArea(context);
        // An area counts only when it exists and both coordinates are non-null. This flag and a
        // non-null member ID together select one of the four templates below.
        boolean hasArea = area != null && area.getLat() != null && area.getLng() != null;

        String url;
        if (hasArea && member != null) {
            url = String.format(Constants.URL_LOG_WITH_AREA_LOGIN, id, suid, chirashi.shopId_, chirashi.contentId_,
                    area.getLat(), area.getLng(), alliance, widget, member);
        } else if (hasArea) {
            url = String.format(Constants.URL_LOG_WITH_AREA, id, suid, chirashi.shopId_, chirashi.contentId_,
                    area.getLat(), area.getLng(), alliance, widget);
        } else if (member != null) {
            url = String.format(Constants.URL_LOG_LOGIN, id, suid, chirashi.shopId_, chirashi.contentId_, alliance, widget, member);
        } else {
            url = String.format(Constants.URL_LOG, id, suid, chirashi.shopId_, chirashi.contentId_, alliance, widget);
        }
        // fav is appended after formatting, so it is the last parameter whichever template was
        // used.
        final String logUrl = url + "&fav=" + (favorite ? "1" : "0");

        new Thread() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(logUrl).openConnection();
                    connection.setReadTimeout(Constants.API_TIMEOUT);
                    connection.setConnectTimeout(Constants.API_TIMEOUT);
                    // Redirects are not followed, so a 3xx answer is just logged as its status.
                    // getResponseCode is the call that actually sends the request.
                    connection.setInstanceFollowRedirects(false);
                    connection.setRequestProperty("User-Agent", HttpUtil.getShufooUserAgent());
                    Log.d(TAG, "s.gif status " + connection.getResponseCode());
                } catch (Exception e) {
                    // Any failure, including a malformed URL or a timeout, only produces a debug
                    // log; the caller is not told.
                    Log.d(TAG, "s.gif failed: " + e.getMessage());
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        }.start();
    }
}
