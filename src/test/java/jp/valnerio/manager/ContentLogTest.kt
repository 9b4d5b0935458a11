package jp.valnerio.manager

import com.welterel.shufoo.android.start.Launch
import jp.valnerio.SdkTest
import jp.valnerio.dao.GeoDao
import jp.valnerio.dao.LogDao
import jp.valnerio.entities.coordination.NotifiedContentInfo
import jp.valnerio.enumurate.BeaconEvent
import jp.valnerio.enumurate.ContentLogCategory
import jp.valnerio.enumurate.SendCategory
import jp.valnerio.manager.notification.BbNotificationManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ContentLogTest {

    @Test
    fun aPushedContentIsLoggedSentListedAndNotPoppedAgain() {
        val (manager, _) = SdkTest.start()
        SdkTest.monitorAt(manager, 35.6813, 139.7672)

        manager.registerContentLog(101, ContentLogCategory.PUSH, 1, 10, 20)
        manager.setExtraInfo("suid-1", "")

        Launch.waitFor { SdkTest.sentLogs().any { it.path("contents").any { c -> c.path("content_id").asLong() == 101L } } }
        val sent = SdkTest.sentLogs().first { it.path("contents").size() > 0 }
        assertEquals("suid-1", sent.path("extra1").asText())
        assertEquals(0, sent.path("contents")[0].path("log_category").asInt())

        var listed: List<NotifiedContentInfo>? = null
        manager.getNotifiedContents(SendCategory.ALL, 1, null, null, null, { list, _ -> listed = list }, { throw AssertionError(it) })
        Launch.waitFor { listed != null }
        assertEquals(listOf(101L), listed!!.map { it.id })

        // content 101 pops up once only; content 100 always
        val contents = BbNotificationManager.getInstance(RuntimeEnvironment.getApplication())
            .extractContentInfosToNotify(GeoDao.getInstance().getBeacon(1)!!, BeaconEvent.ENTER)
        assertEquals(listOf(100L), contents.map { it.id })
    }

    @Test
    fun aSendTakesTheNewestLogsOfItsBudgetAndDeletesTheRest() {
        val (manager, _) = SdkTest.start()
        // 101 views logged earlier, one a second; the config's budget is 100 logs a send
        for (second in 1000L..1100L) {
            LogDao.getInstance().registerContentsLog(ContentLogCategory.VIEW, 100, 1, 10, 0, second, 35.6813, 139.7672, 0.0, 10f, 0f, 0)
        }
        manager.setExtraInfo("suid-1", "")

        Launch.waitFor { SdkTest.sentLogs().any { it.path("contents").size() > 0 } }
        val sent = SdkTest.sentLogs().first { it.path("contents").size() > 0 }.path("contents")
        assertEquals((1100L downTo 1001L).toList(), sent.map { it.path("date").asLong() })
        // the oldest, over the budget, is not kept for a later send
        Launch.waitFor { LogDao.getInstance().getContentsLogs(Long.MAX_VALUE, 100).isEmpty() }
    }
}
