package com.welterel.shufoo.android.api

import com.welterel.shufoo.android.viewparts.ChirashiViewHolder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** A flyer's pages and links as the viewer loads them, and its view logs. */
@RunWith(RobolectricTestRunner::class)
class ViewerApiTest {

    private val context by lazy { RuntimeEnvironment.getApplication() }

    @Test
    fun contentsLinksAndLogs() {
        val shop = answer<APIShop> { done -> APIShop(context, { a, _ -> done(a) }, "1001", 1).start() }
        val chirashi = shop.mChirashiList[0]

        val contents = answer<APIContents> { done ->
            APIContents(object : ChirashiViewHolder {
                override fun contentsDidLoad(contents: Any?, exception: Exception?, argument: Any?) {
                    assertNull(exception)
                    done(contents as APIContents)
                }
                override fun onChirashiTimeOver() = fail("flyer 2001 is published")
            }, chirashi).start()
        }
        assertEquals(4, contents.totalPages)
        assertEquals(3, contents.containers()) // cover alone, then spreads
        assertTrue(contents.opSpreadIsRight)
        val links = contents.apiLink.getPageList_(2)
        assertEquals(listOf("https://www.flyer-service.example/shop/1001/?page=2&from=app", "tel:03-1111-0001"), links.map { it["adress"] })

        APILog(context, chirashi, true)
        val log = awaitRequest("/log/s.gif?")
        assertTrue(log, log.contains("shopid=1001&cid=3001") && log.endsWith("&fav=1"))
        APIChirashiViewerActionLog(context, chirashi, 3, false)
        assertTrue(awaitRequest("/log/u.gif?").contains("type=chirashivieweraction&cid=3001"))
    }
}
