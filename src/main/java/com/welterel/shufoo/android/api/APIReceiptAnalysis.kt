/*
 * Sends receipt images to a server as a multipart form POST and wraps the reply body as an HTML
 * WebResourceResponse. A Parameter, filled in through its Builder, carries the URL, session and
 * fid values, user agent and image bytes into call. call builds the form and a client with
 * thirty-second timeouts that uses the shared cookie jar, then runs the request synchronously.
 * Cookies the server sets are copied into the WebView CookieManager and also kept in memory per
 * exact URL, so later calls on the same instance send them back.
 */
package com.welterel.shufoo.android.api

import androidx.annotation.WorkerThread
import android.webkit.CookieManager
import android.webkit.CookieSyncManager
import android.webkit.WebResourceResponse
import java.io.IOException
import java.io.UnsupportedEncodingException
import java.net.MalformedURLException
import java.util.concurrent.TimeUnit
import okhttp3.CacheControl
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

/**
 * レシート解析 API
 */
class APIReceiptAnalysis : APIBase3() {

    data class Parameter(
            val url: String,
            val sesId: String,
            val fid: String,
            val ua: String,
            val images: List<ByteArray>) {

        /**
         * Every field is lateinit, so build throws UninitializedPropertyAccessException unless all
         * five setters were called first.
         */
        class Builder {
            private lateinit var fid: String
            private lateinit var images: List<ByteArray>
            private lateinit var sesId: String
            private lateinit var ua: String
            private lateinit var url: String

            fun url(url: String): Builder {
                this.url = url
                return this
            }

            fun sesId(sesId: String): Builder {
                this.sesId = sesId
                return this
            }

            fun fid(fid: String): Builder {
                this.fid = fid
                return this
            }

            fun ua(ua: String): Builder {
                this.ua = ua
                return this
            }

            fun images(images: List<ByteArray>): Builder {
                this.images = images
                return this
            }

            fun build(): Parameter {
                return Parameter(url, sesId, fid, ua, images)
            }
        }
    }

    /**
     * Shared by every client this instance builds; the store is keyed by the full HttpUrl, so
     * saved cookies go back only to a request for an equal URL.
     */
    private val mCookieJar = object : CookieJar {
        private val cookieStore = HashMap<HttpUrl, List<Cookie>>()

        override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
            try {
                // An empty list returns before the put, so cookies stored earlier for this URL
                // stay in place.
                if (cookies.isEmpty()) {
                    return
                }
                val cookieManager = CookieManager.getInstance()
                for (cookie in cookies) {
                    // Every cookie is written under the same fixed host whatever the response
                    // URL's host was.
                    cookieManager.setCookie("receipt.flyer.example", cookie.toString())
                }
                CookieSyncManager.getInstance().sync()
            }
            catch (e: UnsupportedEncodingException) {
            }

            // Replaces any earlier list for this URL rather than merging with it.
            cookieStore.put(url, cookies)
        }

        override fun loadForRequest(url: HttpUrl): List<Cookie> {
            // An unseen URL yields an empty list, so the request goes out with no cookies.
            return cookieStore[url] ?: ArrayList<Cookie>()
        }
    }

    /**
     * Marked for a worker thread because execute blocks until the response headers arrive or a
     * timeout hits.
     */
    @WorkerThread
    fun call(param: Parameter): WebResourceResponse? {
        var response: WebResourceResponse? = null
        try {
            val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
            // Parts are numbered from one, so the third image goes out as image_3 named
            // image_3.jpg.
            param.images.forEachIndexed { index, bytes ->
                val i = index + 1
                builder.addFormDataPart("image_$i",
                        "image_$i.jpg",
                        RequestBody.create(MediaType.parse("image/jpeg"), bytes))
            }
            builder.addFormDataPart("SesID", param.sesId)
            builder.addFormDataPart("fid", param.fid)
            // page_id and next are always sent as "1".
            builder.addFormDataPart("page_id", "1")
            builder.addFormDataPart("next", "1")
            // A new client is built on every call, but all of them share mCookieJar.
            val client = OkHttpClient.Builder()
                    .connectTimeout(30L, TimeUnit.SECONDS)
                    .readTimeout(30L, TimeUnit.SECONDS)
                    .retryOnConnectionFailure(true)
                    .cookieJar(mCookieJar).apply {
                        setupSelfSignedCertificate(this)
                    }
                    .build()

            val request = Request.Builder()
                    .cacheControl( CacheControl.Builder().noCache().build())
                    .addHeader("User-Agent", param.ua)
                    .url(param.url)
                    .post( builder.build())
                    .build()
            // Any HTTP status that carries a body is passed on, so a server error page also
            // becomes a text/html response. The body stream is handed over unread.
            client.newCall(request).execute().run {
                body()?.run {
                    response = WebResourceResponse("text/html",
                            "UTF-8",
                            byteStream())
                }
            }
        }
        catch (e: MalformedURLException) {
            e.printStackTrace()
        }
        catch (e: IOException) {
            e.printStackTrace()
        }
        // Null when an IOException or MalformedURLException was caught or the response had no
        // body.
        return response
    }

    private fun setupSelfSignedCertificate(builder: OkHttpClient.Builder) {
    }

}
