package com.welterel.shufoo.android.services

import com.welterel.shufoo.android.start.Launch
import com.welterel.shufoo.android.dao.PushDeliveryTimeDao
import com.welterel.shufoo.android.logic.LogicTest
import com.welterel.shufoo.android.logic.PushDeliveryLogic
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PushRegistrationTest {

    /** A new FCM token is registered with the server; a changed delivery time is uploaded and kept. */
    @Test
    fun newTokenIsRegisteredAndSettingsAreUploaded() {
        val app = LogicTest.app()
        Robolectric.setupService(MyFirebaseMessagingService::class.java).onNewToken("token-new")
        assertEquals("token-new", MyFirebaseMessagingService.getToken(app))
        Launch.waitFor { Launch.requested("POST www.flyer-service.example/push/regist_userdata_android.php") }

        var result: Exception? = Exception("not yet")
        // the morning-flyer screen: "9 o'clock" (5) and fresh pushes on (1)
        PushDeliveryLogic.pushTodayDelivery(app, 5, 1) { result = it }
        Launch.waitFor { result == null }
        assertNull(result)
        assertEquals(9, PushDeliveryTimeDao.getHourTypeToday(app, -2))
    }
}
