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

private val NONE = Any()
