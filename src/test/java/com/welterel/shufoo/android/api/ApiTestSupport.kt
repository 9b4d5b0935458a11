package com.welterel.shufoo.android.api

import com.welterel.shufoo.android.start.Launch
import stubserver.StubServer
import java.util.concurrent.atomic.AtomicReference

/**
 * Starts the stand-in server, calls start with a callback, and runs the main looper until the
 * callback has its answer.
 */
fun <T> answer(start: ((T) -> Unit) -> Unit): T {
    StubServer.start()
    Launch.requests()
    val result = AtomicReference<Any?>(NONE)
    start { result.set(it) }
    Launch.waitFor { result.get() !== NONE }
    @Suppress("UNCHECKED_CAST")
    return result.get() as T
}

/** Waits until the server got a request in this test whose "METHOD host path?query" contains part. */
fun awaitRequest(part: String): String {
    Launch.waitFor { Launch.requested(part) }
    return Launch.requests().last { it.contains(part) }
}

private val NONE = Any()
