/*
 * Exercises the notifications that a beacon hit or a remote message posts. Each test starts the
 * SDK and picks a notification channel. The beacon tests then start monitoring at a fix and
 * deliver an iBeacon scan of major 1, minor 2 straight to BleScanBroadcastReceiver. Posted
 * notifications are read from the shadow NotificationManager. The first test also hands each
 * notification's saved extras to onReceiveNotificationIntentExtras, checks which screen or link
 * opens, and checks that one view log is written per notification.
 */
package jp.valnerio.manager.notification

import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Bundle
import com.welterel.shufoo.android.start.Launch
import jp.valnerio.SdkTest
import jp.valnerio.activity.BbPopupActivity
import jp.valnerio.activity.BbRichPushActivity
import jp.valnerio.dao.LogDao
import jp.valnerio.entities.coordination.ContentInfo
import jp.valnerio.enumurate.ContentLogCategory
import jp.valnerio.receiver.BleScanBroadcastReceiver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationTest {

    @Test
    fun aBeaconHitNotifiesAndTheTappedContentOpensItsScreen() {
        val (manager, _) = SdkTest.start()
        val app = RuntimeEnvironment.getApplication()
        // Automatic notification is switched on before the hit, so the scan below posts
        // notifications.
        manager.isAutoNotifyBeaconContent = true
        manager.createNotificationChannel()
        SdkTest.monitorAt(manager, 35.6813, 139.7672)

        // The notifications are read right after this call with no wait, so posting has to finish
        // within onReceive.
        BleScanBroadcastReceiver().onReceive(app, SdkTest.scanIntent(1, 2))

        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        assertTrue(posted.isNotEmpty())
        for (notification in posted) {
            // savedIntent is the intent the PendingIntent wraps; its extras carry the content
            // under BB_Content.
            val extras: Bundle = shadowOf(notification.contentIntent).savedIntent.extras!!
            val content = extras.getParcelable<ContentInfo>("BB_Content")!!
            // Handing over the extras starts the screen and writes the view log that is counted
            // after the loop.
            manager.onReceiveNotificationIntentExtras(extras)
            // the content with a link opens the link, the rich-push one the rich-push screen, the plain one the popup
            val started = shadowOf(app).nextStartedActivity
            val screen = if (content.richUrl.isNotEmpty()) BbRichPushActivity::class.java else BbPopupActivity::class.java
            // A content with a URL opens it as the intent's data, with no component to check;
            // otherwise richUrl decides between the rich-push screen and the popup screen.
            if (content.url.isNotEmpty()) assertEquals(content.url, started.dataString)
            else assertEquals(screen.name, started.component!!.className)
        }
        val views = LogDao.getInstance().getContentsLogs(Long.MAX_VALUE, 100).filter { it.logCategory == ContentLogCategory.VIEW.category }
        // Each handled notification must add exactly one view log, so the counts match.
        assertEquals(posted.size, views.size)
    }

    @Test
    fun anAppsOwnChannelIsRegisteredAndCarriesTheBeaconNotifications() {
        val (manager, _) = SdkTest.start()
        val app = RuntimeEnvironment.getApplication()
        val nm = app.getSystemService(NotificationManager::class.java)
        manager.isAutoNotifyBeaconContent = true
        // A channel supplied by the app must also be registered with the system, as the last
        // assertion checks.
        manager.setNotificationChannel(NotificationChannel("app_channel", "app", NotificationManager.IMPORTANCE_HIGH))
        SdkTest.monitorAt(manager, 35.6813, 139.7672)

        BleScanBroadcastReceiver().onReceive(app, SdkTest.scanIntent(1, 2))

        val posted = shadowOf(nm).allNotifications
        assertTrue(posted.isNotEmpty())
        // Every notification has to use the app's channel, and that channel has to exist in
        // NotificationManager.
        assertTrue(posted.all { it.channelId == "app_channel" && nm.getNotificationChannel(it.channelId) != null })
    }

    @Test
    fun aPushWhoseThumbnailCropReachesPastTheImageEdgeIsStillNotified() {
        val (manager, _) = SdkTest.start()
        val app = RuntimeEnvironment.getApplication()
        manager.createNotificationChannel()
        // The thumbnail rectangle is given as four semicolon-separated values; per the test's name
        // this one reaches past the image edge, and the notification must still be posted.
        val content = """{"content_id":9,"content_title":"Sale","content_msg":"Today only",""" +
            """"content_img_url_android":"https://contents.flyer-service.example/c/meta/4003.jpg","content_thumbnail_rect_android":"0.5;0;1;1"}"""
        // The payload nests the content JSON under the valnerio key, next to usergroup_id.
        manager.onReceiveRemoteMessageData(mapOf("valnerio" to """{"usergroup_id":1,"content":$content}"""))

        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        // Posting happens after the call returns, so the test waits for it instead of asserting at
        // once.
        Launch.waitFor { nm.allNotifications.isNotEmpty() }
        // android.title is the notification extra that holds the title; it must equal the
        // content_title.
        assertEquals("Sale", nm.allNotifications[0].extras.getString("android.title"))
    }
}
