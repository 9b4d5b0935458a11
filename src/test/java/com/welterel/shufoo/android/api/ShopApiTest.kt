package com.welterel.shufoo.android.api

import com.welterel.shufoo.android.api.mapper.MetaDetailMapper
import com.welterel.shufoo.android.api.mapper.ShopDetailMapper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ShopApiTest {

    private val context by lazy { RuntimeEnvironment.getApplication() }

    @Test
    fun shopDetailGivesTheShopAndItsPublishedFlyers() {
        val api = answer<APIShop> { done -> APIShop(context, { a, e -> assertNull(e); done(a) }, "1001", 1).start() }
        assertEquals("Green Mart Shinjuku", api.shopName_)
        assertEquals(listOf("2001", "2002"), api.mChirashiList.map { it.id_ })
        assertTrue(api.mChirashiList.all { it.contentURI_.endsWith("/") && it.shopId_ == "1001" })
        assertTrue(api.getHasMeta())

        // version 2 (SimpleXML) for two shops; 1004's only flyer has ended
        val v2 = answer<ShopDetailMapper> { done -> APIShop2().start(arrayListOf("1001", "1004")) { m, _ -> done(m) } }
        assertEquals(listOf("1001", "1004"), v2.shop.map { it.id })
        assertEquals(listOf("3001", "3002"), v2.shop[0].chirashis.map { it.contentId })
        assertNull(v2.shop[1].chirashis)
    }

    @Test
    fun flyerListKeepsValidIdsAndReportsTheOthers() {
        val api = answer<APIChirashiList> { done ->
            APIChirashiList().start(context, arrayListOf("2003", "2005", "9999")) { e, r -> assertNull(e); done(r) }
        }
        assertEquals(listOf("2005", "9999"), api.invalidChirashiIDs)
    }

    @Test
    fun memoListAndMetaDetail() {
        val ids = answer<ArrayList<String>> { done -> APIMetaCSV().start { list, _ -> done(list) } }
        assertEquals(listOf("4001", "4002", "4003"), ids)
        val detail = answer<MetaDetailMapper> { done -> APIMetaDetail().start("4001,4003") { m, e -> assertNull(e); done(m) } }
        assertEquals(listOf("10% off eggs", "Free shopping bag"), detail.data.metaContents.metaContent.map { it.name })
    }
}
