package com.welterel.shufoo.android.logic

import com.welterel.shufoo.android.start.Launch
import com.welterel.shufoo.android.dao.MyPageDao
import com.welterel.shufoo.android.dao.PushDeliveryTimeDao
import com.welterel.shufoo.android.entities.Favorite
import com.welterel.shufoo.android.services.MyFirebaseMessagingService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FavoriteSyncTest {

    /** Shops kept locally while logged out move to the member's server list on the first fetch after login. */
    @Test
    fun localFavouritesMoveToTheServerAfterLogin() {
        val app = LogicTest.app()
        MyFirebaseMessagingService.saveToken(app, "token-guest")
        var added: Exception? = Exception("not yet")
        Favorite.insertMulti(app, listOf(Favorite.create("1003", "Green Mart Yokohama", "1", "220-0011", "Nishi-ku", null, null))) { added = it }
        Launch.waitFor { added == null }
        assertEquals(listOf("1003"), Favorite.getFavoriteShopIDs())

        // a member whose server list no other test touches, so it holds only what the sync sends
        LogicTest.login(app, "900002", "x9w4")
        var ids: List<String>? = null
        FavoriteLogic.fetchFavListLocalOrServer(app) { _, list -> ids = list }
        Launch.waitFor { ids != null }

        assertEquals(listOf("1003"), ids)
        assertTrue(MyPageLogic(app).favSyncStatus)
        assertEquals(0, Favorite.count())
    }

    /** A member's settings sent before any push token exists send nothing, so the local favourites stay for the later sync. */
    @Test
    fun settingsSentBeforeATokenKeepTheLocalFavourites() {
        val app = LogicTest.app()
        var added: Exception? = Exception("not yet")
        Favorite.insertMulti(app, listOf(Favorite.create("1003", "Green Mart Yokohama", "1", "220-0011", "Nishi-ku", null, null))) { added = it }
        Launch.waitFor { added == null }
        MyPageDao(app).setMemberID("900002")
        MyPageDao(app).setAuthKey("x9w4")

        var sent = false
        object : PushDeliveryTimeDao() { override fun endRead(e: Exception?) { sent = true } }.updateServerDeliveryTime(app)
        Launch.waitFor { sent }

        assertEquals(listOf("1003"), Favorite.getFavoriteShopIDs())
        assertFalse(MyPageLogic(app).favSyncStatus)
    }

    /** A member with unsynced favourites and no push token yet gets an answer: no list, as for a failed fetch. */
    @Test
    fun aMemberWithoutATokenGetsAnAnswer() {
        val app = LogicTest.app()
        MyPageDao(app).setMemberID("900002")
        MyPageDao(app).setAuthKey("x9w4")

        var ids: List<String>? = listOf("not yet")
        FavoriteLogic.fetchFavListLocalOrServer(app) { _, list -> ids = list }
        Launch.waitFor { ids == null }
    }
}
