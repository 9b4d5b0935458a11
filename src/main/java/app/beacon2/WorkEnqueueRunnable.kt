/*
 * Attaches a MultiCallback to workManager.x(request.a) for a periodic request, with its code
 * picked from kind. WORK_KIND_USER_STATUS gives 10, WORK_KIND_SEND_LOGS gives 9, and
 * WORK_KIND_DOWNLOAD_GROUPS or any other value gives 11. ApiKeyCallback posts it with the
 * download-groups kind on the main looper.
 */
package app.beacon2

import app.callback.MultiCallback
import l2.C_2
import m2.k

/**
 * Observes the work info of an enqueued periodic work request with a [MultiCallback].
 */
class WorkEnqueueRunnable(
    val workManager: k,
    val request: C_2,
    val kind: Int
) : Runnable {

    override fun run() {

        when (kind) {
            WORK_KIND_USER_STATUS -> {
                workManager.x(request.a).c(
                    MultiCallback(10)
                )
            }

            WORK_KIND_SEND_LOGS -> {
                workManager.x(request.a).c(
                    MultiCallback(9)
                )
            }

            else -> {
                workManager.x(request.a).c(
                    MultiCallback(11)
                )
            }
        }
    }

    companion object {
        val WORK_KIND_USER_STATUS = 0
        val WORK_KIND_SEND_LOGS = 1
        val WORK_KIND_DOWNLOAD_GROUPS = 2
    }
}
