/*
 * Downloads the device's beacon-group data from the server and replaces the locally stored
 * download-group records with it, running as a WorkManager Worker. doWork posts the API key and
 * device id only after the stored settings and user status pass every precondition. A response
 * with status "ok" is parsed into group config, group info, a group list and a device status. Old
 * download-group beacons are cleared in one transaction and the new groups and beacons written in
 * a second, each under the GeoDao database's syncLock, before the user status is updated.
 */
package jp.valnerio.worker.api.downloadgroups

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.text.TextUtils
import android.util.Log
import androidx.work.Worker
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import api.ApiUrls
import com.google.android.gms.internal.measurement.G1_2
import app.geo.dao.BeaconDao
import app.geo.dao.GeoDao
import download.model.ResponseBody
import download.model.ResultKeys
import http.HttpClient
import mapper.BeaconGroupMapper
import app.geo.model.LocalBeaconGroup
import app.geo.model.LocalTargetBeaconInfo
import org.json.JSONObject
import app.geo.input.OutputDataKey
import app.util.MiscUtils
import app.storage.BeaconDbProvider
import app.beacon.AppUtils

class DownloadGroupsWorker(context: Context, workerParameters: WorkerParameters) :
    Worker(context, workerParameters) {
    /**
     * Sets the shared context on BeaconDbProvider when the worker is built, ahead of the DAO calls
     * that doWork makes.
     */
    init {
        BeaconDbProvider.appContext = context
    }

    /**
     * Each precondition failure, a missing or unparseable response and a non-"ok" status return
     * failure with a reason string in the output data; only an "ok" response returns success.
     */
    override fun doWork(): Result {
        val bbSettings = BeaconDao.stateLock.getSettingsDao().getBbSettings()
        val userStatus = BeaconDao.queryBuilder.getDao().getUserStatus()
        val apiKey = bbSettings.apiKey
        val userdeviceId = bbSettings.userId

        if (apiKey.isEmpty()) {
            return Result.failure(
                workDataOf(ResultKeys.FAILURE_REASON.key to "Not found API Key.")
            )
        }
        // Only an authStatus of exactly 1 passes; any other value stops here.
        if (userStatus.authStatus != 1) {
            return Result.failure(
                workDataOf(OutputDataKey.FAILURE_REASON.key to "Not authrised.")
            )
        }
        if (bbSettings.userId == 0L) { // 未登録
            return Result.failure(
                workDataOf(OutputDataKey.FAILURE_REASON.key to "Not register device.")
            )
        }
        // 有効期限未満のためスキップ
        if (System.currentTimeMillis() / 1000L < userStatus.expires) {
            return Result.failure(
                workDataOf(ResultKeys.FAILURE_REASON.key to "skip (now < expires)")
            )
        }
        val postData = "key=" + apiKey + "&userdevice_id=" + userdeviceId
        var jsonObject: JSONObject? = HttpClient.post(ApiUrls.DOWNLOAD_GROUPS, postData)
        // Any exception while building the ResponseBody, such as getJSONObject throwing for a
        // missing "data" object, yields null and so the failure below.
        val responseBody = try {
            if (jsonObject != null) {
                ResponseBody(
                    AppUtils.optString("status", jsonObject),
                    AppUtils.optString("message", jsonObject),
                    MiscUtils.parseConfigPayload(jsonObject.getJSONObject("data"))
                )
            } else null
        } catch (e: Exception) {
            null
        }

        return if (responseBody == null) {
            Result.failure(
                workDataOf(ResultKeys.FAILURE_REASON.key to "response.body is null.")
            )
        } else if (responseBody.status == "ok") {
            // If data is null, nothing is written, yet the worker still returns success.
            responseBody.data?.let { downloadgroupRecievedData ->
                val geoDao = GeoDao.getInstance()
                // Remove download-group beacons, except those currently cached
                GeoDao.getInstance().let { deleteDao ->
                    synchronized(deleteDao.dbManager.syncLock) {
                        // db is declared outside the try so that finally can end the transaction;
                        // if getting the database throws, db stays null and finally does nothing.
                        var db: SQLiteDatabase? = null
                        try {
                            val database = deleteDao.dbManager.getDatabase().writableDatabase
                            db = database
                            db?.beginTransaction()
                            val beaconIds = mutableListOf<Long>()
                            val cursorC = database.rawQuery(
                                "SELECT * from TargetBeaconInfo where downloadgroup_beacon = 1",
                                arrayOf()
                            )
                            while (cursorC.moveToNext()) {
                                val id = cursorC.getLong(
                                    cursorC.getColumnIndexOrThrow("_id")
                                )
                                beaconIds.add(id)
                            }
                            cursorC.close()
                            // A flagged beacon is deleted only when no CachedBeacon row points at
                            // it: with ids 5 and 7 flagged and only 7 cached, row 5 is deleted and
                            // 7 kept.
                            beaconIds.forEach {
                                val cursor = database.rawQuery(
                                    "SELECT * from CachedBeacon where beacon_id = ?",
                                    arrayOf(it.toString())
                                )
                                val count = cursor.count
                                cursor.close()
                                if (count == 0) {
                                    database.delete(
                                        "TargetBeaconInfo",
                                        "_id = ?",
                                        arrayOf(it.toString())
                                    )
                                }
                            }
                            // These helpers run on the same database inside the open transaction,
                            // so they commit or roll back together with the deletions above.
                            GeoDao.deleteDLGroupRows(database)
                            GeoDao.deleteDLGroupLinks(database)
                            GeoDao.deleteDLGroupCache(database)

                            database.setTransactionSuccessful()
                        } catch (e: java.lang.Exception) {
                            // The exception is only logged; with setTransactionSuccessful skipped,
                            // endTransaction rolls back every deletion, and the worker still goes
                            // on to the write phase.
                            Log.d("SQLiteManager", "executeTransaction exception: $e")
                        } finally {
                            db?.endTransaction()
                        }
                        db?.close()
                    }
                }
                // Both saves happen outside any syncLock block here, after the cleanup transaction
                // has ended.
                geoDao.saveGroupConfig(downloadgroupRecievedData.groupConfig)
                geoDao.saveGroupInfo(downloadgroupRecievedData.groupInfo)
                val groupList = downloadgroupRecievedData.groupList
                synchronized(geoDao.dbManager.syncLock) {
                    var db: SQLiteDatabase? = null
                    try {
                        val database = geoDao.dbManager.getDatabase().writableDatabase
                        db = database
                        db?.beginTransaction()
                        for (group in groupList) {
                            // Groups with a negative id are skipped and never written.
                            if (group.id < 0L) {
                                continue
                            }
                            var beaconGroup = LocalBeaconGroup()
                            val cursor = database.rawQuery(
                                "SELECT * from BeaconGroup WHERE _id = ?",
                                arrayOf(group.id.toString())
                            )
                            // When a row already exists it is read first, so columns not
                            // overwritten below keep their stored values; otherwise the group
                            // starts from a new LocalBeaconGroup.
                            if (cursor.count > 0) {
                                cursor.moveToFirst()
                                beaconGroup = GeoDao.readBeaconGroup(database, cursor, group.id)
                            }
                            cursor.close()
                            beaconGroup.id = group.id
                            beaconGroup.name = group.name
                            beaconGroup.detail = group.detail
                            beaconGroup.code = group.code.toString()
                            // split turns "a,b" into ["a", "b"], and an empty string into a list
                            // with one empty string.
                            beaconGroup.keywordList = group.keywords.split(",")
                            beaconGroup.categoryList = group.categories.split(",")
                            beaconGroup.attributeList = group.attributes.split(",")
                            // REPLACE on the _id key overwrites an existing group row;
                            // replaceOrThrow throws on error, which the catch below turns into a
                            // rollback.
                            database.replaceOrThrow(
                                "BeaconGroup",
                                null,
                                BeaconGroupMapper.toContentValues(beaconGroup)
                            )
                            // Each beacon entry has the form "id/uuid/major/minor"
                            for (beacon in group.beacons) {
                                // An entry "12/<uuid>/100/7" gives beaconId 12, major 100 and
                                // minor 7; entries without four parts or with a non-digit id,
                                // major or minor are skipped, while the uuid part is not checked
                                // here.
                                val parts = beacon.split("/")
                                if (parts.size != 4 ||
                                    !TextUtils.isDigitsOnly(parts[0]) ||
                                    !TextUtils.isDigitsOnly(parts[2]) ||
                                    !TextUtils.isDigitsOnly(parts[3])
                                ) {
                                    continue
                                }
                                // A digit string too large for Long or Int makes these conversions
                                // throw, which rolls back the whole group write.
                                val beaconId = parts[0].toLong()
                                val uuid = parts[1]
                                val major = parts[2].toInt()
                                val minor = parts[3].toInt()
                                var targetBeaconInfo = LocalTargetBeaconInfo()
                                val cursorOverwrite = database.rawQuery(
                                    "SELECT * from TargetBeaconInfo WHERE _id = ?",
                                    arrayOf(beaconId.toString())
                                )
                                // An existing row keeps its stored uuid, major and minor; the
                                // parsed values are used only for new rows, which are marked
                                // isNew.
                                if (cursorOverwrite.count > 0) {
                                    cursorOverwrite.moveToFirst()
                                    targetBeaconInfo = GeoDao.readTargetBeaconInfo(database, cursorOverwrite)
                                } else {
                                    targetBeaconInfo.id = beaconId
                                    targetBeaconInfo.uuid = AppUtils.formatUuid(uuid)
                                    targetBeaconInfo.major = major
                                    targetBeaconInfo.minor = minor
                                    targetBeaconInfo.isNew = true
                                }
                                cursorOverwrite.close()
                                // The flag makes the next run's cleanup treat this beacon as a
                                // download-group beacon, and appendGroupId merges this group's id
                                // into its groupIds, so a beacon listed under several groups
                                // collects each id.
                                targetBeaconInfo.downloadgroupBeacon = 1
                                targetBeaconInfo.groupIds =
                                    GeoDao.appendGroupId(group.id, targetBeaconInfo.groupIds)
                                database.replaceOrThrow(
                                    "TargetBeaconInfo",
                                    null,
                                    G1_2.j(targetBeaconInfo)
                                )
                            }
                        }
                        // Reached only if every group and beacon was written without throwing; any
                        // exception rolls back all of them.
                        db?.setTransactionSuccessful()
                    } catch (e: java.lang.Exception) {
                        Log.d("SQLiteManager", "executeTransaction exception: $e")
                    } finally {
                        db?.endTransaction()
                    }
                    db?.close()
                }
                // The device status is updated even if either transaction rolled back, since
                // failures there are only logged.
                BeaconDao.queryBuilder.getDao().updateUserStatus(
                    deviceStatus = downloadgroupRecievedData.deviceStatus
                )
            }
            Result.success()
        } else {
            // Any status other than "ok" fails with the server's message as the reason.
            Result.failure(
                workDataOf(ResultKeys.FAILURE_REASON.key to responseBody.message)
            )
        }
    }
}
