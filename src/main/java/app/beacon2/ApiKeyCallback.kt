/*
 * Reacts to one work result and saves one flag, with owner cast to a different type in each path.
 * onChanged treats owner as a BbManager. On SUCCEEDED it marks the API key authorized and notifies
 * the app, may start beacon monitoring and log sending, and schedules the periodic group download
 * under a unique name. On FAILED it reports a network or worker error. e treats owner as a Context
 * and writes flag to preferences.
 */
package app.beacon2

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.Observer
import app.geo.dao.BeaconDao
import beacon.data.FailureReason
import com.google.android.gms.internal.measurement.N1_2
import config.Constants
import errorcode.BbErrorCode
import java.util.concurrent.TimeUnit
import jp.valnerio.worker.api.downloadgroups.DownloadGroupsWorker
import l2.B_2
import l2.D_2
import l2.E_2
import l2.j_2
import m2.k

/**
 * Handles the ApiKeyWorker result for [BbManager] and stores the proxy retention flag.
 */
class ApiKeyCallback(
    val owner: Any,
    val flag: Boolean
) : Observer<E_2?>, E4.e_2 {

    /**
     * A null workInfo, or any state other than SUCCEEDED or FAILED, changes nothing. The cast
     * throws ClassCastException unless owner is a BbManager, which MediaMetricsRunnable kind 0
     * supplies.
     */
    override fun onChanged(workInfo: E_2?) {
        val worker = owner as BbManager

        // Check state of the enqueued work.
        if (workInfo != null) {
            val state = workInfo.b
            var log = "enqueueApiKeyWorker() ApiKeyWorker state -> $state"
            if (state == D_2.SUCCEEDED) {
                // Update authentication flag.
                worker.apiKeyAuthorized = true

                worker.sendNotificationToApp2(
                    BbErrorCode.BB_APIKEY_AUTHORIZED,
                    "")

                // Execute beacon monitoring.
                if (flag) {
                    // Here flag only decides whether monitoring is queued, while e stores the same
                    // flag as the proxy_retention value.
                    worker.enqueueMonitoringBeacon2(0)
                }

                // Start sending logs when the app preferences ask for it.
                val appPrefs = BeaconDao.queryBuilder.appDao().getAppPrefs()
                if (appPrefs.sendLogsEnabled) {
                    worker.enqueueSendLogs2()
                }

                // Schedule the periodic DownloadGroupsWorker.
                val workManager = k.w(worker.context)
                // The interval is DOWNLOAD_GROUPS_INTERVAL counted in seconds, and the request
                // carries DOWNLOAD_GROUPS_TAG.
                val myWork = B_2(
                    DownloadGroupsWorker::class.java,
                    Constants.DOWNLOAD_GROUPS_INTERVAL,
                    TimeUnit.SECONDS)
                    .a(Constants.DOWNLOAD_GROUPS_TAG)
                    .b()

                // Enqueue periodic work under its unique name.
                workManager.v(
                    "jp.valnerio.worker.api.apikey.DownloadGroupsWorker",
                    j_2.REPLACE,
                    myWork)

                // Observe status to know a whether failed or success.
                val handler = Handler(Looper.getMainLooper())
                // The observer is attached on the main looper's thread. WORK_KIND_DOWNLOAD_GROUPS
                // falls into WorkEnqueueRunnable's else branch, which uses MultiCallback(11).
                handler.post(WorkEnqueueRunnable(
                    workManager,
                    myWork,
                    WorkEnqueueRunnable.WORK_KIND_DOWNLOAD_GROUPS))
            } else if (state == D_2.FAILED) {
                // The work failed.
                log = "enqueueApiKeyWorker() Reason -> ${workInfo.c.d(FailureReason.FAILURE_REASON.key)}"
                // Only an exact match with NETWORK_ERROR_REASON counts as a network failure; every
                // other reason is passed on as text with BB_ERROR_WORKER.
                if (workInfo.c.d(FailureReason.FAILURE_REASON.key) == Constants.NETWORK_ERROR_REASON) {
                    // Network failure.
                    worker.sendNotificationToApp2(
                        BbErrorCode.BB_ERROR_NETWORK,
                        "")
                } else {
                    worker.sendNotificationToApp2(
                        BbErrorCode.BB_ERROR_WORKER,
                        workInfo.c.d(FailureReason.FAILURE_REASON.key).toString())
                }
            }
        }
    }

    override fun e(result: Any?) {
        // The result argument is ignored, and this cast needs owner to be a Context, so an
        // instance built with a BbManager works here only if that object is also a Context.
        val context = owner as Context

        // Save preference.
        val prefs = N1_2.o(context)
        val editor = prefs.edit()
        editor.putBoolean("proxy_retention", flag)
        editor.apply()
    }

}
