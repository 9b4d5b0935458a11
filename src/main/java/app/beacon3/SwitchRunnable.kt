/*
 * Bundles three untyped values and an integer selector into one Runnable, so many unrelated
 * deferred tasks can share a single class. run() casts first, second and third to whatever types
 * the chosen branch expects and forwards them. A value of the wrong type throws ClassCastException
 * at its cast. Selectors 0 through 28 each have their own branch, and every other value falls
 * through to the offline-region error path. Branches that report through h_2 or Z6.c_2 catch
 * exceptions and pass them to the failure call instead of letting them escape run().
 */
package app.beacon3

import E4.h_2

import J0.I_2
import J0.e_2
import J0.f_2
import J0.n_2
import J0.q_2
import J0.s_2

import K2.g0_2

import Z6.l_2

import a3.M
import a3.r_2

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.webkit.ClientCertRequest
import android.webkit.WebResourceRequest
import android.webkit.WebView

import com.appsflyer.internal.AFa1tSDK
import com.appsflyer.internal.AFd1uSDK
import com.appsflyer.internal.AFi1aSDK
import com.appsflyer.internal.AFj1sSDK
import com.google.android.gms.internal.measurement.a0
import com.google.android.gms.internal.measurement.o0_2
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.perf.metrics.Trace
import com.google.firebase.perf.session.SessionManager
import com.google.firebase.perf.session.gauges.GaugeManager

import d6.A_2
import d6.D_2
import d6.N_2
import d6.u_2

import e0.m_2

import e5.g_2

import j0.Y

import java.util.HashMap
import java.util.Objects
import java.util.concurrent.ThreadPoolExecutor

import kotlin.collections.p_2

import l2.v_2

import m2.k

import o7.d0_2

import org.maplibre.android.offline.OfflineManager
import org.maplibre.android.offline.OfflineRegion
import org.maplibre.android.storage.FileSource

import z9.t_2

import app.notify.NotifyTask

/**
 * Runs one of several unrelated callbacks, chosen by [kind], with up to three captured values.
 */
