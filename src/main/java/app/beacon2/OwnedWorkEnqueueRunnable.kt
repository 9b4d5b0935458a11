/*
 * Attaches a WorkStateObserver for BbManager to workManager.x(request.a), mapping kind to an
 * observer kind. WORK_KIND_DEVICE_TOKEN maps to OBS_KIND_DEVICETOKEN and
 * WORK_KIND_CONTENT_SEND_LIMIT to OBS_KIND_RETENTION; WORK_KIND_MONITORING_BEACON and any unlisted
 * value map to OBS_KIND_MONITORING.
 */
package app.beacon2

import l2.v_2
import m2.k

/**
 * Observes the work info of an enqueued one-time work request with a [WorkStateObserver].
 */
class OwnedWorkEnqueueRunnable(
    val workManager: k,
    val request: v_2,
    val owner: BbManager,
    val kind: Int
) : Runnable {

    override fun run() {

        when (kind) {
            WORK_KIND_DEVICE_TOKEN -> {
                workManager.x(request.a).c(
                    WorkStateObserver(owner, WorkStateObserver.OBS_KIND_DEVICETOKEN)
                )
            }

            WORK_KIND_CONTENT_SEND_LIMIT -> {
                workManager.x(request.a).c(
                    WorkStateObserver(owner, WorkStateObserver.OBS_KIND_RETENTION)
                )
            }

            else -> {
                workManager.x(request.a).c(
                    WorkStateObserver(owner, WorkStateObserver.OBS_KIND_MONITORING)
                )
            }
        }
    }

    /**
     * These numbers overlap WorkStateObserver's OBS_KIND values but mean different things, so pass
     * them only to this class.
     */
    companion object {
        val WORK_KIND_DEVICE_TOKEN = 0
        val WORK_KIND_CONTENT_SEND_LIMIT = 1
        val WORK_KIND_MONITORING_BEACON = 2
    }
}
