/*
 * Routes each work-state update to one handler chosen by kind and, on completion, reschedules
 * follow-up work or restarts scanning through the owning BbManager. Every branch ignores a null
 * update, and states other than SUCCEEDED and FAILED do nothing. Success on user status refreshes
 * schedules and restarts BLE scanning or location requests whose stored settings changed. Success
 * on either monitoring kind restarts the beacon monitor when present and queues the content send
 * limit. Completion of the send-limit work resets the counter, and success on the device-token
 * work clears fcmToken.
 */
package app.beacon2

import android.os.Build
import androidx.lifecycle.Observer
import app.beacon3.BeaconManager
import app.geo.dao.BeaconDao
import l2.D_2
import l2.E_2
import tokendata.FailureKey
import workdata.UserStatusKeys

/**
 * Reacts to state changes of the work requests enqueued by [BbManager].
 */
class WorkStateObserver(
    val owner: BbManager,
    val kind: Int
) : Observer<E_2?> {

    /**
     * kind is compared with the companion values, and any number other than 0 to 3 reaches the
     * device-token branch.
     */
    override fun onChanged(workInfo: E_2?) {
        when (kind) {
            OBS_KIND_USERSTATUS -> {
                // Check state of the enqueued work.
                if (workInfo != null) {
                    val state = workInfo.b
                    var log = "enqueueScheduledUserStatus() UserStatusWorker state -> $state"
                    if (state == D_2.SUCCEEDED) {
                        // Get app preference.
                        val appPrefs = BeaconDao.resultMapper.settingsDao().getSettings()
                        // Only a changed interval triggers rescheduling: an owner interval of 900
                        // against a stored 600 re-enqueues user status, while equal values leave
                        // the schedule alone.
                        if (owner.userStatusIntervalSec != appPrefs.userStatusInterval) {
                            owner.enqueueScheduledUserStatus2()
                        }
                        if (owner.userStatusTimestamp != appPrefs.sendLogsInterval) {
                            owner.enqueueScheduledSendLogs2()
                        }
                        // UserStatusWorker success so evaluate beacon monitoring preference.
                        owner.enqueueScheduledMonitoringBeaconsIfNeeds2()

                        // On Android 8.0.0 (API 26) or later, restart the scan when its mode changed.
                        val bleMonitor = owner.bleMonitor
                        // Scanning restarts only when a BLE monitor exists, the device runs API 26
                        // or later, and the freshly read scan mode differs from the monitor's
                        // current mode; stop is always called before start.
                        if (bleMonitor != null) {
                            if (Build.VERSION_CODES.O <= Build.VERSION.SDK_INT) {
                                val appPrefs2 = BeaconDao.resultMapper.settingsDao().getSettings()
                                if (appPrefs2.beaconScanMode != bleMonitor.scanMode) {
                                    bleMonitor.stopScan2()
                                    bleMonitor.startScan2()
                                }
                            }
                        }

                        // Restart location requests when their settings were updated.
                        val scanner = owner.beaconScanner
                        // A missing scanner, or a scanner without a locationRequest, skips the
                        // location check.
                        if (scanner != null) {
                            val filter = scanner.locationRequest
                            if (filter != null) {
                                val appPrefs3 = BeaconDao.resultMapper.settingsDao().getSettings()
                                // Any single mismatch restarts the requests. With matching
                                // priority, fastest interval and distance but a stored interval of
                                // 5000 against e of 10000, stop then start runs.
                                // locationMinDistance is converted to Float to compare with L.
                                if (filter.d != appPrefs3.locationPriority
                                    || filter.e != appPrefs3.locationInterval
                                    || filter.i != appPrefs3.locationFastestInterval
                                    || filter.L != appPrefs3.locationMinDistance.toFloat()
                                ) {
                                    scanner.stopRequestLocation()
                                    scanner.startRequestLocation()
                                }
                            }
                        }
                    } else if (state == D_2.FAILED) {
                        // The work failed.
                        log = "enqueueScheduledUserStatus() Reason -> ${workInfo.c.d(UserStatusKeys.FAILURE_REASON.key)}"
                    }
                }
            }

            // Handles work observed through OwnedPeriodicWorkEnqueueRunnable's
            // scheduled-monitoring kind. On success the monitor is stopped and started, then the
            // content send limit and the monitoring schedule are enqueued, in that order.
            OBS_KIND_USERSTATUS3 -> {
                // Check state of the enqueued work.
                if (workInfo != null) {
                    val state = workInfo.b
                    var log = "enqueueScheduledMonitoringBeaconsIfNeeds() UserStatusWorker state -> $state"
                    if (state == D_2.SUCCEEDED) {
                        // Restart the beacon monitor.
                        if (owner.beaconMonitor != null) {
                            owner.beaconMonitor?.stopScan3()
                        }

                        if (owner.beaconMonitor != null) {
                            owner.beaconMonitor?.startScan3()
                        }

                        owner.enqueueContentSendLimit2()
                        owner.enqueueScheduledMonitoringBeaconsIfNeeds2()
                    } else if (state == D_2.FAILED) {
                        // The work failed.
                        log = "enqueueScheduledMonitoringBeaconsIfNeeds() Reason -> ${workInfo.c.d(UserStatusKeys.FAILURE_REASON.key)}"
                    }
                }
            }

            // Same monitor restart as the branch above, but it queues only the content send limit,
            // not the monitoring schedule.
            OBS_KIND_MONITORING -> {
                // Check state of the enqueued work.
                if (workInfo != null) {
                    val state = workInfo.b
                    var log = "enqueueMonitoringBeacon() BeaconWorker state -> $state"
                    if (state == D_2.SUCCEEDED) {
                        // Restart the beacon monitor.
                        if (owner.beaconMonitor != null) {
                            owner.beaconMonitor?.stopScan3()
                        }

                        if (owner.beaconMonitor != null) {
                            owner.beaconMonitor?.startScan3()
                        }

                        // Start send limit.
                        owner.enqueueContentSendLimit2()
                    } else if (state == D_2.FAILED) {
                        // The work failed.
                        log = "enqueueMonitoringBeacon() Reason -> ${workInfo.c.d(UserStatusKeys.FAILURE_REASON.key)}"
                    }
                }
            }

            OBS_KIND_RETENTION -> {
                // Check state of the enqueued work.
                if (workInfo != null) {
                    val state = workInfo.b
                    var log = "enqueueContentSendLimit() ContentSendLimitWorker state -> $state"
                    // Both SUCCEEDED and FAILED end the limit period, so the counter is reset even
                    // when the work failed; other states leave it untouched.
                    if (state == D_2.SUCCEEDED || state == D_2.FAILED) {
                        // ContentSendLimitWorker finished, whether it succeeded or failed.

                        if (state == D_2.FAILED) {
                            // The work failed.
                            log = "enqueueContentSendLimit() Reason -> ${workInfo.c.d(UserStatusKeys.FAILURE_REASON.key)}"
                        }

                        val counter = BeaconManager.boundedCounter.getInstance(owner.context)
                        counter.resetSendLimit()

                        // Evaluate limit value.
                        val queryBuilder = BeaconDao.queryBuilder
                        val appPrefs = queryBuilder.appDao().getAppPrefs()
                        // Both values must be exactly -1.0: a limit of -1.0 with an interval of
                        // 30.0 skips the update.
                        if (appPrefs.contentSendLimit == -1.0 && appPrefs.contentSendInterval == -1.0) {
                            // Both values are -1.0: write the entry back with every argument left at its default.
                            BeaconDao.updateAppPrefs(
                                queryBuilder.appDao(),
                                null,
                                null,
                                null,
                                null,
                                null,
                                null,
                                null,
                                null,
                                null,
                                null,
                                null,
                                null,
                                null,
                                null,
                                null,
                                null,
                                null,
                                null,
                                null,
                                null,
                                2097151
                            )
                        }
                    }
                }
            }
            else -> {
                if (workInfo != null) {
                    val state = workInfo.b
                    var log = "enqueueDeviceToken() DeviceTokenWorker state -> $state"
                    // Failure keeps the current fcmToken; only success clears it.
                    if (state == D_2.FAILED) {
                        // The work failed.
                        log = "enqueueDeviceToken() Reason -> ${workInfo.c.d(FailureKey.FAILURE_REASON.key)}"
                    } else if (state == D_2.SUCCEEDED) {
                        // Clear fcmToken
                        owner.fcmToken = ""
                    }
                }
            }
        }
    }

    /**
     * The values are not in declaration order: OBS_KIND_USERSTATUS3 is 0 and OBS_KIND_USERSTATUS
     * is 1. The two Owned*EnqueueRunnable classes choose among them.
     */
    companion object {
        val OBS_KIND_USERSTATUS = 1
        val OBS_KIND_USERSTATUS3 = 0
        val OBS_KIND_MONITORING = 3
        val OBS_KIND_RETENTION = 2
        val OBS_KIND_DEVICETOKEN = 4
    }
}
