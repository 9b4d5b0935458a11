package jp.valnerio.manager.notification

import android.app.NotificationManager
import android.os.Bundle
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
        manager.isAutoNotifyBeaconContent = true
        manager.createNotificationChannel()
        SdkTest.monitorAt(manager, 35.6813, 139.7672)

        BleScanBroadcastReceiver().onReceive(app, SdkTest.scanIntent(1, 2))

        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        assertTrue(posted.isNotEmpty())
        for (notification in posted) {
            val extras: Bundle = shadowOf(notification.contentIntent).savedIntent.extras!!
            val content = extras.getParcelable<ContentInfo>("BB_Content")!!
            manager.onReceiveNotificationIntentExtras(extras)
            // the content with a link opens the link, the rich-push one the rich-push screen, the plain one the popup
            val started = shadowOf(app).nextStartedActivity
            val screen = if (content.richUrl.isNotEmpty()) BbRichPushActivity::class.java else BbPopupActivity::class.java
            if (content.url.isNotEmpty()) assertEquals(content.url, started.dataString)
            else assertEquals(screen.name, started.component!!.className)
        }
        val views = LogDao.getInstance().getContentsLogs(Long.MAX_VALUE, 100).filter { it.logCategory == ContentLogCategory.VIEW.category }
        assertEquals(posted.size, views.size)
    }
}
