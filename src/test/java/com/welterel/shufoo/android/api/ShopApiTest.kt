/*
 * Asks APIChirashiList for three flyer IDs against StubServer, and checks that 2005 and 9999 come
 * back in invalidChirashiIDs while 2003 is left out.
 */
package com.welterel.shufoo.android.api

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ShopApiTest {

    private val context by lazy { RuntimeEnvironment.getApplication() }

    @Test
    fun flyerListKeepsValidIdsAndReportsTheOthers() {
        val api = answer<APIChirashiList> { done ->
            APIChirashiList().start(context, arrayListOf("2003", "2005", "9999")) { e, r -> assertNull(e); done(r) }
        }
        assertEquals(listOf("2005", "9999"), api.invalidChirashiIDs)
    }
}
