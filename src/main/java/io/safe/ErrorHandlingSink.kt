/*
 * Passes f, flush and close to the superclass built on delegate, and turns the first IOException
 * from any of them into a call to onException. That same failure sets failed. From then on f only
 * skips byteCount bytes of source, and flush and close return at once, so onException runs at most
 * once.
 */
package io.safe

import X8.c_2
import X8.h_2
import X8.l_2
import java.io.IOException

class ErrorHandlingSink(delegate: c_2, val onException: (IOException) -> Unit) : l_2(delegate) {
    var failed = false

    override fun f(byteCount: Long, source: h_2) {
        if (failed) {
            source.skip(byteCount)
            return
        }

        try {
            super.f(byteCount, source)
        } catch (ex: IOException) {
            failed = true
            onException(ex)
        }
    }

    override fun flush() {
        if (failed) return

        try {
            super.flush()
        } catch (ex: IOException) {
            failed = true
            onException(ex)
        }
    }

    override fun close() {
        if (failed) return

        try {
            super.close()
        } catch (ex: IOException) {
            failed = true
            onException(ex)
        }
    }
}
