package com.welterel.shufoo.android.logic

import android.app.Application
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.welterel.shufoo.android.dao.MyPageDao
import com.welterel.shufoo.android.dao.DbTestSupport
import com.welterel.shufoo.android.services.MyFirebaseMessagingService
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer
import java.time.Duration

/** The app's logic as its screens drive it, against the stand-in server (stubs/server). */
object LogicTest {
    fun app(): Application {
        StubServer.start()
        val app = RuntimeEnvironment.getApplication()
        DbTestSupport.forApp(app)
        return app
    }

    /** Logs in as a member the stand-in server knows, with a push token already saved. */
    fun login(app: Application, memberId: String = "900001", authKey: String = "k7q2") {
        MyPageDao(app).setMemberID(memberId)
        MyPageDao(app).setAuthKey(authKey)
        MyFirebaseMessagingService.saveToken(app, "token-$memberId")
    }

    /** Runs the main looper until the condition holds (the app's requests run on worker threads). */
    fun await(what: String, seconds: Long = 20, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(50)
        }
        assertTrue(what, condition())
    }

    fun requested(part: String) = StubServer.requests().any { it.contains(part) }
}
