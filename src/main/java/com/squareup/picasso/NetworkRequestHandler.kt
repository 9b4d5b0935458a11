/*
 * Loads http and https images by turning the network-policy bit flags into a cache directive,
 * running a blocking call through the downloader's client, and returning the body source tagged
 * with whether it came from the network or the disk cache. Non-2xx responses and cached responses
 * with zero length close the body before throwing, and network responses with a positive length
 * post message 4 carrying that length to b's handler.
 */
package com.squareup.picasso

import com.google.android.gms.internal.ads.Kc
import download.Downloader
import httpcall.RealCall
import httpclient.CacheControl
import httpclient.OkHttpClient
import loader.Result
import android.net.NetworkInfo

class NetworkRequestHandler(val a: Downloader, val b: E_2) : RequestHandler() {
  override fun canHandleRequest(data: Request): Boolean {
    val scheme = data.uri.scheme
    return "http" == scheme || "https" == scheme
  }

  override fun load(request: Request, networkPolicy: Int): Result? {
    var cacheControl: CacheControl? = null
    // A policy of 0 leaves cacheControl null, so no Cache-Control header is set.
    if (networkPolicy != 0) {
      // OFFLINE wins: when its bit is set, NO_CACHE and NO_STORE are ignored.
      if ((networkPolicy and NetworkPolicy.OFFLINE.index) != 0) {
        cacheControl = CacheControl.FORCE_CACHE
      } else {
        val noCache = (networkPolicy and NetworkPolicy.NO_CACHE.index) != 0
        val noStore = (networkPolicy and NetworkPolicy.NO_STORE.index) != 0
        cacheControl = CacheControl(noCache, noStore, -1, -1, false, false, false, -1, -1, false, false, false, null)
      }
    }
    val requestBuilder = Kc(3)
    requestBuilder.B(request.uri.toString())
    if (cacheControl != null) {
      val cc = cacheControl.toString()
      // An empty directive string goes to x with the header name instead of being sent as an empty
      // value through n.
      if (cc.isEmpty()) {
        requestBuilder.x("Cache-Control")
      } else {
        requestBuilder.n("Cache-Control", cc)
      }
    }
    val newRequest = requestBuilder.d()
    val client = a.client as OkHttpClient
    val response = RealCall(client, newRequest).execute()
    val responseCode = response.code
    val body = response.body
    // Any code outside 200..299 fails, for example 304 or 404 throws "HTTP 304" or "HTTP 404".
    if (responseCode !in 200..299) {
      body.close()
      throw r_2("HTTP $responseCode")
    }

    // A missing cache response means the response came from the network.
    val loadedFrom = if (response.cacheResponse == null) Picasso.LoadedFrom.NETWORK else Picasso.LoadedFrom.DISK

    // A cached response without content is treated as a failure.
    if (loadedFrom == Picasso.LoadedFrom.DISK && body.contentLength() == 0L) {
      body.close()
      throw q_2("Received response with 0 content-length header.")
    }
    // A length of 0 or below, including an unknown length, posts nothing.
    if (loadedFrom == Picasso.LoadedFrom.NETWORK && body.contentLength() > 0L) {
      val contentLength = body.contentLength()
      val handler = b.b
      handler.sendMessage(handler.obtainMessage(4, contentLength))
    }
    return Result(body.source(), loadedFrom)
  }

  override fun b() = 2

  /**
   * A null NetworkInfo counts as usable.
   */
  override fun d(info: NetworkInfo?): Boolean {
    return info == null || info.isConnected
  }
}
