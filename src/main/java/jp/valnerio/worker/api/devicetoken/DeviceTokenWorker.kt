/*
 * Registers a device token with the server as a WorkManager job. Construction initializes SQLite,
 * and doWork then reads settings, user status and SDK config through their DAOs. It retries until
 * the API key is authorized and, if required, the agreement is recorded, then posts the token with
 * the user id and API key. A failure result carries its reason under the FAILURE_REASON output
 * key.
 */
package jp.valnerio.worker.api.devicetoken

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import jp.valnerio.Define
import jp.valnerio.dao.BbSettingsDao
import jp.valnerio.dao.SdkConfigDao
import jp.valnerio.dao.UserStatusDao
import jp.valnerio.enumurate.Authorized
import jp.valnerio.manager.database.SQLiteManager
import jp.valnerio.utils.HttpUtil
import jp.valnerio.utils.LibraryUtil

class DeviceTokenWorker(context: Context, workerParameters: WorkerParameters) :
    Worker(context, workerParameters) {

    init {
        // The DAO reads in doWork need the database initialized first.
        SQLiteManager.init(context)
    }

    override fun doWork(): Result {

        // runAttemptCount starts at 0, so runs with counts 0 through 10 proceed and the twelfth
        // run fails.
        if (runAttemptCount > 10) {
            return Result.failure(workDataOf(DeviceTokenOutputKeys.FAILURE_REASON.key to "Limit retry."))
        }

        val beaconSettings = BbSettingsDao.getInstance().getBbSettings()
        val userStatus = UserStatusDao.getInstance().getUserStatus()
        val sdkConfig = SdkConfigDao.getInstance().getSdkConfig()

        val isActive = userStatus.apikey_authorized == Authorized.AUTHORIZED.status
        // An unauthorized key retries instead of failing, so the token is still sent once the key
        // is authorized.
        if (!isActive) return Result.retry()

        if (!sdkConfig.isAgreementNotRequired) {
            // Retry until the agreement has been recorded
            if (beaconSettings.agreementTimeStamp <= 0L) {
                return Result.retry()
            }
        }

        // A missing token input fails at once, because retrying would not supply it.
        val token = inputData.getString(DeviceTokenInputKeys.TOKEN.key) ?: run {
            return Result.failure(workDataOf(DeviceTokenOutputKeys.FAILURE_REASON.key to "Not found token."))
        }

        val param = "token=${token}&userdevice_id=${beaconSettings.userId}&key=${
            beaconSettings
                .apiKey}"

        val response = HttpUtil.postParameter(Define.ATBMS_SERVER_REQUEST_REGISTER_DEVICE_TOKEN, param)
        // A null response is retried, and each retry counts toward the limit.
        if (response == null) return Result.retry()

        return when {
            // "OK" also matches; any other status, including an absent one, fails with the
            // server's message as the reason.
            LibraryUtil.getJsonString(response, "status").equals("ok", ignoreCase = true) -> {
                Result.success()
            }

            else -> {
                Result.failure(workDataOf(DeviceTokenOutputKeys.FAILURE_REASON.key to LibraryUtil.getJsonString(response, "message")))
            }
        }
    }
}
