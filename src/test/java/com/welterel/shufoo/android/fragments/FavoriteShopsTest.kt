package com.welterel.shufoo.android.fragments

import android.content.ContentValues
import android.content.DialogInterface
import androidx.viewpager.widget.ViewPager
import com.welterel.shufoo.android.R
import com.welterel.shufoo.android.dao.ShufooDBAccessor
import com.welterel.shufoo.android.entities.Favorite
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog

/** Favourite tab, sort page of a logged-out user: rows from FavoriteTable named by the server, delete of checked rows. */
@RunWith(RobolectricTestRunner::class)
class FavoriteShopsTest {

    @Test
    fun sortPageListsFavouritesAndDeletesTheCheckedOne() {
        val activity = openShell(2)
        ShufooDBAccessor.getWritableDatabase().apply {
            insert(Favorite.TABLE_NAME, null, ContentValues().apply { put(Favorite.SHOP_ID, "1001"); put(Favorite.SHOP_NAME, "old name"); put(Favorite.INDEX, 1) })
            insert(Favorite.TABLE_NAME, null, ContentValues().apply { put(Favorite.SHOP_ID, "1002"); put(Favorite.SHOP_NAME, "old name"); put(Favorite.INDEX, 2) })
        }
        waitFor("the favourite pages") { activity.findViewById<ViewPager>(R.id.viewPager) != null }
        activity.findViewById<ViewPager>(R.id.viewPager).currentItem = 1
        val list = activity.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.favoriteEditList)
        // newest index first; the stored names are replaced by the shops API's names
        waitFor("shop names from the server") { texts(list).containsAll(listOf("Sun Drug Shibuya", "Green Mart Shinjuku")) }
        assertEquals(listOf("Sun Drug Shibuya", "Green Mart Shinjuku"), texts(list).filter { it.isNotEmpty() })

        activity.findViewById<android.view.View>(R.id.delete).performClick()
        // the rows are bound again in delete mode on the next layout pass
        waitFor("the delete checks") { list.findViewHolderForAdapterPosition(0) != null }
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<android.view.View>(R.id.shopCheck).performClick()
        activity.findViewById<android.view.View>(R.id.complete).performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        waitFor("the delete") { Favorite.getFavoriteShopIDs() == listOf("1001") }
        waitFor("the list to follow") { texts(list).filter { it.isNotEmpty() } == listOf("Green Mart Shinjuku") }
    }
}