class SwitchRunnable(
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val kind: Int,
) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                val wm = first as k
                val req = second as v_2
                val self = third as BeaconManager
                // Kind 0 has no logic of its own beyond this call chain, and passes 3 together
                // with the BeaconManager into the NotifyTask.
                wm.x(req.a).c(NotifyTask(3, self))
            }

            1 -> {
                val client = first as f_2
                val deviceId = second as String?
                val call = third as e_2
                // The cast of client.i.e is checked only at run time, so a different type there
                // throws before deviceId is stored.
                val runner = client.i.e as q_2
                val host: s_2 = runner.d
                // deviceId is stored on runner even when it is null, and before the factory check.
                runner.c = deviceId
                val trackerCallbackFactory: I_2? = call.x()
                // When call.x() returns null, nothing is registered and host.a0 keeps its old
                // value, but host.j() still runs.
                if (trackerCallbackFactory != null) {
                    val registry: n_2 = host.v
                    val key = call.k()
                    registry.N.i.put(key, trackerCallbackFactory)
                    // a0 becomes true only after the put returns; if the put throws, a0 is left
                    // alone and host.j() is skipped.
                    host.a0 = true
                }
                host.j()
            }

            2 -> {
                val wrapper = first as l_2
                val _eventName = second as String?
                val result = third as h_2
                try {
                    // A null analytics field surfaces as UninitializedPropertyAccessException,
                    // which the catch below hands to result.a.
                    val firebaseAnalytics: FirebaseAnalytics = wrapper.d
                        ?: throw UninitializedPropertyAccessException(
                            "lateinit property analytics has not been initialized",
                        )
                    val analytics: o0_2 = firebaseAnalytics.a
                    analytics.c(a0(analytics, _eventName, 0))
                    // result.b(null) is reached only if the logging call above did not throw.
                    result.b(null)
                } catch (e: Exception) {
                    result.a(e)
                }
            }

            3 -> {
                SessionManager.b(
                    first as SessionManager,
                    second as Context?,
                    third as a6.a_2?,
                )
            }

            4 -> {
                val host = first as b7.c_2
                val result = second as h_2
                val prefs = third as g_2
                try {
                    val results = K6.G(7)
                    // prefs.a() runs before prefs.b is read; if it throws, result.a receives the
                    // error instead of a map.
                    prefs.a()
                    // The Crashlytics flag is added only for the name "[DEFAULT]"; for any other
                    // name, results is returned without that key.
                    if (prefs.b == "[DEFAULT]") {
                        val enabled = b7.c_2.a(
                            host,
                            g_2.e(),
                        )
                        results.put("isCrashlyticsCollectionEnabled", enabled)
                    }
                    result.b(results)
                } catch (e: Exception) {
                    result.a(e)
                }
            }

            5 -> {
                val host = first as b7.c_2
                val args = second as Map<*, *>
                val result = third as h_2
                try {
                    val requested =
                        Objects.requireNonNull(args["enabled"]) as Boolean
                    n5.b_2.a().b(requested)
                    val results = K6.G(6)
                    // The flag is read back after it is set, so the reply carries what b7.c_2.a
                    // returns at that point rather than an echo of the request.
                    val enabled = b7.c_2.a(
                        host,
                        g_2.e(),
                    )
                    results.put("isCrashlyticsCollectionEnabled", enabled)
                    result.b(results)
                } catch (e: Exception) {
                    result.a(e)
                }
            }

            6 -> {
                val transport = first as c6.f_2
                val event = second as u_2?
                val callback = third as d6.l_2?
                val detail = D_2.y()
                // detail.i() runs before detail.e is cast and filled.
                detail.i()
                D_2.t(
                    detail.e as D_2,
                    event,
                )
                transport.d(detail, callback)
            }

            7 -> {
                val transport = first as c6.f_2
                val event = second as N_2?
                val callback = third as d6.l_2?
                val detail = D_2.y()
                detail.i()
                D_2.u(
                    detail.e as D_2,
                    event,
                )
                transport.d(detail, callback)
            }

            8 -> {
                val transport = first as c6.f_2
                val event = second as A_2?
                val callback = third as d6.l_2?
                val detail = D_2.y()
                detail.i()
                D_2.v(
                    detail.e as D_2,
                    event,
                )
                transport.d(detail, callback)
            }

            9 -> {
                val args = first as Map<*, *>
                val host = second as f6.d_2
                val callback = third as h_2
                try {
                    val builder = r_2(1)
                    builder.e = HashMap()
                    // Only strings, whole numbers, doubles and nulls are carried over, as strings.
                    for (entry in args.entries) {
                        // A non-String key throws ClassCastException, which stops the copy part
                        // way and is reported through callback.a.
                        val key = entry.key as String?
                        val value = entry.value
                        // Values of any other type, such as Boolean or nested maps, are dropped
                        // silently; for example {a: 5, b: true} becomes {a: "5"}, because Int 5
                        // goes through toLong() to "5".
                        when (value) {
                            is String -> builder.e.put(key, value)
                            is Long -> builder.e.put(key, value.toLong().toString())
                            is Int -> builder.e.put(key, value.toLong().toString())
                            is Double -> builder.e.put(key, value.toString())
                            null -> builder.e.put(key, null)
                        }
                    }
                    val log = M(builder)
                    g0_2.c(
                        g0_2.h(
                            host.b,
                            com.google.firebase.messaging.g_2(2, host, log),
                        )
                    )
                    // callback.b(null) is reached only if building the log and both g0_2 calls did
                    // not throw.
                    callback.b(null)
                } catch (e: Exception) {
                    callback.a(e)
                }
            }

            10 -> {
                // Kinds 10 to 12 pass their three values unchanged to static methods on the SDK
                // class named in the first cast.
                AFa1tSDK.b(
                    first as AFa1tSDK,
                    second as Context?,
                    third as Intent?,
                )
            }

            11 -> {
                AFd1uSDK.a(
                    first as AFd1uSDK,
                    second as Throwable?,
                    third as String?,
                )
            }

            12 -> {
                AFj1sSDK.d(
                    first as AFj1sSDK,
                    second as AFi1aSDK?,
                    third as Runnable?,
                )
            }

            13 -> {
                val service = first as com.google.firebase.messaging.f_2
                val message = second as Intent?
                val result = third as h_2
                try {
                    // Because of the finally block, result.b(null) runs even when handleIntent
                    // throws, and that exception still leaves run() since nothing catches it.
                    service.handleIntent(message)
                } finally {
                    result.b(null)
                }
            }

            14 -> {
                val initializer = first as m_2
                val callback = second as a.a_2
                val executor = third as ThreadPoolExecutor
                try {
                    // A null loader becomes a RuntimeException that the catch below handles, so
                    // the callback gets the error and the executor is shut down.
                    val loader = Z8.b_2.c(initializer.d)
                        ?: throw RuntimeException(
                            "EmojiCompat font provider not available on this device.",
                        )
                    val monitor = loader.a as e0.q_2
                    synchronized(monitor.v) {
                        // The same executor is stored on the monitor under its v lock and is also
                        // handed to e0.l_2 below.
                        monitor.K = executor
                    }
                    val loaded = e0.l_2(callback, executor)
                    loader.a.a(loaded)
                } catch (e: Throwable) {
                    // Catching Throwable includes Errors; whether the loader is missing or
                    // loader.a.a fails, callback.y gets the error and the executor is shut down
                    // afterwards.
                    callback.y(e)
                    executor.shutdown()
                }
            }

            15 -> {
                val traceName = first as String?
                val result = second as Z6.c_2
                val executor = third as e7.f_2?
                val traces = e7.f_2.d
                try {
                    S5.b_2.a()
                    val trace = Trace(
                        traceName,
                        c6.f_2.X,
                        R4.a_2(6),
                        T5.c_2.a(),
                        GaugeManager.getInstance(),
                    )
                    // trace.start() runs before a token is taken, so a failed start leaves
                    // e7.f_2.i unchanged and is reported through e7.f_2.a.
                    trace.start()
                    val token = e7.f_2.i
                    // The token is read and then incremented: with i = 4, the trace is stored
                    // under 4, i becomes 5, and 4L is passed to result.
                    e7.f_2.i = token + 1
                    e7.f_2.e.put(token, trace)
                    result.invoke(V7.l_2(token.toLong()))
                } catch (e: Exception) {
                    e7.f_2.a(result, e)
                }
            }

            16 -> {
                val request = first as e7.j_2
                val result = second as Z6.c_2
                val executor = third as e7.f_2?
                try {
                    val traces = e7.f_2.d
                    // request.b is converted by S8.n_2.c before anything is created; if that
                    // throws, nothing is stored and the error goes to e7.f_2.a.
                    val method = S8.n_2.c(request.b)
                    S5.b_2.a()
                    val url = request.a
                    val metric = X5.e_2(
                        url,
                        method,
                        c6.f_2.X,
                        com.google.firebase.perf.util.q_2(),
                    )
                    val timer = metric.b
                    timer.d()
                    metric.a.f(timer.d)
                    val nextToken = e7.f_2.v
                    // Uses a token sequence (v) and a map (d) separate from kind 15's i and e;
                    // with v = 0, the metric is stored under 0, v becomes 1, and 0L is returned.
                    e7.f_2.v = nextToken + 1
                    e7.f_2.d.put(nextToken, metric)
                    result.invoke(V7.l_2(nextToken.toLong()))
                } catch (e: Exception) {
                    e7.f_2.a(result, e)
                }
            }

            17 -> {
                val handler = first as f6.j_2
                val configKey = second as String?
                val traffic = third as g6.d_2
                val availableExperiments = handler.a
                val experimentPayloads =
                    (availableExperiments.e as L5.b_2).get() as i5.b_2?
                if (experimentPayloads != null) {
                    val metrics = traffic.e
                    if (metrics.length() >= 1) {
                        val quality = traffic.b
                        if (quality.length() >= 1) {
                            val chunk = metrics.optJSONObject(configKey)
                            if (chunk != null) {
                                // optString returns an empty string when choiceId is absent, so an
                                // empty string and a missing key are treated alike.
                                val state = chunk.optString("choiceId")
                                if (!state.isEmpty()) {
                                    val assignments = availableExperiments.i as Map<*, *>
                                    // The check and the update happen under one lock on the
                                    // assignment map, so concurrent runs for the same key and
                                    // choice see each other's write.
                                    synchronized(assignments) {
                                        // Log an assignment only once per key and choice.
                                        if (state == (availableExperiments.i as Map<*, *>)[configKey]) {
                                            // Returning from inside synchronized leaves run()
                                            // entirely, and the lock is released on the way out.
                                            return
                                        }
                                        @Suppress("UNCHECKED_CAST")
                                        (availableExperiments.i as MutableMap<Any?, Any?>).put(configKey, state)
                                    }
                                    val packed = Bundle()
                                    packed.putString("arm_key", configKey)
                                    val entry = quality.optString(configKey)
                                    packed.putString("arm_value", entry)
                                    val source = chunk.optString("personalizationId")
                                    packed.putString("personalization_id", source)
                                    // optInt falls back to -1 when armIndex is missing or not
                                    // numeric.
                                    val trimmed = chunk.optInt("armIndex", -1)
                                    packed.putInt("arm_index", trimmed)
                                    val age = chunk.optString("group")
                                    packed.putString("group", age)
                                    val closeWrapper =
                                        experimentPayloads as i5.c_2
                                    // Two events are sent in order: the full assignment bundle
                                    // first, then one carrying only the choice id under "_fpid".
                                    closeWrapper.a("fp", "personalization_assignment", packed)
                                    val cover = Bundle()
                                    cover.putString("_fpid", state)
                                    closeWrapper.a("fp", "_fpc", cover)
                                }
                            }
                        }
                    }
                }
            }

            18 -> {
                val feature = first as ViewGroup
                val token = second as View?
                val sequence = third as j0.f_2
                feature.endViewTransition(token)
                val store = sequence.c.d as Y
                // store.c(sequence) runs only after endViewTransition has returned for the given
                // view, which may be null.
                store.c(sequence)
            }

            19 -> {
                val app = first as d0_2
                val gate = second as WebView
                val authResponse = third as ClientCertRequest
                val view = app.a
                val callback = k6.r_2(3)
                val charge = view.a
                val result32 = charge.i as o7.c_2
                val rebuilt = result32.d(app)
                // When result32.d(app) returns false, no channel is built and the Flutter side is
                // not called; only d3.n_2.z is called with the missing-instance error.
                if (!rebuilt) {
                    d3.n_2.z(
                        "missing-instance-error",
                        "Callback to `WebViewClient.onReceivedClientCertRequest` failed because native instance was not in the instance manager.",
                        "",
                    )
                    d0_2.c
                } else {
                    val registry = charge.e as U6.f_2
                    val telemetry = charge.o()
                    val bridge = s2.g_2(
                        registry,
                        "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedClientCertRequest",
                        telemetry,
                        null,
                        4,
                    )
                    // The client, the web view and the certificate request are sent together as
                    // one list built by p_2.d, and the reply is routed to o1.d_2 with 26 and the
                    // k6.r_2 callback.
                    bridge.m(
                        p_2.d(
                            app,
                            gate,
                            authResponse,
                        ),
                        o1.d_2(26, callback),
                    )
                }
            }

            // Mirrors kind 19 for WebResourceRequest loads, differing only in the channel name,
            // the request type and the 27 passed to o1.d_2.
            20 -> {
                val app = first as d0_2
                val gate = second as WebView
                val authResponse = third as WebResourceRequest
                val view = app.a
                val callback = k6.r_2(3)
                val charge = view.a
                val result32 = charge.i as o7.c_2
                val rebuilt = result32.d(app)
                if (!rebuilt) {
                    d3.n_2.z(
                        "missing-instance-error",
                        "Callback to `WebViewClient.requestLoading` failed because native instance was not in the instance manager.",
                        "",
                    )
                    d0_2.c
                } else {
                    val registry = charge.e as U6.f_2
                    val telemetry = charge.o()
                    val bridge = s2.g_2(
                        registry,
                        "dev.flutter.pigeon.webview_flutter_android.WebViewClient.requestLoading",
                        telemetry,
                        null,
                        4,
                    )
                    bridge.m(
                        p_2.d(
                            app,
                            gate,
                            authResponse,
                        ),
                        o1.d_2(27, callback),
                    )
                }
            }

            // Kinds 21 and 24 to 28 deactivate the manager's a first, so every callback runs after
            // deactivation.
            21 -> {
                (first as OfflineManager).a.deactivate()
                (second as z9.h_2).onError(third as String?)
            }

            22 -> {
                val configStore = first as OfflineManager
                val handle = second as z9.p_2
                val error = third as String?
                val image = configStore.c
                val headers = org.maplibre.android.net.b_2.c(image)
                // In kinds 22 and 23, headers.b() runs before the file source from configStore.c
                // is deactivated, and the handle is notified last.
                headers.b()
                val source = FileSource.b(image)
                source.deactivate()
                handle.onError(error)
            }

            23 -> {
                val configStore = first as OfflineManager
                val handle = second as z9.p_2
                val error = third as OfflineRegion?
                val image = configStore.c
                val headers = org.maplibre.android.net.b_2.c(image)
                headers.b()
                val source = FileSource.b(image)
                source.deactivate()
                // A null region is passed to onCreate as it is.
                handle.onCreate(error)
            }

            24 -> {
                (first as OfflineManager).a.deactivate()
                (second as z9.g_2).onError(third as String?)
            }

            25 -> {
                (first as OfflineManager).a.deactivate()
                (second as OfflineManager.ListOfflineRegionsCallback)
                    .onList(third as Array<OfflineRegion>?)
            }

            26 -> {
                (first as OfflineManager).a.deactivate()
                (second as OfflineManager.ListOfflineRegionsCallback)
                    .onError(third as String?)
            }

            27 -> {
                (first as OfflineManager).a.deactivate()
                (second as z9.n_2).onError(third as String?)
            }

            28 -> {
                (first as OfflineManager).a.deactivate()
                (second as z9.n_2)
                    .onMerge(third as Array<OfflineRegion>?)
            }

            else -> {
                // Any kind not matched above, negative ones included, lands here, so a value that
                // is not an OfflineRegion throws ClassCastException at this cast.
                val region = first as OfflineRegion
                val observer = second as t_2
                val error = third as String?
                region.d = false
                region.b.deactivate()
                observer.onError(error)
            }
        }
    }
}
