/*
 * Attaches a WorkStateObserver for BbManager to the result of workManager.x(request.a), choosing
 * the observer kind from kind. WORK_KIND_USER_STATUS selects OBS_KIND_USERSTATUS.
 * WORK_KIND_SCHEDULED_MONITORING and any other value select OBS_KIND_USERSTATUS3, whose success
 * handler restarts the beacon monitor.
 */
package app.beacon2

import l2.C_2
import m2.k

/**
 * Observes the work info of an enqueued periodic work request with a [WorkStateObserver].
 */
class OwnedPeriodicWorkEnqueueRunnable(
    val workManager: k,
    val request: C_2,
    val owner: BbManager,
    val kind: Int
) : Runnable {

    override fun run() {

        when (kind) {
            WORK_KIND_USER_STATUS -> {
                workManager.x(request.a).c(
                    WorkStateObserver(owner, WorkStateObserver.OBS_KIND_USERSTATUS)
                )
            }

            else -> {
                workManager.x(request.a).c(
                    WorkStateObserver(owner, WorkStateObserver.OBS_KIND_USERSTATUS3)
                )
            }
        }
    }

    companion object {
        val WORK_KIND_USER_STATUS = 0
        val WORK_KIND_SCHEDULED_MONITORING = 1
    }
}
