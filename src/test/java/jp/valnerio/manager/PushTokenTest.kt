/*
 * Checks that registering an FCM token ends with StubServer recording it against the device's user
 * id. The upload's 5-second delay has to pass both on the real clock and on the paused main
 * looper.
 */
package jp.valnerio.manager

import com.welterel.shufoo.android.start.Launch
import android.os.Looper
import jp.valnerio.SdkTest
import jp.valnerio.dao.BbSettingsDao
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubserver.BeaconEndpoints
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PushTokenTest {

    @Test
    fun theFcmTokenIsRegisteredWithTheDevice() {
        val (manager, _) = SdkTest.start()

        manager.registerFcmToken("fcm-token-1")
        // the upload waits 5 s (WorkManager compares with the real clock, the delay runs on the main looper)
        Thread.sleep(5_500)
        // Idling the looper by 6 s runs the delayed post; together with the 5.5 s sleep, the delay
        // has passed on both clocks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))

        val device = BbSettingsDao.getInstance().getBbSettings().userId
        // The server keeps each token as "userId:token", so the test waits for that exact entry.
        Launch.waitFor { "$device:fcm-token-1" in BeaconEndpoints.TOKENS }
    }
}
