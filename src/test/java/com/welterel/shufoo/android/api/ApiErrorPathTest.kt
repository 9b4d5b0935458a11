package com.welterel.shufoo.android.api

import com.welterel.shufoo.android.api.exception.InvalidApiResponseException
import com.welterel.shufoo.android.entities.Chirashi
import com.welterel.shufoo.android.viewparts.ChirashiViewHolder
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * APIBase3's failures: an HTTP error status, a body the parser can't read, a flyer's files that can't be fetched;
 * and APIBase's request that fails.
 */
@RunWith(RobolectricTestRunner::class)
class ApiErrorPathTest {

    @Test
    fun errorStatusReachesTheListenerAsInvalidApiResponse() {
        // version 1 of the service terms is not the current one: the server answers 400
        val param = APISetTerms.Parameter("suiderror", null, mapOf("service" to "1"))
        val error = answer<Exception?> { done -> APISetTerms().call(param) { e, _ -> done(e) } }
        assertTrue(error is InvalidApiResponseException)
    }

    @Test
    fun unreadableBodyIsReported() {
        val context = RuntimeEnvironment.getApplication()
        val error = answer<Exception?> { done ->
            APIShop(context, { _, e -> done(e) }, "1001", 1).start("https://www.shufoo.net/contents/appli_memo/memo_list.csv")
        }
        assertNotNull(error)
    }

    @Test
    fun flyerWhoseFilesCantBeFetchedIsReported() {
        // a host that doesn't resolve: contents.xml and link.xml both fail, the server time comes
        val chirashi = Chirashi().apply {
            contentURI_ = "https://unreachable.flyer-service.example/c/2001/"
            publishStartTime_ = "2000/01/01 00:00:00"
            publishEndTime_ = "2099/12/31 23:59:59"
        }
        val error = answer<Exception?> { done ->
            APIContents(object : ChirashiViewHolder {
                override fun contentsDidLoad(contents: Any?, exception: Exception?, argument: Any?) = done(exception)
                override fun onChirashiTimeOver() = done(null)
            }, chirashi).start()
        }
        assertNotNull(error)
    }

    @Test
    fun failedRequestReachesOnResponse() {
        // a host that doesn't resolve, by GET and by POST
        val url = "https://unreachable.flyer-service.example/api/"
        val get = answer<Exception?> { done ->
            object : APIBase() {
                init { doAPI(null, url) }
                override fun onResponse(error: Exception?, response: String?) = done(error)
            }
        }
        val post = answer<Exception?> { done ->
            object : APIBase() {
                init { doAPI(url, ArrayList()) }
                override fun onResponse(error: Exception?, response: String?) = done(error)
            }
        }
        assertNotNull(get)
        assertNotNull(post)
    }
}
