/*
 * Checks the Kokochira message history screen opened inside the shell. Messages are written
 * straight into the delivery table with T_KokochiraDeliveryInfoImpl, and then the list fragment is
 * forced open through TransitionHelper. One test checks that only the message still running is
 * listed, and how its row text is formatted. The other taps the row and checks that the detail
 * fragment loads a URL built from the my area and the stored favourites.
 */
package com.welterel.shufoo.android.fragments

import com.welterel.shufoo.android.start.Launch
import android.widget.ListView
import com.welterel.shufoo.android.R
import com.welterel.shufoo.android.dao.impl.T_KokochiraDeliveryInfoImpl
import com.welterel.shufoo.android.entities.KokochiraDeliveryInfoEntity
import com.welterel.shufoo.android.helper.TransitionHelper
import android.content.ContentValues
import com.welterel.shufoo.android.KokochiraDetailWebFragment
import com.welterel.shufoo.android.dao.ShufooDBAccessor
import com.welterel.shufoo.android.entities.Favorite
import jp.co.belralor.android.maps.GeoPoint
import jp.co.belralor.android.maps.MapUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Kokochira message history: messages ended before the server's time are dropped, the others listed; a message opens its detail. */
@RunWith(RobolectricTestRunner::class)
class KokochiraMessageListTest {

    /**
     * Every message belongs to shop 1001. Only the id and the end time differ, and both are placed
     * in the title and message text so rows can be told apart.
     */
    private fun message(id: String, end: String) = KokochiraDeliveryInfoEntity().apply {
        kokoId = id; shopId = "1001"; shopName = "Green Mart Shinjuku"; deliveryTitle = "title $id"
        deliveryMessage = "Green Mart Shinjuku/タイムセール $id"; startDate = "2020/01/01 00:00:00"; endDate = end
        shopLogoUrl = ""; deliveryDate = "2020/01/02 10:30:00"
    }

    @Test
    fun listShowsOnlyMessagesStillRunningAtServerTime() {
        val activity = openShell()
        // One message ended long ago and one ends far ahead, so any server time in between keeps
        // only k2.
        T_KokochiraDeliveryInfoImpl().insert(message("k1", "2000/01/01 00:00:00"))
        T_KokochiraDeliveryInfoImpl().insert(message("k2", "2099/12/31 23:59:59"))

        TransitionHelper.forceCallKokochiraListFragment(activity)

        Launch.waitFor { activity.findViewById<ListView>(R.id.kokoReceiveLv)?.adapter != null }
        // After the list has loaded, the table query returns only k2, so the ended message is no
        // longer selected.
        assertEquals(listOf("k2"), T_KokochiraDeliveryInfoImpl().selectAsKokoList().map { it.kokoId })
        val list = activity.findViewById<ListView>(R.id.kokoReceiveLv)
        assertEquals(1, list.adapter.count)
        // A null convertView makes the adapter build a fresh row; texts then gathers every
        // TextView in it.
        val row = texts(list.adapter.getView(0, null, list))
        // The row is expected to show the message after the shop-name prefix and slash. It also
        // shows the delivery time as year, month, day, hour and minute, with the seconds dropped.
        assertTrue(row.containsAll(listOf("Green Mart Shinjuku", "タイムセール k2", "2020年01月02日 10時30分")))
    }

    @Test
    fun messageOpensItsDetailPageForTheMyAreaAndFavourites() {
        val activity = openShell()
        // A favourite row is written directly so that the detail URL lists shop 1001 in shops.
        ShufooDBAccessor.getWritableDatabase().insert(Favorite.TABLE_NAME, null,
            ContentValues().apply { put(Favorite.SHOP_ID, "1001"); put(Favorite.SHOP_NAME, "Green Mart Shinjuku"); put(Favorite.INDEX, 1) })
        T_KokochiraDeliveryInfoImpl().insert(message("k2", "2099/12/31 23:59:59"))
        TransitionHelper.forceCallKokochiraListFragment(activity)
        // The test waits for the count rather than only the adapter, because the row is what gets
        // clicked.
        Launch.waitFor { activity.findViewById<ListView>(R.id.kokoReceiveLv)?.adapter?.count == 1 }
        val list = activity.findViewById<ListView>(R.id.kokoReceiveLv)

        list.adapter.getView(0, null, list).performClick()

        // The detail fragment is added under its class name plus "Detail".
        val tag = KokochiraDetailWebFragment::class.java.name + "Detail"
        Launch.waitFor { activity.supportFragmentManager.findFragmentByTag(tag)?.isResumed == true }
        // The tapped message's id reaches the detail through the shell's intent extra.
        assertEquals("k2", activity.intent.getStringExtra("key_kokochira_id_"))
        // the page is asked for the my area in the Tokyo datum and the favourite shops
        val tky = MapUtil.wgsToTky(GeoPoint(35.6896, 139.7006))
        // single fails unless exactly one WebView under the detail has loaded a URL.
        val url = loadedUrls(activity.supportFragmentManager.findFragmentByTag(tag)!!.requireView()).single()
        assertEquals("http://www.flyer-app.example/t/kokochirawv/?mylat=${tky.lat}&mylng=${tky.lng}&shops=1001", url)
    }
}
