/*
 * Sends a POST request with a Basic authentication header built from Define constants, writes the
 * parameter string as the body and parses a 200 response as a JSONObject. A non-200 status or any
 * caught failure yields null, and the connection is disconnected on every path that enters the
 * try.
 */
package jp.valnerio.utils

import android.util.Base64
import android.util.Log
import java.io.PrintStream
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import jp.valnerio.Define
import org.json.JSONObject

/**
 * HTTPのユーティリティ
 */
class HttpUtil {
    companion object {
        private const val TAG = "HttpUtil"

        /**
         * HttpURLConnectionを使って接続
         */
        internal fun postParameter(urlStr: String, param: String): JSONObject? {
            // URL construction and openConnection sit outside the try, so a malformed URL or an
            // opening failure is thrown to the caller rather than turned into null.
            val url = URL(urlStr)
            val con = url.openConnection() as HttpURLConnection

            try {
                // Basic 認証の（ユーザ名/パスワード）をBase64でエンコード
                val credentials = "${Define.ATBMS_SERVER_BASICAUTH_USER}:${Define.ATBMS_SERVER_BASICAUTH_PASS}"
                val headerValue = Base64.encodeToString(credentials.toByteArray(), Base64.NO_WRAP)
                // Basic 認証のヘッダを付ける
                con.setRequestProperty("Authorization", "Basic $headerValue")
                con.requestMethod = "POST"

                con.doOutput = true

                con.connect()
                val out = PrintStream(con.outputStream)
                out.print(param)
                out.close()

                val status = con.responseCode
                if (status != HttpURLConnection.HTTP_OK) {
                    return null
                }

                val strJSON = con.inputStream.bufferedReader().readText()
                LogUtil.d(TAG, "strJSON:$strJSON")

                // A body that is not valid JSON throws here and ends in null through the generic
                // catch below.
                return JSONObject(strJSON)

            } catch (e: SocketTimeoutException) {
                LogUtil.w(TAG, "タイムアウト: $urlStr")
            } catch (e: ConnectException) {
                LogUtil.w(TAG, "接続できませんでした: $urlStr")
            } catch (e: Exception) {
                // Unlike the two branches above, this one calls Log directly, so it is written
                // even while LogUtil output is switched off.
                Log.w(TAG, e.message.toString())
            } finally {
                con.disconnect()
            }

            return null
        }
    }
}
