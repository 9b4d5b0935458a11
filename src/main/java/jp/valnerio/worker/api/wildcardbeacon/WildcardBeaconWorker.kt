package jp.valnerio.worker.api.wildcardbeacon

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.util.Log
import androidx.work.Worker
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.google.android.gms.internal.measurement.E1_2
import com.google.android.gms.internal.measurement.G1_2
import config.Constants
import app.geo.dao.BeaconDao
import app.geo.dao.GeoDao
import app.storage.BeaconDbProvider
import mapper.CachedBeaconMapper
import app.geo.model.LocalCachedBeacon
import app.geo.model.LocalTargetBeaconInfo
import network.HttpClient
import app.beacon.AppUtils
import wildcard.ApiResponse
import wildcard.BeaconAttributeKey
import wildcard.BeaconKey
import java.util.ArrayList
import java.util.Date

/**
 * ワイルドカードビーコンを登録
 *
 *
 * 入力パラメータ
 * UUID			ワイルドカードビーコン検知時の UUID [String]
 * MAJOR		ワイルドカードビーコン検知時の Major [Int]
 * MINOR		ワイルドカードビーコン検知時の Minor [Int]
 * RSSI			電波強度 [Int]
 * LATITUDE		緯度 [Double]
 * LONGITUDE	経度 [Double]
 * ALTITUDE		高度 [Double]
 * ADDRESS		住所 [String]
 * ACCURACY_HORIZONTAL	水平方向の誤差 [Double]
 * ACCURACY_ALTITUDE	高度方向の誤差 [Double]
 * TIMELAG		[Int]
 * DETECTED_DISTANCE	距離 [Double]
 */
class WildcardBeaconWorker(context: Context, workerParameters: WorkerParameters) : Worker(context, workerParameters) {
    /**
     * The provider receives the context when the worker is constructed, before doWork runs.
     */
    init {
        BeaconDbProvider.setAppContext(context)
    }

