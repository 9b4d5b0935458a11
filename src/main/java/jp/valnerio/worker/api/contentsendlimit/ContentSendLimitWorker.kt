/*
 * Asks the server which locally stored contents have reached their send limit, then replaces the
 * ExceededLimitContent table with those IDs. doWork checks the key and user ID, and reads every
 * Contents row under the provider lock. It returns success early when there are no contents or the
 * user's sendLimitTime is still in the future. A process-wide updating flag lets only one run
 * query at a time. IDs are sent in batches of Constants.BATCH_SIZE, and exceeded IDs collect in
 * the instance list. That list is written in one transaction only after every batch has succeeded.
 */
package jp.valnerio.worker.api.contentsendlimit

import android.annotation.SuppressLint
import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.util.Log
import androidx.work.Worker
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import beacon.BbManager
import config.Constants
import app.geo.dao.BeaconDao
import app.geo.dao.GeoDao
import app.storage.BeaconDbProvider
import http.HttpClient
import json.JsonUtils
import mapper.BeaconGroupMapper
import app.geo.model.LocalContents
import model.LocalExceededLimit
import notification.PopupNotificationManager
import sendlimit.ContentSendLimitOutputKey
import sendlimit.ContentSendLimitResponse

/**
 * コンテント配信上限チェック用API呼び出しWorker
 */
class ContentSendLimitWorker(context: Context, workerParameters: WorkerParameters) : Worker(context, workerParameters) {
    companion object {
        @Volatile
        private var updating: Boolean = false
    }

    init {
        BbManager.sharedConfig.initialize(context)   // Beacon共有設定初期化
        PopupNotificationManager.cache.initialize(context)
        BeaconDbProvider.appContext = context // DB用コンテキスト設定
    }

