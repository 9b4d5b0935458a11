package com.welterel.shufoo.android.fragments

import com.welterel.shufoo.android.start.Launch
import android.content.ContentValues
import android.content.DialogInterface
import android.webkit.CookieManager
import android.widget.ListView
import androidx.viewpager.widget.ViewPager
import com.welterel.shufoo.android.FavoriteShopSettingActivity
import com.welterel.shufoo.android.R
import com.welterel.shufoo.android.dao.ShufooDBAccessor
import com.welterel.shufoo.android.entities.Favorite
import com.welterel.shufoo.android.logic.LogicTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

/** Favourite tab of a logged-out user: the new-arrivals page with its cookie; the sort page's rows from FavoriteTable named by the server, delete of checked rows. */
@RunWith(RobolectricTestRunner::class)
class FavoriteShopsTest {

    @Test
    fun sortPageListsFavouritesAndDeletesTheCheckedOne() {
        val activity = openShell(2)
        ShufooDBAccessor.getWritableDatabase().apply {
            insert(Favorite.TABLE_NAME, null, ContentValues().apply { put(Favorite.SHOP_ID, "1001"); put(Favorite.SHOP_NAME, "old name"); put(Favorite.INDEX, 1) })
            insert(Favorite.TABLE_NAME, null, ContentValues().apply { put(Favorite.SHOP_ID, "1002"); put(Favorite.SHOP_NAME, "old name"); put(Favorite.INDEX, 2) })
        }
        Launch.waitFor { activity.findViewById<ViewPager>(R.id.viewPager) != null }
        // the new-arrivals page is asked for with the favourites, newest first, in its cookie
        val newArrivals = "https://web.example/t/appwv/android/v10/favorite"
        Launch.waitFor { loadedUrls(activity.findViewById(R.id.viewPager)).contains(newArrivals) }
        assertTrue(CookieManager.getInstance().getCookie(newArrivals).split("; ").contains("appfavshops=1002%2C1001"))
        activity.findViewById<ViewPager>(R.id.viewPager).currentItem = 1
        val list = activity.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.favoriteEditList)
        // newest index first; the stored names are replaced by the shops API's names
        Launch.waitFor { texts(list).containsAll(listOf("Sun Drug Shibuya", "Green Mart Shinjuku")) }
        assertEquals(listOf("Sun Drug Shibuya", "Green Mart Shinjuku"), texts(list).filter { it.isNotEmpty() })

        activity.findViewById<android.view.View>(R.id.delete).performClick()
        // the rows are bound again in delete mode on the next layout pass
        Launch.waitFor { list.findViewHolderForAdapterPosition(0) != null }
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<android.view.View>(R.id.shopCheck).performClick()
        activity.findViewById<android.view.View>(R.id.complete).performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        Launch.waitFor { Favorite.getFavoriteShopIDs() == listOf("1001") }
        Launch.waitFor { texts(list).filter { it.isNotEmpty() } == listOf("Green Mart Shinjuku") }
    }

    /** A member's per-shop notices (FavoriteShopSettingActivity): one turned off is still off when the screen opens again. */
    @Test
    fun aShopsNoticeTurnedOffStaysOff() {
        LogicTest.login(LogicTest.app(), "900003", "p3t8") // a member whose favourites no other test changes
        ShufooDBAccessor.getWritableDatabase().apply {
            insert(Favorite.TABLE_NAME, null, ContentValues().apply { put(Favorite.SHOP_ID, "1001"); put(Favorite.SHOP_NAME, "Green Mart Shinjuku"); put(Favorite.INDEX, 1) })
            insert(Favorite.TABLE_NAME, null, ContentValues().apply { put(Favorite.SHOP_ID, "1002"); put(Favorite.SHOP_NAME, "Sun Drug Shibuya"); put(Favorite.INDEX, 2) })
        }
        val list = noticeList()
        val row = (0 until list.count).first { list.getItemAtPosition(it) == "Sun Drug Shibuya" }
        assertTrue(list.adapter.isEnabled(row) && list.getChildAt(row).isShown)
        list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row))
        val progress = ShadowDialog.getLatestDialog()
        Launch.waitFor { !progress.isShowing }

        val again = noticeList()
        assertEquals(mapOf("Green Mart Shinjuku" to true, "Sun Drug Shibuya" to false),
            (0 until again.count).associate { again.getItemAtPosition(it) as String to again.isItemChecked(it) })
    }
}

/** Opens the per-shop notice screen and waits for the shops the server lists. */
private fun noticeList(): ListView {
    val list = Robolectric.buildActivity(FavoriteShopSettingActivity::class.java).setup().get().findViewById<ListView>(R.id.listViewFavoriteShops)
    Launch.waitFor { list.adapter != null && list.count > 0 && list.childCount == list.count }
    return list
}
