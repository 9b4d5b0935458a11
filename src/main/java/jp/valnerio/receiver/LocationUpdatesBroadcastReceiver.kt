package jp.valnerio.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.os.Parcel
import android.support.v4.media.session.LocationLogMapper
import android.util.Log
import com.google.android.gms.common.internal.Preconditions
import com.google.android.gms.location.LocationResult
import config.BbConfig
import app.geo.dao.BeaconDao
import app.geo.dao.GeoDao
import geofence.GeofenceManager
import java.util.TimeZone
import app.geo.model.LocalLocationLog
import scan.BeaconScanner
import app.beacon.AppUtils

class LocationUpdatesBroadcastReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent == null || context == null) return

        when (intent.action) {
            ACTION_PROCESS_UPDATES -> {
                val scanner = BeaconScanner.getSharedInstance(context)
                // While the scanner is disabled, each update stops scanning and is otherwise
                // ignored: nothing is stored, evaluated or logged.
                if (!scanner.isEnabled) {
                    scanner.stopScanning()
                    return
                }
                val byteArray = intent.getByteArrayExtra(ANDROIDX_EXTRA_LOCATION_RESULT_BYTES)
                // Prefer the byte-array extra and decode it by hand. Fall back to the parcelable
                // extra only when the byte extra is absent, null or decodes to null.
                val locationResult: LocationResult? =
                    LocationResult.CREATOR
                        .takeIf { intent.hasExtra(ANDROIDX_EXTRA_LOCATION_RESULT_BYTES) }
                        ?.let { creator ->
                            byteArray?.let {
                                Preconditions.checkNotNull(creator)
                                val parcel = Parcel.obtain()
                                parcel.unmarshall(it, 0, it.size)
                                // unmarshall leaves the read position at the end of the data.
                                // Without rewinding to 0, createFromParcel would read nothing.
                                parcel.setDataPosition(0)
                                val result: LocationResult? = creator.createFromParcel(parcel)
                                // The parcel is recycled once the result has been read from it, so
                                // it must not be used after this line.
                                parcel.recycle()
                                result
                            }
                        }
                        ?: intent.getParcelableExtra(EXTRA_LOCATION_RESULT)

                if (locationResult?.lastLocation != null) {
                    val location = locationResult.lastLocation
                    val locationLatitude = location!!.latitude
                    val locationLongitude = location.longitude
                    val locationAccuracy = location.accuracy

                    val currentBbSettings =
                        BeaconDao.settingsProvider.getSettingsState().getCurrent()
                    val appConfig =
                        BeaconDao.getInstance().getAppConfig()
                    val sdkConfig =
                        BeaconDao.sdkConfigProvider.getInstance().getSdkConfig()
                    val agreementTimestamp = currentBbSettings.agreementTimeStamp

                    // The -1.0 check below uses appConfig, which was read before this update.
                    BeaconDao.getInstance().updateSettings(location = location)
                    // -1.0 / -1.0 means no last position has been stored yet
                    if (appConfig.lastLatitude != -1.0 || appConfig.lastLongitude != -1.0) {
                        val geofenceManager = GeofenceManager.getInstance(scanner.context)
                        val bbManager = geofenceManager.bbManager
                        // Geofences are only evaluated when the location is accurate enough
                        if (!(locationAccuracy > BbConfig.accuracyThreshold)) {
                            val currentTimeMillis = System.currentTimeMillis()
                            val geofences = GeoDao.getInstance().getGeofences()
                            val geoDao = GeoDao.getInstance()
                            for (geofence in geofences) {
                                if (AppUtils.haversineDistance(
                                        geofence.latitude,
                                        geofence.longitude,
                                        locationLatitude,
                                        locationLongitude
                                    ) <= geofence.radius
                                ) {
                                    bbManager.writeLog("${geofence.id} -> 領域内")
                                    // Entering takes two fixes. The first fix inside stores
                                    // enterTime. A later fix inside notifies once more than
                                    // enterDelayMillis has passed, then clears enterTime to 0. For
                                    // example, with a 60000 ms delay, a fix 45 s after the first
                                    // logs "d:45", and a fix 61 s after it fires notifyEnter.
                                    if (!geofence.isEntered) {
                                        val enterTime = geofence.enterTime
                                        if (enterTime == 0L) {
                                            geoDao.updateGeofence(id = geofence.id, enterTime = currentTimeMillis)
                                            bbManager.writeLog("${geofence.id} firstEnter")
                                        } else {
                                            val elapsed = currentTimeMillis - enterTime
                                            // Enter only after staying inside for the configured time
                                            if (elapsed > BbConfig.enterDelayMillis) {
                                                geofenceManager.notifyEnter(geofence.id.toString())
                                                geoDao.updateGeofence(id = geofence.id, enterTime = 0L)
                                            } else {
                                                // Integer division, so the logged dwell time is in
                                                // whole seconds, rounded down.
                                                bbManager.writeLog("${geofence.id} d:${elapsed / 1000}")
                                            }
                                        }
                                    }
                                    if (geofence.exitTime != 0L) {
                                        geoDao.updateGeofence(id = geofence.id, enterTime = 0L)
                                    }
                                } else {
                                    bbManager.writeLog("${geofence.id} -> 領域外")
                                    // Exit uses the same two-fix dwell as entry, with exitTime and
                                    // exitDelayMillis. It only applies to a geofence already
                                    // marked entered and not yet exited.
                                    if (!geofence.isExited && geofence.isEntered) {
                                        val exitTime = geofence.exitTime
                                        if (exitTime == 0L) {
                                            geoDao.updateGeofence(id = geofence.id, exitTime = currentTimeMillis)
                                            bbManager.writeLog("${geofence.id} firstExit")
                                        } else {
                                            val elapsed = currentTimeMillis - exitTime
                                            // Exit only after staying outside for the configured time
                                            if (elapsed > BbConfig.exitDelayMillis) {
                                                geofenceManager.notifyExit(geofence.id.toString())
                                                geoDao.updateGeofence(id = geofence.id, exitTime = 0L)
                                            } else {
                                                bbManager.writeLog("${geofence.id} d:${elapsed / 1000}")
                                            }
                                        }
                                    }
                                    if (geofence.enterTime != 0L) {
                                        geoDao.updateGeofence(id = geofence.id, exitTime = 0L)
                                    }
                                }
                            }
                            // Queued once per accurate fix after every geofence has been checked,
                            // not once per geofence.
                            if (!BeaconDao.sdkConfigProvider.getInstance().getSdkConfig().disableRealtimeSendlogs) {
                                bbManager.enqueueSendLogs2()
                            }
                        }

                        // The distance is only computed when periodic beacon updates are off
                        // (interval 0) and more than scanByDistanceInterval ms have passed since
                        // lastUpdateTime. Otherwise it stays null and the move check below is
                        // skipped.
                        val distanceToLastUpdate = if (sdkConfig.updateBeaconsInterval == 0L && (System.currentTimeMillis() - appConfig.lastUpdateTime) > sdkConfig.scanByDistanceInterval) {
                            AppUtils.haversineDistance(
                                appConfig.lastLatitude,
                                appConfig.lastLongitude,
                                location.latitude,
                                location.longitude
                            )
                        } else {
                            null
                        }

                        if (distanceToLastUpdate != null) {
                            // Refreshes monitored beacons only when the move exceeds moveThreshold
                            // and moved is false.
                            if (distanceToLastUpdate > appConfig.moveThreshold && appConfig.moved == false) {
                                scanner.bbManager.enqueueMonitoringBeacon2(1)
                            }
                        }
                    } else if (sdkConfig.updateBeaconsInterval == 0L) {
                        // With no stored last position yet and periodic updates off, beacons are
                        // refreshed straight away.
                        scanner.bbManager.enqueueMonitoringBeacon2(1)
                    }

                    if (agreementTimestamp > 0 || sdkConfig.isAgreementNotRequired) {
                        scanner.bbManager.application?.let {
                            Log.d("MyApplication", "updateLocation: $location")
                        }
                    }
                    // 行動ログ
                    val appConfig2 = BeaconDao.getInstance().getAppConfig()
                    val sdkConfig2 = BeaconDao.sdkConfigProvider.getInstance().getSdkConfig()
                    val agreementTimestamp2 = BeaconDao.settingsProvider.getSettingsState().getCurrent().agreementTimeStamp

                    // The behaviour log is only written once agreement has been recorded, or when
                    // the SDK does not require it.
                    if (agreementTimestamp2 > 0 || sdkConfig2.isAgreementNotRequired) {

                        if (!sdkConfig2.disableBehaviorLog) {
                            val lastLocationTimestamp = scanner.lastLocationLogTimestamp
                            val elapsedTime = System.currentTimeMillis() - lastLocationTimestamp
                            // Both sides are in whole seconds, so locationLogInterval is taken as
                            // seconds.
                            if (elapsedTime / 1000 >= sdkConfig2.locationLogInterval) {

                                if (!(appConfig2.latitude == -1.0 && appConfig2.longitude == -1.0)) {
                                    val locationLogDao = BeaconDao.locationLogProvider.getInstance()
                                    val altitude = appConfig2.altitude
                                    val latitude = appConfig2.latitude
                                    val longitude = appConfig2.longitude
                                    // logDate and locationTime are stored in seconds. locationTime
                                    // is converted from milliseconds.
                                    val logDate = System.currentTimeMillis() / 1000
                                    val horizontalAccuracy = appConfig2.horizontalAccuracy
                                    val verticalAccuracy = appConfig2.verticalAccuracy
                                    val locationTime = appConfig2.locationTime / 1000
                                    val dbProvider = locationLogDao.dbProvider
                                    // Holding dbProvider.lock serializes this insert with any
                                    // other code that takes the same lock on the provider.
                                    synchronized(dbProvider.lock) {
                                        var database: SQLiteDatabase? = null
                                        try {
                                            database = dbProvider.openHelper.writableDatabase
                                            database?.beginTransaction()
                                            val timeZoneId = TimeZone.getDefault().id
                                            // insertOrThrow raises on failure. The catch then
                                            // skips setTransactionSuccessful, so endTransaction
                                            // rolls the insert back.
                                            database!!.insertOrThrow(
                                                "LocationLog",
                                                null,
                                                LocationLogMapper.toContentValues(
                                                    LocalLocationLog(
                                                        0L,
                                                        0,
                                                        latitude,
                                                        longitude,
                                                        altitude,
                                                        horizontalAccuracy,
                                                        verticalAccuracy,
                                                        locationTime,
                                                        logDate,
                                                        timeZoneId,
                                                        ""
                                                    )
                                                )
                                            )
                                            database.setTransactionSuccessful()
                                        } catch (e: Exception) {
                                            Log.d("SQLiteManager", "executeTransaction exception: $e")
                                        } finally {
                                            // Runs even after an exception, so the transaction
                                            // opened above is always ended.
                                            database?.endTransaction()
                                        }
                                        database?.close()
                                    }
                                    // Updated even when the insert failed, so a failed write still
                                    // waits a full interval before the next attempt. It is not
                                    // updated when no position is stored.
                                    val currentTimestamp = System.currentTimeMillis()
                                    scanner.lastLocationLogTimestamp = currentTimestamp
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    companion object {
        internal const val PACKAGE_NAME = "jp.valnerio.receiver"

        internal const val ACTION_PROCESS_UPDATES =
            "$PACKAGE_NAME.LocationUpdatesBroadcastReceiver.action.PROCESS_UPDATES"

        private const val EXTRA_LOCATION_RESULT =
            "com.google.android.gms.location.EXTRA_LOCATION_RESULT"

        private const val ANDROIDX_EXTRA_LOCATION_RESULT_BYTES =
            "com.google.android.gms.location.EXTRA_LOCATION_RESULT_BYTES"
    }
}
