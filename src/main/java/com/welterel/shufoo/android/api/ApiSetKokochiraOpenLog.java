/*
 * Sends a GET that logs one open event and expects no answer. The URL carries the bean's kokoId, a
 * hashed device id and, when the user is logged in, the member id. The request runs on a new
 * Thread, and only the HTTP status or exception is logged. A connect or socket timeout starts one
 * more attempt on a fresh thread, counted through mRetryCount, which deliverKokochiraOpenLog
 * resets to 0. The caller gets no result.
 */
package com.welterel.shufoo.android.api;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.welterel.shufoo.android.dao.DeviceIDDao;
import com.welterel.shufoo.android.logic.MyPageLogic;
import com.welterel.shufoo.android.util.HttpUtil;
import com.welterel.shufoo.android.util.Logger;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.http.HttpStatus;
import org.apache.http.conn.ConnectTimeoutException;

/**
 *オリジナルコードログ送信のAPIを投げるクラス.
 */
public class ApiSetKokochiraOpenLog {
    private static final String TAG = "ApiSetKokochiraOpenLog";
    /**
     * Reset on the calling thread and then read and incremented from the worker thread when a
     * timeout occurs.
     */
    private int mRetryCount;

    /**
     * タイムアウト時に再送するためExecuteメソッドを実施する.
     * パラメータでurl作成するためのメソッドを呼び出す.
     * urlを引数にExecuteメソッドを呼び出す.
     * @param context
     */
    public void deliverKokochiraOpenLog(Context context, LatestKokochiraDataBean bean) {
        // Nothing is sent when the network check fails or makeUrl returns null, that is, for a
        // null bean, an empty kokoId or a malformed URL.
        if (HttpUtil.checkDeviceNetWork(context, 0)) {
            URL url = makeUrl(context, bean);
            if (url != null) {
                mRetryCount = 0;
                execute(url);
            }
        }
    }

    /**
     * API叩くためのurlをStringBuilderを使って作成する.
     * @param context
     * @return
     */
    private URL makeUrl(Context context, LatestKokochiraDataBean lbean) {
        String suid;
        // Stays empty for a user who is not logged in, and the memberId parameter is then left
        // out.
        String memId = "";
        String url = "https://www.shufoo.net/api/smartphone/setKokochiraOpenLog.php?suid=%s&kokoId=%s";

        if (lbean != null && !TextUtils.isEmpty(lbean.getKokoId())) {
            MyPageLogic myPage = new MyPageLogic(context);
            if (myPage.isLogin()) {
                /**
                 * ログインしている時のみmemberIDが取れる＋ログインしてなければスルー
                 */
                memId = myPage.getMemberID();
            }
            //SUID取得 md5でハッシュ化
            String md5 = "0000000000000";
            // If MD5 is unavailable, the exception is swallowed and the preset value is used in
            // place of the hash.
            try {
                MessageDigest messageDigest = MessageDigest.getInstance("MD5");
                // The device id is turned into bytes with the platform default charset before
                // hashing.
                messageDigest.update(new DeviceIDDao().getDeviceId(context).getBytes());
                byte[] digest = messageDigest.digest();
                StringBuffer sb = new StringBuffer();
                for (int i = 0; i < digest.length; i++) {
                    // & 0xFF reads the byte as unsigned and the loop pads it to two digits. For
                    // example, -1 becomes "ff" and 10 becomes "0a", so the 16 digest bytes give 32
                    // hex characters.
                    String hex = Integer.toHexString(digest[i] & 0xFF);
                    while (hex.length() < 2) {
                        hex = "0" + hex;
                    }
                    sb.append(hex);
                }
                md5 = sb.toString();
            } catch (NoSuchAlgorithmException nsae) {
            }
            // The suid is the hash text followed by thirteen zeros, 45 characters when the hash
            // succeeded.
            suid = String.format("%s0000000000000", md5);
            StringBuilder request = new StringBuilder(String.format(url, suid, lbean.getKokoId()));
            if (!TextUtils.isEmpty(memId)) {
                // The member id is appended as given, after kokoId.
                request.append(String.format("&memberId=%s", memId));
            }
            try {
                // The full request URL, including suid and member id, goes to the debug log.
                Logger.debug("send OriginalLog : " + request.toString());
                return new URL(request.toString());
            } catch (MalformedURLException mue) {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * API叩くStringBuilderで作成したurlがnullじゃない時のみ叩く.
     * @param url
     */
    private void execute(final URL url) {
        new Thread() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                try {
                    conn = (HttpURLConnection) url.openConnection();
                    // Read and connect timeouts are each 60 000 ms.
                    conn.setReadTimeout(60 * 1000);
                    conn.setConnectTimeout(60 * 1000);
                    conn.setRequestMethod("GET");
                    // Redirects are not followed, so a 3xx reply is logged as a failure status.
                    conn.setInstanceFollowRedirects(false);
                    conn.setRequestProperty("User-Agent", HttpUtil.getShufooUserAgent());
                    conn.setRequestProperty("Accept-Encoding", "gzip, deflate");

                    // getResponseCode sends the request and waits for the status line; the body is
                    // never read.
                    int status = conn.getResponseCode();
                    if (HttpStatus.SC_OK != status) {
                        Log.d(TAG,"failure - http status code:" + status);
                    } else {
                        Log.d(TAG,"success - http status code:" + status);
                    }
                } catch (ConnectTimeoutException | SocketTimeoutException cte) {
                    Log.d(TAG,"failure - exception:" + cte.getMessage());
                    // Only the first timeout retries: the count goes from 0 to 1, and a timeout on
                    // the retry is just logged.
                    if (1 > mRetryCount) {
                        mRetryCount++;
                        execute(url);
                    }
                } catch (Exception e) {
                    Log.d(TAG,"failure - exception:" + e.getMessage());
                } finally {
                    if (conn != null) {
                        // The connection is released on every path, including after a retry thread
                        // has been started.
                        conn.disconnect();
                    }
                }
            }
        }.start();
    }
}
