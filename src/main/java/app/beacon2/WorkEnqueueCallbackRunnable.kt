/*
 * Attaches a MultiCallback to the result of workManager.x(request.a), with its code picked from
 * kind: WORK_KIND_REGISTRATION gives 12, while WORK_KIND_UPDATE_RECORD and any other value give
 * 16.
 */
package app.beacon2

import app.callback.MultiCallback
import l2.v_2
import m2.k

/**
 * Observes the work info of an enqueued one-time work request with a [MultiCallback].
 */
class WorkEnqueueCallbackRunnable(
    val workManager: k,
    val request: v_2,
    val kind: Int
) : Runnable {

    override fun run() {

        when (kind) {
            WORK_KIND_REGISTRATION -> {
                workManager.x(request.a).c(
                    MultiCallback(12)
                )
            }

            else -> {
                workManager.x(request.a).c(
                    MultiCallback(16)
                )
            }
        }
    }

    companion object {
        val WORK_KIND_REGISTRATION = 0
        val WORK_KIND_UPDATE_RECORD = 1
    }

}
