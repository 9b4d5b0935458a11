package com.welterel.shufoo.android.fragments

import com.welterel.shufoo.android.start.Launch
import androidx.recyclerview.widget.RecyclerView
import com.welterel.shufoo.android.R
import com.welterel.shufoo.android.entities.Favorite
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Favourite shop register opened by the add-favourite scheme for a company: its shops are listed, checked ones stored. */
@RunWith(RobolectricTestRunner::class)
class FavoriteShopRegisterTest {

    @Test
    fun theCompanysShopsAreListedAndTheCheckedOnesRegistered() {
        val activity = openShell(22) { putExtra("key_url_", "shufooaddfavshop://?companyid=501") }
        Launch.waitFor { activity.findViewById<RecyclerView>(R.id.shopList) != null }
        val list = activity.findViewById<RecyclerView>(R.id.shopList)
        // company 501's shops from the server, nearest to the my area first
        Launch.waitFor { texts(list).containsAll(listOf("Green Mart Shinjuku", "Green Mart Yokohama")) }
        assertEquals(listOf("Green Mart Shinjuku", "Green Mart Yokohama"), texts(list).filter { it.startsWith("Green") })

        // the first shop comes checked; a tap checks the second as well
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        activity.findViewById<android.view.View>(R.id.next).performClick()
        Launch.waitFor { Favorite.getFavoriteShopIDs().sorted() == listOf("1001", "1003") }
    }
}
