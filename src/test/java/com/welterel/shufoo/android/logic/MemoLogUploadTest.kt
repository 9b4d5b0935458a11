/*
 * Checks that a stored free-word memo log row is picked up by ShoppingMemoLogLogic, uploaded
 * through APIShoppingMemoLog to the stub server, and then removed from the local table. The test
 * stores one row, builds the upload list, runs the API call, waits for its callback, and checks
 * both the request and the emptied table.
 */
package com.welterel.shufoo.android.logic

import com.welterel.shufoo.android.start.Launch
import com.welterel.shufoo.android.api.APIShoppingMemoLog
import com.welterel.shufoo.android.dao.impl.T_ShoppingMemoLogImpl
import com.welterel.shufoo.android.entities.ShoppingMemoLogEntity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MemoLogUploadTest {

    /** A free-word memo's log row is sent as CallingModalActivity sends it, and dropped once the server took it. */
    @Test
    fun memoLogIsSentAndDropped() {
        // LogicTest.app comes first: it starts the stub server and marks where this test's
        // requests begin.
        val app = LogicTest.app()
        val log = ShoppingMemoLogEntity()
        log.type = 1
        log.memoId = "m1"
        log.baseId = "m1"
        log.memoData = "milk"
        log.status = "N"
        log.setDate()
        T_ShoppingMemoLogImpl().insert(log)

        // The 1 passed here matches the row's type, the APIShoppingMemoLog argument and select(1)
        // below.
        val logs = ShoppingMemoLogLogic().createLogList(app, 1)
        assertEquals(1, logs.size)
        var ended = false
        APIShoppingMemoLog(object : APIShoppingMemoLog.AsyncCallback {
            override fun endMemoApi() { ended = true }
            override fun endMemoFavApi() {}
        }, logs, 1).execute()
        // waitFor runs the main looper until the callback has set ended, failing after 20 s.
        Launch.waitFor { ended }

        assertTrue(Launch.requested("/log/s_memo.gif"))
        // A null from select, with no row left, counts as 0.
        assertEquals(0, T_ShoppingMemoLogImpl().select(1)?.size ?: 0)
    }
}
