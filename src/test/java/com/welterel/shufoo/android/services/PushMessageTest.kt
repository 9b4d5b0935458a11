package com.welterel.shufoo.android.services

import android.app.NotificationManager
import android.content.Context
import com.google.firebase.messaging.RemoteMessage
import com.welterel.shufoo.android.LaunchActivity
import com.welterel.shufoo.android.logic.LogicTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushMessageTest {

    /** A favourite-shop timeline push becomes a notification that opens LaunchActivity with the push's extras. */
    @Test
    fun timelinePushOpensLaunchActivityWithItsExtras() {
        val app = LogicTest.app()
        val message = RemoteMessage.Builder("sender@fcm.googleapis.com")
                .addData("type", "favorite_timeline").addData("message", "New flyer at Green Mart")
                .addData("shopid", "1001").addData("pushid", "77").build()

        Robolectric.setupService(MyFirebaseMessagingService::class.java).onMessageReceived(message)

        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notification = shadowOf(manager).getNotification(MyFirebaseMessagingService.ID_TIMELINE)
        val intent = shadowOf(notification.contentIntent).savedIntent
        assertEquals(LaunchActivity::class.java.name, intent.component!!.className)
        assertTrue(intent.getBooleanExtra("key_timeline_from_push", false))
        assertTrue(intent.getBooleanExtra("is_shufoo_push", false))
        assertEquals("1001", intent.getStringExtra("shopid"))
        assertEquals("77", intent.getStringExtra("key_push_id"))
        assertEquals("New flyer at Green Mart", shadowOf(notification).contentText)
    }
}