    @SuppressLint("RestrictedApi")
    override fun doWork(): Result {
        d("配信上限情報取得開始")
        val bbSettings = BeaconDao.getInstance().getBbSettings()
        val key = bbSettings.apiKey
        if (key.isEmpty()) {
            return Result.failure(
                    workDataOf(
                            ContentSendLimitOutputKey.FAILURE_REASON.key to "Not found API Key."
                    )
            )
        }

        val userId = bbSettings.userId
        if (userId == 0L) {
            return Result.failure(
                    workDataOf(
                            ContentSendLimitOutputKey.FAILURE_REASON.key to "Not found userId."
                    )
            )
        }

        // ローカルのコンテンツ一覧を取得
        val contents = ArrayList<LocalContents>()
        val geoDao = GeoDao.getInstance()
        val dbProvider = geoDao.dbProvider
        // Taking the provider's lock keeps this read from interleaving with other code that locks
        // the same object. If the query throws, the error is only logged, and contents keeps
        // whatever rows were already read, possibly none.
        synchronized(dbProvider.lock) {
            var database: SQLiteDatabase? = null
            try {
                database = dbProvider.openHelper.readableDatabase
                val cursor = database.rawQuery("SELECT * from Contents", arrayOf<String>())
                while (cursor.moveToNext()) {
                    contents.add(GeoDao.toLocalContents(database, cursor))
                }
                cursor.close()
            } catch (e: Exception) {
                Log.d("SQLiteManager", "execute exception: $e")
            }
            database?.close()
        }
        val contentIds = contents.map { it.id }
        // With no local contents the worker succeeds without any request and leaves
        // ExceededLimitContent unchanged.
        if (contentIds.isEmpty()) {
            return Result.success()
        }
        val userStatus = BeaconDao.getInstance().getUserStatus()
        // Both sides are in seconds. For example, if now is 1000 and sendLimitTime is 1200, the
        // check is skipped and the worker reports success.
        if (System.currentTimeMillis() / 1000 < userStatus.sendLimitTime) {
            return Result.success()
        }

        // A second worker that arrives while a run is in progress fails with "updating." and
        // leaves the flag alone.
        synchronized(Companion) {
            if (updating) {
                return Result.failure(
                        workDataOf(
                                ContentSendLimitOutputKey.FAILURE_REASON.key to "updating."
                        )
                )
            }
            updating = true
        }

        // サーバーへ問い合わせ
        exceededLimitContentIds.clear()
        var offset = 0
        while (offset < contentIds.size) {
            var count = Constants.BATCH_SIZE
            d("offset: $offset")
            // The last batch is trimmed to the remaining IDs. For example, with 250 IDs and a
            // batch size of 100, the offsets are 0, 100 and 200 and the counts are 100, 100 and
            // 50.
            if (offset + Constants.BATCH_SIZE > contentIds.size) {
                count = contentIds.size - offset
            }
            if (count == 0) {
                break
            }
            d("count: $count")
            // subList is a view over contentIds, and it is sent as one comma-separated content_ids
            // value.
            var esParam: List<Long> = contentIds.subList(offset, offset + count)
            // add data
            val param = "key=${key}&userdevice_id=${userId}" +
                    "&content_ids=${esParam.joinToString(",")}"
            // add params domain
            d( "requestCheckContentSendLimit param: $param")

            val resultBody = HttpClient.request(Constants.CONTENT_SEND_LIMIT_URL, param)
            var body: ContentSendLimitResponse? = null
            if (resultBody != null) {
                try {
                    // Any exception here, such as a missing "data" object, leaves body null, and
                    // the batch counts as failed.
                    val status = JsonUtils.getString("status", resultBody)
                    val message = JsonUtils.getString("message", resultBody)
                    val data = BeaconGroupMapper.toContentSendLimitData(resultBody.getJSONObject("data"))
                    body = ContentSendLimitResponse(status, message, data)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            val result = if (body == null) {
                Result.failure(
                        workDataOf(
                                ContentSendLimitOutputKey.FAILURE_REASON.key to "response.body is null."
                        )
                )
            } else if (body.status == "ok") {
                // Only items flagged exceeded are collected. A null data or items still counts as
                // a successful batch that adds nothing.
                body.data?.items?.forEach {
                    if (it.exceeded) {
                        exceededLimitContentIds.add(it.contentId)
                    }
                }
                Result.success()
            } else {
                // check api error
                d("$resultBody")
                Result.failure(
                        workDataOf(
                                ContentSendLimitOutputKey.FAILURE_REASON.key to body.message
                        )
                )
            }
            // A failing batch clears the flag and aborts the run. IDs gathered from earlier
            // batches are dropped, so the table keeps its previous rows. The failure reason embeds
            // the inner Result's text.
            if (result is Result.Failure) {
                updating = false
                return Result.failure(
                        workDataOf(
                                ContentSendLimitOutputKey.FAILURE_REASON.key to "error. $result"
                        )
                )
            }
            // Adding the full batch size pushes offset past size after the last, shorter batch,
            // which ends the loop.
            offset += Constants.BATCH_SIZE
        }

        d("exceededLimitContentIdsTmp: $exceededLimitContentIds")
        // 配信上限超過コンテンツIDを入れ替えて保存
        val exceededDbProvider = GeoDao.getInstance().dbProvider
        synchronized(exceededDbProvider.lock) {
            var database: SQLiteDatabase? = null
            try {
                database = exceededDbProvider.openHelper.writableDatabase
                database?.beginTransaction()
                // An empty where clause deletes every row. If any insert then throws,
                // setTransactionSuccessful is skipped and endTransaction rolls back, so the old
                // rows survive. The worker still returns success.
                database.delete("ExceededLimitContent", "", arrayOf<String>())
                for (exceededLimitContentId in exceededLimitContentIds) {
                    val local = LocalExceededLimit()
                    local.exceededLimitContentId = exceededLimitContentId
                    val values = ContentValues()
                    values.put("exceededLimitContentId", local.exceededLimitContentId)
                    database.insertOrThrow("ExceededLimitContent", null, values)
                }
                database.setTransactionSuccessful()
            } catch (e: Exception) {
                Log.d("SQLiteManager", "executeTransaction exception: $e")
            } finally {
                database?.endTransaction()
            }
            database?.close()
        }
        // The flag is cleared here on the normal path and at the batch-failure return.
        updating = false
        return Result.success()
    }

    /**
     * Each run fills this list from empty, because doWork clears it before the first batch.
     */
    val exceededLimitContentIds: ArrayList<Long> = arrayListOf()
}

// Debug log; produces no output.
@Suppress("UNUSED_PARAMETER")
private fun d(text: String) {
}
