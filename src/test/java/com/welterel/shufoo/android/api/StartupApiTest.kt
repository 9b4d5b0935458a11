package com.welterel.shufoo.android.api

import com.welterel.shufoo.android.api.mapper.GetTermsMapper
import com.welterel.shufoo.android.api.mapper.SetTermsMapper
import com.welterel.shufoo.android.entities.PostAd
import com.welterel.shufoo.android.entities.UpdateInfoBean
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Date

/** What the splash asks the servers. */
@RunWith(RobolectricTestRunner::class)
class StartupApiTest {

    @Test
    fun updateListServerTimeAndPremiumPanel() {
        val update = answer<Pair<List<UpdateInfoBean>?, Boolean>> { done ->
            APIShufooUpdate { list, favoriteCount, e -> assertNull(e); done(list to favoriteCount) }
        }
        assertEquals(listOf("1.1.0", "1.0.0"), update.first!!.map { it.version })
        assertTrue(update.second)

        val time = answer<Date> { done -> APIServerTime.getServerTime { e, d -> assertNull(e); done(d) } }
        assertTrue(Math.abs(time.time - System.currentTimeMillis()) < 60000)

        // newest start first; the page's Last-Modified is its start time
        val ads = answer<List<PostAd>?> { done -> APIPostAd { e, list -> assertNull(e); done(list) }.start() }
        assertEquals(2, ads!!.size)
        assertTrue(ads[0].publishStartTime.after(ads[1].publishStartTime))
        assertEquals(ads[1].publishStartTime, ads[1].lastModified)
    }

    @Test
    fun termsAreAskedUntilAgreed() {
        val terms = answer<GetTermsMapper> { done -> APIGetTerms().call("suidterms", "") { e, m -> assertNull(e); done(m!!) } }
        assertEquals(listOf("service", "privacy", "point"), terms.terms.item.map { it.type })

        val param = APISetTerms.Parameter.fromUrl("https://www.flyer-service.example" + terms.path, "suidterms", null)
        val set = answer<SetTermsMapper> { done -> APISetTerms().call(param) { e, m -> assertNull(e); done(m!!) } }
        assertEquals("ok", set.result)

        val again = answer<GetTermsMapper> { done -> APIGetTerms().call("suidterms", "") { _, m -> done(m!!) } }
        assertTrue(GetTermsMapper.isEmptyTerms(again))
    }
}
