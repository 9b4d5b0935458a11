/*
 * Defers the same workManager call chain as kind 0 of SwitchRunnable, but attaches a
 * WildcardBeaconObserver carrying owner, listener, attempt, limit and timeoutMillis instead of a
 * NotifyTask.
 */
package app.beacon3

import m2.k

import l2.v_2

import jp.valnerio.entities.local.LocalCachedBeacon

class WorkEnqueueRunnable(
    val workManager: k,
    val request: v_2,
    val owner: BeaconManager,
    val listener: LocalCachedBeacon,
    val attempt: Int,
    val limit: Int,
    val timeoutMillis: Long,
) : Runnable {
    override fun run() {
        workManager.x(request.a).c(
            WildcardBeaconObserver(
                owner,
                listener,
                attempt,
                limit,
                timeoutMillis,
            )
        )
    }
}
