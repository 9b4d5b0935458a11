/*
 * Implements several callback interfaces in one class and fixes, at construction, an integer kind
 * that selects what each method does. apply maps an input to an output, b picks a registrar
 * factory, c builds an array of extractors, e stores an id through BeaconDao, and onChanged
 * formats work-state text. Kind 25 is also created inside apply as a mapper for other kinds. Each
 * method has its own set of kinds, and a kind it does not list falls into that method's default
 * branch.
 */
package app.callback

import C1.C_2
import C1.H_2

import N0.A_2
import N0.Y

import Z4.K_2
import Z4.c0_2

import androidx.lifecycle.Observer

import com.google.firebase.datatransport.TransportRegistrar
import com.google.firebase.installations.FirebaseInstallationsRegistrar

import l2.D_2

import q0.N_2

import app.geo.dao.BeaconDao
import download.model.ResultKeys
import worker.UserStatusKeys

/**
 * Shared callback implementation; [_kind] selects which behaviour each
 * interface method performs.
 */
class MultiCallback(@JvmField val _kind: Int) :
    Y4.f_2,
    V0.t_2,
    l5.e_2,
    Observer<Any?>,
    E4.e_2,
    t0.f_2 {
    /**
     * Any value that is not a Y fails here with a ClassCastException.
     */
    override fun accept(value: Any?) {
        // Only fails fast when the field is null.
        (value as Y).b.javaClass
    }

    /**
     * Kinds 0 and 19 take the same path. Any unlisted kind, including kinds meant for the other
     * methods, reads c from an s1.a_2, so other input types fail the cast.
     */
    override fun apply(value: Any?): Any? {
        when(this._kind) {
            0 -> {
                return K_2.t((value as O0.h_2).d)
            }
            14 -> {
                // d() runs before n0.b is read, and a fresh MultiCallback(25) maps each element to
                // its c field before the result is wrapped by K_2.p.
                val player = value as D0.s_2
                player.d()
                val mapped = Z4.s_2.u(player.n0.b, MultiCallback(25))
                return K_2.p(mapped)
            }
            19 -> {
                return K_2.t((value as O0.h_2).d)
            }
            22 -> {
                val extractor = value as V0.q_2
                extractor.javaClass
                return extractor.javaClass.simpleName
            }
            23 -> {
                // Works like kind 14 but takes its source from A_2.o().b and makes no prior call.
                return K_2.p(Z4.s_2.u((value as A_2).o().b, MultiCallback(25)))
            }
            25 -> {
                return (value as N_2).c
            }
            26 -> {
                return (value as s1.a_2).b
            }
            else -> {
                return (value as s1.a_2).c
            }
        }
    }

    /**
     * Only kinds 6, 7 and 8 reach TransportRegistrar; every other kind, including 0, uses the
     * FirebaseInstallationsRegistrar factory.
     */
    override fun b(container: l5.s_2): Any? {
        return when(this._kind) {
            6 -> TransportRegistrar.c(container)
            7 -> TransportRegistrar.b(container)
            8 -> TransportRegistrar.a(container)
            else -> FirebaseInstallationsRegistrar.a(container)
        }
    }

    /**
     * Each call returns a new single-element array, so callers never share extractor instances.
     */
    override fun c(): Array<V0.q_2> {
        return when(this._kind) {
            1 -> arrayOf(C1.a_2())
            2 -> arrayOf(C1.c_2())
            3 -> arrayOf(C1.d_2(0))
            4 -> arrayOf(C_2())
            5 -> {
                // Kind 5 builds an H_2 from a t0.t_2 created with 0L, the K_2.e value and a C1.f_2
                // over the c0_2.w list.
                val adjuster = t0.t_2(0L)
                val emptyIterator = K_2.e
                val emptyList = c0_2.w
                val payloadFactory = C1.f_2(emptyList, 0)
                val subtitleFactory = s1.j_2.I
                arrayOf(H_2(1, 1, subtitleFactory, adjuster, payloadFactory))
            }
            else -> arrayOf(D1.d_2())
        }
    }

    override fun e(value: Any?) {
        val info = value as Y3.b_2
        val scope = info.b
        val id: String = info.a
        val text = "AppSetID: $id  scope:$scope"
        // The id is the only non-null value passed to the update, and the final integer argument
        // is passed unchanged.
        BeaconDao.updateUserStatus(BeaconDao.queryBuilder.getDao(), null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, id, null, null, 3932159)
    }

    override fun onChanged(value: Any?) {
        val kind = this._kind
        // The cast is nullable, so a null update reaches the branches, and each branch then
        // ignores it.
        val workInfo = value as l2.E_2?
        when(kind) {
            9 -> {
                if (workInfo != null) {
                    val state = workInfo.b
                    val text = "enqueuePeriodicWorker() PeriodicWorker state -> $state"
                    // The failure reason is looked up only when the state is FAILED.
                    if (state == D_2.FAILED) {
                        val reason = "enqueuePeriodicWorker() Reason -> " +
                            workInfo.c.d(UserStatusKeys.FAILURE_REASON.key)
                    }
                }
            }
            10 -> {
                if (workInfo != null) {
                    val state = workInfo.b
                    val text = "enqueueScheduledSendLogs() UserStatusWorker state -> $state"
                    if (state == D_2.FAILED) {
                        val reason = "enqueueScheduledSendLogs() Reason -> " +
                            workInfo.c.d(UserStatusKeys.FAILURE_REASON.key)
                    }
                }
            }
            11 -> {
                if (workInfo != null) {
                    val state = workInfo.b
                    val text = "enqueueScheduledDownloadGroupsWorker() DownloadGroupsWorker state -> $state"
                    if (state == D_2.FAILED) {
                        val reason = "enqueueScheduledDownloadGroupsWorker() Reason -> " +
                            workInfo.c.d(ResultKeys.FAILURE_REASON.key)
                    }
                }
            }
            12 -> {
                if (workInfo != null) {
                    val state = workInfo.b
                    val text = "enqueueSendLogs() SendLogWorker state -> $state"
                    if (state == D_2.FAILED) {
                        val reason = "enqueueSendLogs() Reason -> " +
                            workInfo.c.d(UserStatusKeys.FAILURE_REASON.key)
                    }
                }
            }
            else -> if (workInfo != null) {
                // The default branch records the state only and never looks up a failure reason.
                val text = "enqueueCheckConditionalContent() ConditionalContentWorker state -> ${workInfo.b}"
            }
        }

    }
}
