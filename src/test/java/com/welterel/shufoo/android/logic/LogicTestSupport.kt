package com.welterel.shufoo.android.logic

import android.app.Application
import org.robolectric.RuntimeEnvironment
import com.welterel.shufoo.android.dao.MyPageDao
import com.welterel.shufoo.android.dao.DbTestSupport
import com.welterel.shufoo.android.services.MyFirebaseMessagingService
import com.welterel.shufoo.android.start.Launch
import stubserver.StubServer

/** The app's logic as its screens drive it, against the stand-in server (stubs/server). */
object LogicTest {
    fun app(): Application {
        StubServer.start()
        Launch.requests()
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
}
