package jp.valnerio.worker.api.periodic

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import manager.BbManager
import app.storage.BeaconDbProvider
import constants.Constants
import sendlogs.WorkDataKeys

class PeriodicWorker(val context: Context, workerParameters: WorkerParameters) : Worker(context, workerParameters) {
    init {
        BeaconDbProvider.appContext = context
    }

    override fun doWork(): Result {

        try {
            BbManager.sharedConfig.getInstance(context).runInfrequentTask(false)
        } catch (e: Exception) {
            e.printStackTrace()
            // Any exception from the task ends this run as a failure with only a generic reason;
            // the exception itself is only printed.
            return Result.failure(
                workDataOf(WorkDataKeys.FAILURE_REASON.key to (Constants.MSG_UNKNOWN_ERROR))
            )
        }
        return Result.success()
    }


}
