package jp.valnerio.worker.api.devicetoken

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import api.ApiEndpoints
import core.AppContextHolder
import database.BeaconDatabases
import json.JsonUtils
import model.ApiResponse
import model.FailureKey
import model.FcmDataKey
import network.HttpClient

class DeviceTokenWorker(context: Context, workerParameters: WorkerParameters) :
    Worker(context, workerParameters) {

    init {
        AppContextHolder.context = context
    }

    override fun doWork(): Result {

        // runAttemptCount starts at 0, so the token is tried at most 11 times before failing for
        // good.
        if (runAttemptCount > 10) {
            return Result.failure(workDataOf(FailureKey.FAILURE_REASON.key to "Limit retry."))
        }

        val beaconSettings = BeaconDatabases.settingsDb.settingsDao().getBbSettings()
        val appConfig = BeaconDatabases.statusDb.statusDao().getUserStatus()
        val config = BeaconDatabases.configDb.configDao().getSdkConfig()

        val isActive = appConfig.appStatus == 1
        // An inactive status retries instead of failing, so the token is still sent once the app
        // becomes active.
        if (!isActive) return Result.retry()

        if (!config.isAgreementNotRequired) {
            // Retry until the agreement has been recorded
            if (beaconSettings.agreementTimeStamp <= 0L) {
                return Result.retry()
            }
        }

        // The input data never changes between attempts, so a missing token fails at once instead
        // of retrying.
        val token = inputData.getString(FcmDataKey.TOKEN.key) ?: run {
            return Result.failure(workDataOf(FailureKey.FAILURE_REASON.key to "Not found token."))
        }

        val param = "token=${token}&userdevice_id=${beaconSettings.userId}&key=${
            beaconSettings
                .apiKey}"

        val item = HttpClient.post(ApiEndpoints.deviceToken, param)
        var result: ApiResponse? = null
        if (item != null) {
            try {
                val status = JsonUtils.getString("status", item)
                val message = JsonUtils.getString("message", item)
                result = ApiResponse(status, message)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // No response or an unreadable body is retried. A readable reply that is not "ok" fails
        // and passes on the server message.
        if (result == null) return Result.retry()

        return when {
            result.status.equals("ok", ignoreCase = true) -> {
                Result.success()
            }

            else -> {
                Result.failure(workDataOf(FailureKey.FAILURE_REASON.key to result.message))
            }
        }
    }
}
