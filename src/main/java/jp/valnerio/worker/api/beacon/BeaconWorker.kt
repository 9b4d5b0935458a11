package jp.valnerio.worker.api.beacon

import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.database.sqlite.SQLiteDatabase
import android.util.Log
import androidx.work.ListenableWorker.Result
import androidx.work.Worker
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.google.android.gms.internal.measurement.E1_2
import com.google.android.gms.internal.measurement.G1_2
import common.AppConstants
import app.geo.dao.BeaconDao
import dao.SdkConfigDao
import delegate.LongPreference
import entity.GeofenceInfo
import entity.Holiday
import http.HttpClient
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import json.JsonUtil
import mapper.GeofenceInfoMapper
import app.geo.input.BeaconDataKey
import model.BeaconListResponse
import model.BeaconWorkerResultKey
import org.json.JSONObject
import prefs.StringPreference
import sqlite.SQLiteManager
import status.WorkerStatus
import util.PreferenceUtil

internal class BeaconWorker(context: Context, workerParams: WorkerParameters) :
        Worker(context, workerParams) {

    private val appContext = context

    private val preferences: SharedPreferences = PreferenceUtil.getPreferences(context)
    /**
     * The default "" is not RUNNING, so the first run proceeds.
     */
    private var runningMonitoringBeaconsWorker: String by StringPreference(
        preferences,
        "key.bb.workmanager.monitoringbeacons.status",
        ""
    )
    private var lockStartTimeInMillis: Long by LongPreference(
        preferences,
        "key.bb.workmanager.monitoringbeacons.lockStartTimeInMillis"
    )


    init {
        // The context is set before any DAO opens the database.
        SQLiteManager.context = context
    }


    private fun stopStatus() {
        runningMonitoringBeaconsWorker = WorkerStatus.STOP.value
    }

    override fun doWork(): Result {
        // Another run holds the lock, so this run does no work and still reports success. Even
        // when the stale lock is released below, the work waits for the next run.
        if (runningMonitoringBeaconsWorker == WorkerStatus.RUNNING.value) {
            Log.i("BeaconWorker", "既に起動中のため中断")
            if (System.currentTimeMillis() - lockStartTimeInMillis > 180000L) {
                // RUNNING状態のまま3分以上経過している場合はロック解除
                Log.i("BeaconWorker", "長時間ロックされているため解除")
                stopStatus()
            }
            return Result.success()
        }

        // 実行中にしてロック開始時刻を記録する
        runningMonitoringBeaconsWorker = WorkerStatus.RUNNING.value
        // The staleness check compares against this time.
        lockStartTimeInMillis = System.currentTimeMillis()

        val sharedData = SdkConfigDao.userProvider.getInstance().getUserInfo()
        val userStatus = SdkConfigDao.getInstance().getUserStatus()
        val detectedBeaconId =
            inputData.getInt(BeaconDataKey.DETECTED_BEACON_ID.value,0)
        val force_update =
            inputData.getInt(BeaconDataKey.FORCE_UPDATE.value,0)

        //APIkeyが取れてるか
        if (sharedData.apiKey.isEmpty()) {
            // Every early return resets the status to STOP. Otherwise later runs would be skipped
            // until the 3-minute timeout.
            stopStatus()
            return Result.failure(workDataOf(BeaconWorkerResultKey.FAILURE_REASON.value to "Not found API Key."))
        }

        //認証チェック
        if (userStatus.authorized != 1) {
            //認証されていない
            stopStatus()
            return Result.failure(workDataOf(BeaconWorkerResultKey.FAILURE_REASON.value to "Not authrised."))
        }

        //ユーザー登録チェック
        if (sharedData.userDeviceId == 0L) {
            stopStatus()
            return Result.failure(workDataOf(BeaconWorkerResultKey.FAILURE_REASON.value to "Not register device."))
        }

        // With no forced update, the request is skipped when TargetBeaconInfo already has rows. If
        // the query throws, the count stays 0 and the request goes ahead.
        if( force_update == 0 ){
            // ビーコンリスト更新コマンドが送信されていない場合
            val sqliteManager = BeaconDao.getInstance().sqliteManager
            var targetBeaconCount = 0
            synchronized(sqliteManager.lock) {
                var database: SQLiteDatabase? = null
                try {
                    val db = sqliteManager.helper.readableDatabase
                    database = db
                    val cursor = db.rawQuery("SELECT * from TargetBeaconInfo ", arrayOf())
                    targetBeaconCount = cursor.count
                    cursor.close()
                } catch (e: Exception) {
                    Log.d("SQLiteManager", "execute exception: $e")
                }
                database?.close()
            }
            if( targetBeaconCount > 0 ){
                stopStatus()
                return Result.success()
            }
        }

        // Both timestamps are written before the request, so they advance even when the request
        // fails.
        SdkConfigDao.getInstance().updateUserStatus(
            lastBeaconAt = System.currentTimeMillis(),
            lat = userStatus.latitude,
            lng = userStatus.longitude,
            lastGpsAt = System.currentTimeMillis()
        )

        val sp = appContext.getSharedPreferences(AppConstants.SHARED_PREFERENCES_FILE_KEY, Context.MODE_PRIVATE)
        // The range defaults to 0 until a response stores config.range.
        val scan_range = sp.getInt(AppConstants.KEY_SCAN_RANGE,0)
        val param = "key=${sharedData.apiKey}&userdevice_id=${sharedData.userDeviceId}&lat=${userStatus.latitude}&lng=${userStatus.longitude}&range=${scan_range}" +
                "&detect=${detectedBeaconId}"

        // APIキーはログに出さない
        Log.i("BeaconWorker", "param: ${param.replaceFirst("key=${sharedData.apiKey}", "key=****")}")
        val body = HttpClient.post(AppConstants.BEACON_LIST_API_URL, param)
        // The lock is released before the response is parsed, so the writes in parseResponse are
        // not covered by it. Only the synchronized blocks on each sqliteManager.lock serialize
        // database access.
        stopStatus()
        return parseResponse(body)
    }

    /**
     * A null object, a missing "data" field or any exception while building the response all end
     * as the "response.body is null." failure.
     */
    fun parseResponse(jsonObject: JSONObject?): Result {
        val body = if (jsonObject != null) {
            try {
                BeaconListResponse(
                        JsonUtil.optString("status", jsonObject),
                        JsonUtil.optString("message", jsonObject),
                        G1_2.i(jsonObject.getJSONObject("data"))
                )
            }catch (e:Exception){
                null
            }
        } else {
            null
        }

        if (body == null) {
            stopStatus()
            return Result.failure(workDataOf(BeaconWorkerResultKey.FAILURE_REASON.value to "response.body is null."))
        }

        // This runs for every parsed response, including ones whose status is not OK.
        BeaconDao.getInstance().clearTimerDedected()

        if (body.status != "OK") {
            stopStatus()
            return Result.failure(workDataOf(BeaconWorkerResultKey.FAILURE_REASON.value to body.message))
        }

        val sdkConfigHolder = SdkConfigDao.holder
        if (sdkConfigHolder.getInstance().loadSdkConfig().debugMode == 1) {
            // デバッグ時は取得したビーコンリストを保存する
            val userStatus = SdkConfigDao.getInstance().getUserStatus()
            // The saved text has three lines: the formatted time, "latitude,longitude" and the
            // "data" JSON.
            val sdf: DateFormat = SimpleDateFormat("yyyy/MM/dd HH:mm:ss")
            val sdkConfigDao = sdkConfigHolder.getInstance()
            val beaconListJson = "${sdf.format(Date())}\n" +
                    "${userStatus.latitude},${userStatus.longitude}\n" +
                    "${jsonObject?.getJSONObject("data")}"
            // The config is loaded when missing because the update below dereferences it with !!.
            if (sdkConfigDao.sdkConfig == null) {
                sdkConfigDao.loadSdkConfig()
            }
            val sqliteManager = sdkConfigDao.sqliteManager
            synchronized(sqliteManager.lock) {
                var database: SQLiteDatabase? = null
                try {
                    val db = sqliteManager.helper.writableDatabase
                    database = db
                    // If any step throws, endTransaction runs without setTransactionSuccessful and
                    // the update rolls back. The exception is only logged, and the worker carries
                    // on.
                    db?.beginTransaction()
                    sdkConfigDao.sdkConfig?.beaconListJson = beaconListJson
                    val whereArgs = arrayOf(sdkConfigDao.sdkConfig!!.id.toString())
                    db.update("SdkConfig", E1_2.q(sdkConfigDao.sdkConfig!!), "_id = ?", whereArgs)
                    db.setTransactionSuccessful()
                } catch (e: Exception) {
                    Log.d("SQLiteManager", "executeTransaction exception: $e")
                } finally {
                    database?.endTransaction()
                }
                database?.close()
            }
        }

        val config = body.data
        if (config != null) {
            // nextInterval is stored only when positive. range is stored when it is 0 or more, so
            // a negative value keeps the previous range.
            if (config.nextInterval > 0) {
                val sp = appContext.getSharedPreferences(AppConstants.SHARED_PREFERENCES_FILE_KEY, Context.MODE_PRIVATE)
                sp.edit()
                    .putInt(
                        AppConstants.KEY_NEXT_INTERVAL,
                        config.nextInterval
                    )
                    .apply()
            }

            if (config.range >= 0) {
                val sp = appContext.getSharedPreferences(AppConstants.SHARED_PREFERENCES_FILE_KEY, Context.MODE_PRIVATE)
                sp.edit()
                    .putInt(
                        AppConstants.KEY_SCAN_RANGE,
                        config.range
                    )
                    .apply()
            }

            val sharedData = SdkConfigDao.getInstance()
            sharedData.updateUserStatus(
                lastGeofenceAt = config.lastGeofenceAt,
                countPurchase = config.countPurchase,
                totalPoint = config.totalPoint,
                currentPoint = config.currentPoint,
                countNoBeacon = config.countNoBeacon
            )

            // 祝日を全削除して登録し直す
            val holidayManager = BeaconDao.holder.getInstance().sqliteManager
            synchronized(holidayManager.lock) {
                var database: SQLiteDatabase? = null
                try {
                    val db = holidayManager.helper.writableDatabase
                    database = db
                    db?.beginTransaction()
                    // The delete and inserts share one transaction, so a failed insertOrThrow
                    // rolls back the delete and the old holidays stay.
                    db.execSQL("DELETE FROM Holiday")
                    for (date in config.holidays) {
                        val holiday = Holiday()
                        holiday.date = date
                        val values = ContentValues()
                        values.put("date", holiday.date)
                        db.insertOrThrow("Holiday", null, values)
                    }
                    db.setTransactionSuccessful()
                } catch (e: Exception) {
                    Log.d("SQLiteManager", "executeTransaction exception: $e")
                } finally {
                    database?.endTransaction()
                }
                database?.close()
            }

            val beaconDao = BeaconDao.getInstance()
            beaconDao.saveUserGroups(config.userGroups)
            beaconDao.saveContents(config.contents)

            // _id = 0 のビーコングループを削除
            val groupManager = beaconDao.sqliteManager
            synchronized(groupManager.lock) {
                var database: SQLiteDatabase? = null
                try {
                    val db = groupManager.helper.writableDatabase
                    database = db
                    db?.beginTransaction()
                    // This runs before saveBeaconGroups, so a group with _id 0 in the response is
                    // kept.
                    db.delete("BeaconGroup", "_id = ?", arrayOf("0"))
                    db.setTransactionSuccessful()
                } catch (e: Exception) {
                    Log.d("SQLiteManager", "executeTransaction exception: $e")
                } finally {
                    database?.endTransaction()
                }
                database?.close()
            }

            beaconDao.saveBeaconGroups(config.beaconGroups)

            // proximity = 0 のジオフェンスを削除し、受信したジオフェンスを既存の情報に上書きして保存
            val geofenceList = config.geofences
            val geofenceManager = beaconDao.sqliteManager
            synchronized(geofenceManager.lock) {
                var database: SQLiteDatabase? = null
                try {
                    val db = geofenceManager.helper.writableDatabase
                    database = db
                    db?.beginTransaction()
                    val cursor = db.rawQuery("SELECT * from GeofenceInfo WHERE proximity = 0", arrayOf())
                    while (cursor.moveToNext()) {
                        db.delete(
                            "GeofenceInfo",
                            "_id = ?",
                            arrayOf(cursor.getLong(cursor.getColumnIndexOrThrow("_id")).toString())
                        )
                    }
                    cursor.close()
                    for (geofence in geofenceList) {
                        val id = geofence.id
                        // A geofence not yet stored starts from these defaults. For an existing
                        // one, only the fields assigned below are overwritten and the rest are
                        // kept.
                        var info = GeofenceInfo(0L, "", 0.0, 0.0, 0.0, 0.0, false, false, 0L, 0L, "", emptyList())
                        val existing = db.rawQuery("SELECT * from GeofenceInfo WHERE _id = ?", arrayOf(id.toString()))
                        if (existing.count > 0) {
                            existing.moveToFirst()
                            info = BeaconDao.readGeofenceInfo(db, existing)
                        }
                        existing.close()
                        info.id = id
                        info.name = geofence.name
                        info.latitude = geofence.latitude
                        info.longitude = geofence.longitude
                        info.radius = geofence.radius
                        info.distance = geofence.distance
                        info.memo = geofence.memo
                        // replaceOrThrow replaces the row with the same _id. A failure rolls back
                        // the whole transaction, including the proximity = 0 deletions.
                        db.replaceOrThrow("GeofenceInfo", null, GeofenceInfoMapper.toContentValues(info))
                    }
                    db.setTransactionSuccessful()
                } catch (e: Exception) {
                    Log.d("SQLiteManager", "executeTransaction exception: $e")
                } finally {
                    database?.endTransaction()
                }
                database?.close()
            }

            beaconDao.deleteAndSaveTargetDevices(config.targetDevices)
        }

        // Success is returned even if a database step above failed, since those exceptions are
        // only logged.
        stopStatus()
        return Result.success()
    }
}
