/*
 * Packs four unrelated tasks into one Runnable chosen by kind, with owner, worker and listener
 * holding different types per kind and cast back in run. Kind 0 attaches an ApiKeyCallback to a
 * work result. Kind 1 forwards a visited-history event to Flutter over a message channel. Kind 2
 * hands a non-fatal event to a persistence writer. Every other kind, including the 3 set by the
 * second constructor, opens a media metrics playback session and stores its id for the player;
 * allowNativeSession carries a different boolean for each kind.
 */
package app.beacon2

import V7.l_2
import U6.f_2
import android.content.Context
import android.media.metrics.LogSessionId
import android.media.metrics.MediaMetricsManager
import android.util.Log
import android.webkit.WebView
import app.geo.util.n_2
import k6.r_2
import l2.v_2
import m2.k
import o7.M
import o7.d0_2
import s2.g_2
import u5.K0_2
import x0.z_2

/**
 * Runs one of several small tasks, chosen by [kind].
 */
class MediaMetricsRunnable : Runnable {
    val kind: Int
    val owner: Any
    val worker: Any
    val listener: Any
    val allowNativeSession: Boolean

    /**
     * The caller must pair kind with matching argument types; a mismatch shows up only as a
     * ClassCastException when run executes.
     */
    constructor(kind: Int, owner: Any, worker: Any, listener: Any, allowNativeSession: Boolean) {
        this.kind = kind
        this.owner = owner
        this.worker = worker
        this.listener = listener
        this.allowNativeSession = allowNativeSession
    }

    /**
     * Fixes kind to 3, which run handles in its else branch.
     */
    constructor(context: Context, allowNativeSession: Boolean, player: z_2, playerId: y0.j_2) {
        kind = 3
        owner = context
        this.allowNativeSession = allowNativeSession
        worker = player
        listener = playerId
    }

    override fun run() {
		when (kind) {
			0 -> {
				// Observe the ApiKeyWorker result.
				val manager = owner as k
				val request = worker as v_2
				val workManager = listener as BbManager
				val it = allowNativeSession
				manager.x(request.a).c(
					ApiKeyCallback(workManager, it))
			}

			1 -> {
				// Forward WebViewClient.doUpdateVisitedHistory to the Dart side.
				val pigeonInstance = owner as d0_2
				val webView = worker as WebView
				val url = listener as String
				val isReload = allowNativeSession
				val api = pigeonInstance.a
				val callback = r_2(3)
				val registrar = api.a
				// When pigeonInstance is not known to the instance manager, nothing is sent on the
				// channel and the missing-instance error below goes to n_2.z instead.
				if (!(registrar.i as o7.c_2).d(pigeonInstance)) {
					l_2.e
					n_2.z(
						"missing-instance-error",
						"Callback to `WebViewClient.doUpdateVisitedHistory` failed because native instance was not in the instance manager.",
						"")
					d0_2.c
				} else {
					val messenger = registrar.e as f_2
					val codec = registrar.o()
					// Arguments travel as a positional list, so the receiving handler must read
					// instance, web view, url and isReload in this order.
					g_2(
						messenger,
						"dev.flutter.pigeon.webview_flutter_android.WebViewClient.doUpdateVisitedHistory",
						codec,
						null,
						4).m(listOf(pigeonInstance, webView, url, isReload), M(5, callback))
				}
			}

			2 -> {
				// Persist a non-fatal event on the disk worker.
				val core = owner as x5.c_2
				val event = worker as K0_2
				val report = listener as t5.c_2
				val flag = allowNativeSession
				// The debug line appears only when the FirebaseCrashlytics tag is loggable at
				// DEBUG; persistence runs either way.
				if (Log.isLoggable("FirebaseCrashlytics", Log.DEBUG)) {
					Log.d("FirebaseCrashlytics", "disk worker: log non-fatal event to persistence", null)
				}
				(core.e as x5.a_2).d(event, report.a, flag)
			}

			else -> {
				// Register a media metrics listener and bind its session to the player.
				val context = owner as Context
				val flag = allowNativeSession
				val player = worker as z_2
				val playerId = listener as y0.j_2
				var metricsListener: y0.i_2? = null
				// A null service leaves metricsListener null and takes the unavailable branch, so
				// nothing is registered or stored.
				val systemService = context.getSystemService("media_metrics") as MediaMetricsManager?
				if (systemService != null) {
					metricsListener = y0.i_2(context, systemService.createPlaybackSession())
				}
				if (metricsListener == null) {
					t0.a_2.A("ExoPlayerImpl", "MediaMetricsService unavailable.")
				} else {
					if (flag) {
						val collector = player.X
						collector.f.a(metricsListener)
					}
					val sessionId = metricsListener.d.sessionId
					// Locking playerId keeps the read of the old id and the write of sessionId
					// together.
					synchronized(playerId) {
						val holder = playerId.b
						val previous = holder.e as LogSessionId
						LogSessionId.LOG_SESSION_ID_NONE
						t0.a_2.i(y0.h_2.o(previous))
						holder.e = sessionId
					}
				}
			}
		}
    }
}
