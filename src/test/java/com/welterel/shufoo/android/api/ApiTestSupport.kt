package com.welterel.shufoo.android.api

import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import stubserver.StubServer
import java.util.concurrent.atomic.AtomicReference

/**
 * Starts the stand-in server, calls start with a callback, and runs the main looper until the
 * callback has its answer (at most 20 s).
 */
fun <T> answer(start: ((T) -> Unit) -> Unit): T {
    StubServer.start()
    requestsOfThisTest()
    val result = AtomicReference<Any?>(NONE)
    start { result.set(it) }
    val end = System.currentTimeMillis() + 20000
    while (result.get() === NONE) {
        check(System.currentTimeMillis() < end) { "no answer in 20 s" }
        ShadowLooper.idleMainLooper()
        Thread.sleep(10)
    }
    @Suppress("UNCHECKED_CAST")
    return result.get() as T
}

/** Waits until the server got a request whose "METHOD host path?query" contains part. */
fun awaitRequest(part: String): String {
    val end = System.currentTimeMillis() + 20000
    while (true) {
        requestsOfThisTest().lastOrNull { it.contains(part) }?.let { return it }
        check(System.currentTimeMillis() < end) { "no request with $part" }
        ShadowLooper.idleMainLooper()
        Thread.sleep(20)
    }
}

private val NONE = Any()

/** The server's list runs on across the tests of the JVM: this test's part of it, from its first answer() on. */
private var test: Any? = null
private var firstRequest = 0

private fun requestsOfThisTest(): List<String> {
    val all = StubServer.requests()
    if (test !== RuntimeEnvironment.getApplication()) {
        test = RuntimeEnvironment.getApplication()
        firstRequest = all.size
    }
    return all.subList(firstRequest, all.size)
}
