package com.welterel.shufoo.android.services

import com.welterel.shufoo.android.start.Launch
import com.welterel.shufoo.android.logic.LogicTest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PushRegistrationTest {

    /** A new FCM token is registered with the server (a changed delivery time is uploaded in fragments/SettingsTest). */
    @Test
    fun newTokenIsRegisteredWithTheServer() {
        val app = LogicTest.app()
        Robolectric.setupService(MyFirebaseMessagingService::class.java).onNewToken("token-new")
        assertEquals("token-new", MyFirebaseMessagingService.getToken(app))
        Launch.waitFor { Launch.requested("POST www.flyer-service.example/push/regist_userdata_android.php") }
    }
}
