/*
 * Sends a GET that logs one push event and returns nothing to the caller. The URL is built from
 * the bean's kokoId, an MD5 of the device id and, for a logged-in user, the member id. The request
 * runs on its own Thread, and only the status or exception is written to the log. A timeout leads
 * to a single extra attempt on a new thread, tracked by mRetryCount, which deliverKokochiraPushLog
 * sets back to 0 each time.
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
 * こちらプッシュログ送信のAPIを送るクラス
 */
public class ApiSetKokochiraPushLog {
    private static final String TAG = "ApiSetKokochiraPushLog";
    /**
     * Shared by the calling thread, which resets it, and the worker threads, which raise it on a
     * timeout.
     */
    private int mRetryCount;

    /**
     * タイムアウト時に再送するためExecuteメソッドを実施する.
     * パラメータでurl作成するためのメソッドを呼び出す.
     * urlを引数にExecuteメソッドを呼び出す.
     * @param context
     */
    public void deliverKokochiraPushLog(Context context, LatestKokochiraDataBean lbean) {
        // Nothing happens without a network connection, or when makeUrl returns null for a null
        // bean, an empty kokoId or a malformed URL.
        if (HttpUtil.checkDeviceNetWork(context, 0)) {
            URL url = makeUrl(context, lbean);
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
        // Empty unless MyPageLogic reports a login, in which case the memberId parameter is
        // appended.
        String memId = "";
        String url = "https://www.shufoo.net/api/smartphone/setKokochiraPushLog.php?suid=%s&kokoId=%s";

        if (lbean != null && !TextUtils.isEmpty(lbean.getKokoId())) {
            MyPageLogic myPage = new MyPageLogic(context);
            if (myPage.isLogin()) {
                memId = myPage.getMemberID();
            }
            //一意のID作成
            String md5 = "0000000000000";
            // NoSuchAlgorithmException is swallowed, leaving the preset string as the hash part.
            try {
                MessageDigest messageDigest = MessageDigest.getInstance("MD5");
                // getBytes uses the platform default charset for the device id.
                messageDigest.update(new DeviceIDDao().getDeviceId(context).getBytes());
                byte[] digest = messageDigest.digest();
                StringBuffer sb = new StringBuffer();
                for (int i = 0; i < digest.length; i++) {
                    // Masking with 0xFF avoids negative values, and the loop left-pads to two
                    // digits. For example, byte 5 gives "05" and byte -16 gives "f0", for 32
                    // characters in all.
                    String hex = Integer.toHexString(digest[i] & 0xFF);
                    while (hex.length() < 2) {
                        hex = "0" + hex;
                    }
                    sb.append(hex);
                }
                md5 = sb.toString();
            } catch (NoSuchAlgorithmException nsae) {
            }
            // A fixed thirteen-zero suffix follows the hash, 45 characters when hashing worked.
            suid = String.format("%s0000000000000", md5);
            StringBuilder request = new StringBuilder(String.format(url, suid, lbean.getKokoId()));
            if (!TextUtils.isEmpty(memId)) {
                // The member id is added as a third query parameter exactly as returned.
                request.append(String.format("&memberId=%s", memId));
            }
            try {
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
                    // Each attempt may wait up to 60 000 ms to connect and 60 000 ms to read.
                    conn.setReadTimeout(60 * 1000);
                    conn.setConnectTimeout(60 * 1000);
                    conn.setRequestMethod("GET");
                    // A redirect reply is not followed and is logged as a non-200 failure.
                    conn.setInstanceFollowRedirects(false);
                    conn.setRequestProperty("User-Agent", HttpUtil.getShufooUserAgent());
                    conn.setRequestProperty("Accept-Encoding", "gzip, deflate");

                    // This call sends the request; the response body is ignored.
                    int status = conn.getResponseCode();
                    if (HttpStatus.SC_OK != status) {
                        Log.d(TAG,"failure - http status code:" + status);
                    } else {
                        Log.d(TAG,"success - http status code:" + status);
                    }
                } catch (ConnectTimeoutException | SocketTimeoutException cte) {
                    Log.d(TAG,"failure - exception:" + cte.getMessage());
                    // A timeout on the first attempt starts one retry on a new thread; a timeout
                    // on the retry only logs.
                    if (1 > mRetryCount) {
                        mRetryCount++;
                        execute(url);
                    }
                } catch (Exception e) {
                    Log.d(TAG,"failure - exception:" + e.getMessage());
                } finally {
                    if (conn != null) {
                        // disconnect runs on success, on failure and after a retry has been
                        // started.
                        conn.disconnect();
                    }
                }
            }
        }.start();
    }
}
