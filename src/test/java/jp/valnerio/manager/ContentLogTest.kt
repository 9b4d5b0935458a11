/*
 * Covers content logs and the notified-content list against StubServer. A push log registered
 * through BbManager must reach the server together with the extra info set after it, show up in
 * getNotifiedContents, and keep content 101 from being chosen again on a beacon enter. A second
 * test checks that the from and to dates of the list request come out in UTC whatever the default
 * time zone. A third checks that one send carries only the newest logs within the config's budget
 * and drops the rest.
 */
package jp.valnerio.manager

import androidx.preference.PreferenceManager
import com.welterel.shufoo.android.start.Launch
import jp.valnerio.Define
import jp.valnerio.SdkTest
import jp.valnerio.dao.GeoDao
import jp.valnerio.dao.LogDao
import jp.valnerio.entities.coordination.NotifiedContentInfo
import jp.valnerio.enumurate.BeaconEvent
import jp.valnerio.enumurate.ContentLogCategory
import jp.valnerio.enumurate.SendCategory
import jp.valnerio.manager.notification.BbNotificationManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Date
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class ContentLogTest {

    @Test
    fun aPushedContentIsLoggedSentListedAndNotPoppedAgain() {
        val (manager, _) = SdkTest.start()
        SdkTest.monitorAt(manager, 35.6813, 139.7672)

        // The push category is expected to reach the server as log_category 0, as asserted below.
        manager.registerContentLog(101, ContentLogCategory.PUSH, 1, 10, 20)
        // Each test that expects a send waits for it after this call; the value set here must come
        // back in the sent log's extra1.
        manager.setExtraInfo("suid-1", "")

        Launch.waitFor { SdkTest.sentLogs().any { it.path("contents").any { c -> c.path("content_id").asLong() == 101L } } }
        val sent = SdkTest.sentLogs().first { it.path("contents").size() > 0 }
        assertEquals("suid-1", sent.path("extra1").asText())
        assertEquals(0, sent.path("contents")[0].path("log_category").asInt())

        var listed: List<NotifiedContentInfo>? = null
        // The success callback stores the list. The failure callback throws, so a failed request
        // shows up as an assertion error rather than an endless wait.
        manager.getNotifiedContents(SendCategory.ALL, 1, null, null, null, { list, _ -> listed = list }, { throw AssertionError(it) })
        Launch.waitFor { listed != null }
        assertEquals(listOf(101L), listed!!.map { it.id })

        // content 101 pops up once only; content 100 always
        val contents = BbNotificationManager.getInstance(RuntimeEnvironment.getApplication())
            .extractContentInfosToNotify(GeoDao.getInstance().getBeacon(1)!!, BeaconEvent.ENTER)
        // Beacon 1 with an ENTER event has contents 100 and 101; 101, already logged as pushed, is
        // left out.
        assertEquals(listOf(100L), contents.map { it.id })
    }

    @Test
    fun theListedRangeIsSentAsUtcOnADeviceInAnotherZone() {
        val zone = TimeZone.getDefault()
        // A zone ahead of UTC gives different strings in local time than in UTC, so the checks
        // below fail unless the dates are converted.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"))
        try {
            val (manager, _) = SdkTest.start()
            var listed = false
            // Date(0) and Date(86_400_000) are the epoch and one day later. In UTC they read
            // 1970-01-01T00:00:00Z and 1970-01-02T00:00:00Z; in Tokyo local time both would read
            // 09:00.
            manager.getNotifiedContents(SendCategory.ALL, 1, null, Date(0), Date(86_400_000), { _, _ -> listed = true }, { throw AssertionError(it) })
            Launch.waitFor { listed }
            // The range is read back from the response body the SDK stored in the default shared
            // preferences, under its data object.
            val response = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString(Define.KEY_NOTIFIED_RESPONSE_BODY, "")
            val data = JSONObject(response!!).getJSONObject("data")
            assertEquals("1970-01-01T00:00:00Z", data.getString("from"))
            assertEquals("1970-01-02T00:00:00Z", data.getString("to"))
        } finally {
            // Restoring the zone in finally keeps later tests in the same JVM from running in
            // Tokyo time, even when an assertion fails.
            TimeZone.setDefault(zone)
        }
    }

    @Test
    fun aSendTakesTheNewestLogsOfItsBudgetAndDeletesTheRest() {
        val (manager, _) = SdkTest.start()
        // 101 views logged earlier, one a second; the config's budget is 100 logs a send
        for (second in 1000L..1100L) {
            // Seconds 1000 through 1100 give 101 view logs of content 100, one more than the
            // budget.
            LogDao.getInstance().registerContentsLog(ContentLogCategory.VIEW, 100, 1, 10, 0, second, 35.6813, 139.7672, 0.0, 10f, 0f, 0)
        }
        manager.setExtraInfo("suid-1", "")

        Launch.waitFor { SdkTest.sentLogs().any { it.path("contents").size() > 0 } }
        val sent = SdkTest.sentLogs().first { it.path("contents").size() > 0 }.path("contents")
        // With a budget of 100 taken newest first, the send holds dates 1100 down to 1001, and the
        // log at 1000 is left out.
        assertEquals((1100L downTo 1001L).toList(), sent.map { it.path("date").asLong() })
        // the oldest, over the budget, is not kept for a later send
        Launch.waitFor { LogDao.getInstance().getContentsLogs(Long.MAX_VALUE, 100).isEmpty() }
    }
}