    override fun doWork(): Result {
        val settings = BeaconDao.settingsHolder.getInstance().getBbSettings()
        val config = BeaconDao.statusHolder.getDao().getUserStatus()

        val apiKey = settings.apiKey
        val userId = settings.userId

        // Missing inputs fall back to an empty string, 0 or 0.0, and those defaults are still sent
        // in the request.
        val targetUuid = inputData.getString(BeaconAttributeKey.UUID.key) ?: ""
        val targetMajor = inputData.getInt(BeaconAttributeKey.MAJOR.key, 0)
        val targetMinor = inputData.getInt(BeaconAttributeKey.MINOR.key, 0)
        val dbm = inputData.getInt(BeaconAttributeKey.RSSI.key, 0)
        val latitude = inputData.getDouble(BeaconAttributeKey.LATITUDE.key, 0.0)
        val longitude = inputData.getDouble(BeaconAttributeKey.LONGITUDE.key, 0.0)
        val altitude = inputData.getDouble(BeaconAttributeKey.ALTITUDE.key, 0.0)
        val address = inputData.getString(BeaconAttributeKey.ADDRESS.key) ?: ""
        val accuracyHorizontal = inputData.getDouble(BeaconAttributeKey.ACCURACY_HORIZONTAL.key, 0.0)
        val accuracyAltitude = inputData.getDouble(BeaconAttributeKey.ACCURACY_ALTITUDE.key, 0.0)
        val timelag = inputData.getInt(BeaconAttributeKey.TIMELAG.key, 0)
        val detectedDistance = inputData.getDouble(BeaconAttributeKey.DETECTED_DISTANCE.key, 0.0)
        val finder = AppUtils.getDeviceModel()

        if (apiKey.isEmpty()) {
            return Result.failure(workDataOf(BeaconKey.FAILURE_REASON.key to "Not found API Key."))
        }
        // Only a status of exactly 1 lets the request go ahead; every other value fails the work
        // before any network call.
        if (config.status != 1) {
            return Result.failure(workDataOf(BeaconKey.FAILURE_REASON.key to "Not authrised."))
        }
        if (userId == 0L) {
            return Result.failure(workDataOf(BeaconKey.FAILURE_REASON.key to "Not found userId."))
        }

        // apiKey and userId have passed the checks above, so both are non-empty and non-zero here.
        val query = StringBuilder("uuid=").apply {
            append(targetUuid).append("&major=").append(targetMajor)
            append("&minor=").append(targetMinor).append("&rssi=").append(dbm)
            append("&lat=").append(latitude).append("&lng=").append(longitude)
            append("&address=").append(address).append("&userdevice_id=").append(userId)
            append("&key=").append(apiKey).append("&alt=").append(altitude)
            append("&acch=").append(accuracyHorizontal).append("&acca=").append(accuracyAltitude)
            append("&timelag=").append(timelag).append("&detected_distance=").append(detectedDistance)
            append("&finder=").append(finder)
        }.toString()

        val request = HttpClient.post(Constants.JSON_BASE_URL, query)
        // Any exception while reading the JSON, such as a missing "data" object, yields null, so
        // the worker reports the same failure as when no response came back.
        val response: ApiResponse? = if (request != null) {
            try {
                ApiResponse(
                    status = AppUtils.getJsonString("status", request),
                    message = AppUtils.getJsonString("message", request),
                    body = E1_2.o(request.getJSONObject("data"))
                )
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        } else {
            null
        }
        if (response == null) {
            return Result.failure(workDataOf(BeaconKey.FAILURE_REASON.key to "response.body is null."))
        }

        // The status check ignores case, so "OK" and "ok" both count as success. Any other status
        // returns the server message as the failure reason.
        return if (response.status.equals("ok", ignoreCase = true)) {
            val body = response.body
                ?: return Result.failure(workDataOf(BeaconKey.FAILURE_REASON.key to "response.body parse error."))

            val targetDao = GeoDao.targetBeaconInfoHolder.getInstance()
            // Groups, group beacons and contents are saved before the target beacon row and
            // outside its transaction.
            targetDao.saveGroups(body.groups)
            targetDao.saveGroupBeacons(body.groupBeacons)
            targetDao.saveContents(body.contents)

            // Store the detected beacon as a target beacon within one transaction
            val targetDbManager = targetDao.dbManager
            // The lock serialises use of this manager's database, which is opened and closed
            // inside it.
            synchronized(targetDbManager.lock) {
                var localDb: SQLiteDatabase? = null
                try {
                    localDb = targetDbManager.openHelper.writableDatabase
                    localDb?.beginTransaction()
                    val selectArgs = arrayOf(body.beaconId.toString())
                    var dbTempBeacon = LocalTargetBeaconInfo()
                    val c: Cursor = localDb!!.rawQuery("SELECT * from TargetBeaconInfo WHERE _id = ?", selectArgs)
                    // With no row for this id, the record starts as a fresh LocalTargetBeaconInfo.
                    // An existing row keeps every field that is not overwritten below.
                    if (c.count > 0) {
                        c.moveToFirst()
                        dbTempBeacon = GeoDao.readTargetBeacon(localDb, c)
                    }
                    c.close()
                    dbTempBeacon.targetId = body.beaconId
                    dbTempBeacon.beaconName = body.beaconName
                    dbTempBeacon.uuid = AppUtils.formatUuid(targetUuid)
                    dbTempBeacon.major = targetMajor
                    dbTempBeacon.minor = targetMinor
                    dbTempBeacon.address = address
                    dbTempBeacon.lastDetected = Date()
                    // Set to 1 only when the response lists at least one group id.
                    dbTempBeacon.targetBeacon = if (body.groupIds.isNotEmpty()) 1 else 0
                    dbTempBeacon.latitude = body.latitude
                    dbTempBeacon.longitude = body.longitude
                    dbTempBeacon.altitude = body.altitude
                    dbTempBeacon.proximity = body.proximity
                    dbTempBeacon.attributesJson = body.attributesJson
                    dbTempBeacon.wildcardDetected = true
                    dbTempBeacon.groupIds = body.groupIds
                    dbTempBeacon.downloadGroupBeacon = false
                    // An exception here skips setTransactionSuccessful, so endTransaction rolls
                    // the write back. The error is only logged.
                    localDb.replaceOrThrow("TargetBeaconInfo", null, G1_2.j(dbTempBeacon))
                    localDb.setTransactionSuccessful()
                } catch (e: Exception) {
                    Log.d("SQLiteManager", "executeTransaction exception: $e")
                } finally {
                    localDb?.endTransaction()
                }
                // The database is closed after the transaction has ended and while the lock is
                // still held.
                localDb?.close()
            }

            val cachedDao = GeoDao.cachedBeaconHolder.getInstance()
            val beaconId = body.beaconId
            val cachedDbManager = cachedDao.dbManager

            // Without an address, pick the cached beacon nearest to the detected location
            val cachedBeacon: LocalCachedBeacon? = if (address != Constants.NO_ADDRESS) {
                cachedDao.findCachedBeacon(targetMajor, targetMinor, targetUuid, address)
            } else {
                val list = ArrayList<LocalCachedBeacon>()
                synchronized(cachedDbManager.lock) {
                    var readDb: SQLiteDatabase? = null
                    try {
                        readDb = cachedDbManager.openHelper.readableDatabase
                        val c: Cursor = readDb!!.query(
                            "CachedBeacon", null, "uuid=? AND major=? AND minor=?",
                            arrayOf(targetUuid, targetMajor.toString(), targetMinor.toString()),
                            null, null, null, null
                        )
                        // A query failure is only logged, leaving the list empty or partly filled,
                        // which the nearest search then handles.
                        while (c.moveToNext()) {
                            list.add(GeoDao.readCachedBeacon(c))
                        }
                        c.close()
                    } catch (e: Exception) {
                        Log.d("SQLiteManager", "execute exception: $e")
                    }
                    readDb?.close()
                }
                var nearest: LocalCachedBeacon? = null
                // Candidates missing latitude or longitude are skipped. The strict less-than keeps
                // the earlier row on a tie. If no candidate has both coordinates, nearest stays
                // null.
                var minDistance = Double.MAX_VALUE
                for (candidate in list) {
                    val candidateLatitude = candidate.latitude
                    if (candidateLatitude != null) {
                        val candidateLongitude = candidate.longitude
                        if (candidateLongitude != null) {
                            val distance = AppUtils.distance(
                                latitude, longitude,
                                candidateLatitude.toDouble(), candidateLongitude.toDouble()
                            )
                            if (distance < minDistance) {
                                nearest = candidate
                                minDistance = distance
                            }
                        }
                    }
                }
                nearest
            }

            synchronized(cachedDbManager.lock) {
                var writeDb: SQLiteDatabase? = null
                try {
                    writeDb = cachedDbManager.openHelper.writableDatabase
                    writeDb?.beginTransaction()
                    // When no cached beacon matched, the transaction still commits, with no
                    // change.
                    if (cachedBeacon != null) {
                        // Only beaconId is changed. The other fields are written back as they were
                        // read.
                        cachedBeacon.beaconId = beaconId
                        val whereArgs = arrayOf(cachedBeacon.id.toString())
                        writeDb!!.update(
                            "CachedBeacon",
                            CachedBeaconMapper.toContentValues(cachedBeacon),
                            "_id = ?",
                            whereArgs
                        )
                    }
                    writeDb?.setTransactionSuccessful()
                } catch (e: Exception) {
                    Log.d("SQLiteManager", "executeTransaction exception: $e")
                } finally {
                    writeDb?.endTransaction()
                }
                writeDb?.close()
            }

            // Success is returned even if either database write threw, because those exceptions
            // are only logged.
            Result.success(workDataOf(BeaconKey.SUCCESS_BEACON_ID.key to body.beaconId))
        } else {
            Result.failure(workDataOf(BeaconKey.FAILURE_REASON.key to response.message))
        }
    }
}
