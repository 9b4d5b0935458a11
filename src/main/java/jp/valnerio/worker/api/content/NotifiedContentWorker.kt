package jp.valnerio.worker.api.content

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import config.Constants
import app.geo.dao.BeaconDao
import app.storage.BeaconDbProvider
import http.HttpClient
import json.JsonUtils
import mapper.BeaconGroupMapper
import notifiedcontent.ApiResponse
import notifiedcontent.InputDataKey
import notifiedcontent.OutputDataKey
import parser.Logger2
import preference.StringPreference

/**
 * Fetches notified content and keeps the raw response text in preferences. A missing API key, a
 * zero userId, an unreadable body or a non-"ok" status each fail with FAILURE_REASON set.
 */
class NotifiedContentWorker(context: Context, workerParameters: WorkerParameters) : Worker(context, workerParameters) {

    // プリファレンスストア
    val preferenceStore = StringPreference(
        BeaconGroupMapper.getPreferences(context),
        Constants.NOTIFIED_CONTENT_PREF_KEY, "")
    // 通知済みコンテンツAPIのレスポンス
    var notifiedContentResponse: String by preferenceStore

    init {
        // This runs before doWork, which reads settings through BeaconDao.
        BeaconDbProvider.appContext = context // DB用コンテキスト設定
    }

    override fun doWork(): Result {
        d("通知コンテンツ取得開始")
        /* set param */
        val bbSettings = BeaconDao.getInstance().getBbSettings()
        // Missing integer inputs default to 0 and are sent as 0.
        val sendCategory = inputData.getInt(InputDataKey.SEND_CATEGORY.value(), 0)
        val pageNo = inputData.getInt(InputDataKey.PAGE.value(), 0)
        val pageSize = inputData.getInt(InputDataKey.PAGE_SIZE.value(), 0)
        val from = inputData.getString(InputDataKey.FROM.value())
        val to = inputData.getString(InputDataKey.TO.value())
        val userIdType = inputData.getInt(InputDataKey.USER_ID_TYPE.value(), 0)
        val extra = inputData.getString(InputDataKey.EXTRA.value())


        val key = bbSettings.apiKey
        if (key.isEmpty()) {
            return Result.failure(
                workDataOf(
                    OutputDataKey.FAILURE_REASON.key to "Not found API Key."
                )
            )
        }

        val userId = bbSettings.userId
        // A userId of 0 means no user is registered.
        if (userId == 0L) {
            return Result.failure(
                workDataOf(
                    OutputDataKey.FAILURE_REASON.key to "Not found userId."
                )
            )
        }

        // add data
        var param = "key=${key}&userdevice_id=${userId}" +
                "&send_category=${sendCategory}&page=${pageNo}&page_size=${pageSize}" +
                "&from=${from}&to=${to}&user_id_type=${userIdType}&extra=${extra}"
        // log
        d("param: $param")

        // add params domain
        val resultBody = HttpClient.request(Constants.NOTIFIED_CONTENT_URL, param)
        // Stays null both when there is no response and when parsing throws, so both cases report
        // the same reason.
        var body: ApiResponse? = null
        if (resultBody != null) {
            try {
                val status = JsonUtils.getString("status", resultBody)
                val message = JsonUtils.getString("message", resultBody)
                val data = Logger2.toApiResponseData(resultBody.getJSONObject("data"))
                body = ApiResponse(status, message, data)
            } catch (e: Exception) {
                // a response that cannot be parsed is treated as a missing body
            }
        }
        if (body == null) {
            return Result.failure(
                workDataOf(
                    OutputDataKey.FAILURE_REASON.key to "response.body is null."
                )
            )
        }

        // check api error
        if (body.status != "ok") {
            d("$resultBody")
            return Result.failure(
                workDataOf(
                    OutputDataKey.FAILURE_REASON.key to body.message
                )
            )
        }

        // Saved only after an "ok" status, so every failure leaves the previously saved response
        // in place.
        notifiedContentResponse = resultBody.toString()
        return Result.success()
    }
}

// Debug log; produces no output.
@Suppress("UNUSED_PARAMETER")
private fun d(text: String) {
}
