/*
 * Runs a logged-in member's favourite-shop calls in sequence against StubServer. Each call goes
 * through answer, which waits on the main looper for the callback's value. The saved SUID, member
 * ID and auth key let MyPageLogic build the pntauth query that the check, edit and order calls
 * use. The steps share the server's favourite list: three shops are added, one is moved, the list
 * is read, one shop is deleted and the list is read again.
 */
package com.welterel.shufoo.android.api

import com.welterel.shufoo.android.Common
import com.welterel.shufoo.android.dao.MyPageDao
import com.welterel.shufoo.android.logic.MyPageLogic
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** A logged-in member's favourites on the server: add, order, list, new flyers, login check. */
@RunWith(RobolectricTestRunner::class)
class FavoriteApiTest {

    private val context by lazy { RuntimeEnvironment.getApplication() }

    @Test
    fun memberFavouritesAreKeptOrderedAndListed() {
        Common.saveSUID(context, "suidfav")
        MyPageDao(context).setMemberID("900001")
        MyPageDao(context).setAuthKey("k7q2")
        val logic = MyPageLogic(context)
        // This one auth string serves every later edit, order and check call, so it must be built
        // after the three values above are saved.
        val auth = "?pntauth=" + logic.getPntauthLogin()

        assertTrue(answer { done -> APIPointService { done(it) }.checkAuth(auth) })
        assertFalse(answer { done -> APIPointService { done(it) }.checkAuth("?pntauth=suidfav_900001_wrong_Android_92") })

        assertTrue(answer { done ->
            APIFavoriteShopEdit { _, e, ok -> assertNull(e); done(ok) }.start(APIFavoriteShopEdit.FAVORITE_ADD, listOf("1003", "1002", "1001"), auth)
        })
        // newest first; then 1003 goes just above 1001, the shop now below it
        assertTrue(answer { done -> APIFavoriteShopOrder { e, ok -> assertNull(e); done(ok) }.start(auth, "1003", "1001") })

        val list = answer<APIFavoriteShopList> { done -> APIFavoriteShopList(context) { api, e -> assertNull(e); done(api) }.start() }
        // Worked: newest first gives 1001, 1002, 1003; moving 1003 above 1001 gives 1003, 1001,
        // 1002.
        assertEquals(listOf("1003", "1001", "1002"), list.shopList.map { it.shopId })
        // flyers that started within a day: 2001 (1001) and 2004 (1003)
        assertEquals(2, list.mNewChirashiCount)
        // The unopened-recommend count must match the two new flyers that the list call counted.
        assertEquals(2, answer<Int> { done -> APIRecommendUnopened { _, e, count -> assertNull(e); done(count) }.start(logic) })

        assertTrue(answer { done ->
            APIFavoriteShopEdit { _, _, ok -> done(ok) }.start(APIFavoriteShopEdit.FAVORITE_DEL, listOf("1002"), auth)
        })
        // Listing again, here with the extra argument, must show only the two shops left after
        // 1002 is deleted.
        val after = answer<APIFavoriteShopList> { done -> APIFavoriteShopList(context) { api, _ -> done(api) }.start("shop") }
        assertEquals(listOf("1003", "1001"), after.shopList.map { it.shopId })
    }
}
