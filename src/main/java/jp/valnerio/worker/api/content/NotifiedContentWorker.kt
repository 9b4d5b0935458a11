/*
 * Fetches the notified-content list from the server and saves the raw response in the default
 * shared preferences. The constructor points SQLiteManager at the context. doWork then reads the
 * API key and user ID through BbSettingsDao, builds a form-style parameter string from the input
 * data, and posts it. It stores the response only when the parsed status is "ok". Every failure
 * path returns Result.failure with a text reason under UserStatusOutputKeys.FAILURE_REASON.
 */
package jp.valnerio.worker.api.content

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import androidx.preference.PreferenceManager
import jp.valnerio.Define
import jp.valnerio.dao.BbSettingsDao
import jp.valnerio.logic.preference.StringPreference
import jp.valnerio.manager.database.SQLiteManager
import jp.valnerio.utils.HttpUtil
import jp.valnerio.worker.api.userstatus.UserStatusOutputKeys

class NotifiedContentWorker(context: Context, workerParameters: WorkerParameters) : Worker(context, workerParameters) {

    // プリファレンスストア
    val preferenceStore = StringPreference(
        PreferenceManager.getDefaultSharedPreferences(context),
        Define.KEY_NOTIFIED_RESPONSE_BODY, "")
    // 通知済みコンテンツAPIのレスポンス
    var notifiedContentResponse: String by preferenceStore

    init {
        // This runs before doWork, which reads settings through BbSettingsDao.
        SQLiteManager.init(context) // DB用コンテキスト設定
    }

    override fun doWork(): Result {
        d("通知コンテンツ取得開始")
        /* set param */
        val bbSettings = BbSettingsDao.getInstance().getBbSettings()
        // Input ints that are absent default to 0, so send_category, page and page_size are then
        // sent as 0.
        val sendCategory = inputData.getInt(NotifiedContentInputKeys.SEND_CATEGORY.key, 0)
        val pageNo = inputData.getInt(NotifiedContentInputKeys.PAGE.key, 0)
        val pageSize = inputData.getInt(NotifiedContentInputKeys.PAGE_SIZE.key, 0)
        val from = inputData.getString(NotifiedContentInputKeys.FROM.key)
        val to = inputData.getString(NotifiedContentInputKeys.TO.key)


        val key = bbSettings.apiKey
        if (key.isEmpty()) {
            return Result.failure(
                workDataOf(
                    UserStatusOutputKeys.FAILURE_REASON.key to "Not found API Key."
                )
            )
        }

        val userId = bbSettings.userId
        // A user ID of 0 counts as no registered device, and the worker stops before any network
        // call.
        if (userId == 0L) {
            return Result.failure(
                workDataOf(
                    UserStatusOutputKeys.FAILURE_REASON.key to "Not found userId."
                )
            )
        }

        // add data
        var param = "key=${key}&userdevice_id=${userId}" +
                "&send_category=${sendCategory}&page=${pageNo}&page_size=${pageSize}" +
                "&from=${from}&to=${to}"
        // log
        d("param: $param")

        // add params domain
        val resultBody = HttpUtil.postParameter(Define.ATBMS_SERVER_REQUEST_GET_NOTIFIED_CONTENTS, param)
        // body stays null both when the HTTP call returns null and when parsing throws, so both
        // cases end in the same failure.
        var body: ResponseBody? = null
        if (resultBody != null) {
            try {
                body = ResponseBody.fromJson(resultBody)
            } catch (e: Exception) {
                // a response that cannot be parsed is treated as a missing body
            }
        }
        if (body == null) {
            return Result.failure(
                workDataOf(
                    UserStatusOutputKeys.FAILURE_REASON.key to "response.body is null."
                )
            )
        }

        // check api error
        if (body.status != "ok") {
            d("$resultBody")
            return Result.failure(
                workDataOf(
                    UserStatusOutputKeys.FAILURE_REASON.key to body.message
                )
            )
        }

        // Assigning to the delegated property writes the whole response text into preferences
        // under Define.KEY_NOTIFIED_RESPONSE_BODY, replacing any earlier response.
        notifiedContentResponse = resultBody.toString()
        return Result.success()
    }
}

// Debug log; produces no output.
@Suppress("UNUSED_PARAMETER")
private fun d(text: String) {
}
