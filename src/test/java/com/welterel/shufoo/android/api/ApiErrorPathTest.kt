package com.welterel.shufoo.android.api

import com.welterel.shufoo.android.api.exception.InvalidApiResponseException
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** APIBase3's two failures: an HTTP error status and a body the parser can't read. */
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
}
