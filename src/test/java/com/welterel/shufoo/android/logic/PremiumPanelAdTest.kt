/*
 * Checks PostAdLogic's update check. The first check reports the ad as updated; once that ad is
 * stored with updateAd, the next check reports the same ad as not updated. The check helper turns
 * the holder's callback into a value by running the main looper until the callback has set result.
 */
package com.welterel.shufoo.android.logic

import com.welterel.shufoo.android.start.Launch
import com.welterel.shufoo.android.entities.PostAd
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PremiumPanelAdTest {

    private class Result(val updated: Boolean, val ad: PostAd?)

    private fun check(logic: PostAdLogic): Result {
        var result: Result? = null
        /**
         * An error handed to the holder becomes an AssertionError instead of a result.
         */
        val holder = PostAdLogic.PostAdUpdateHolder { e, updated, ad ->
            if (e != null) throw AssertionError(e)
            result = Result(updated, ad)
        }
        logic.checkAdUpdate(LogicTest.app(), holder)
        Launch.waitFor { result != null }
        return result!!
    }

    /** The published ad (not the future one) is new until it is stored; then the same ad is not new. */
    @Test
    fun publishedAdIsNewUntilStored() {
        val app = LogicTest.app()
        val logic = PostAdLogic()

        val first = check(logic)
        assertTrue(first.updated)
        // The ad whose URL ends in 7001.html is the one expected as published.
        assertTrue(first.ad!!.url.endsWith("/7001.html"))

        logic.updateAd(app, first.ad)
        val second = check(logic)
        assertFalse(second.updated)
        assertEquals(first.ad.url, second.ad!!.url)
    }
}
