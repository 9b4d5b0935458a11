/*
 * Runs BbManager's infrequentlyExecutedTask(false) as a WorkManager job, with the SQLite layer
 * opened first. Any exception is printed and turned into a failure result that carries
 * Define.MSG_UNKNOWN_ERROR under the user-status failure-reason key.
 */
package jp.valnerio.worker.api.periodic

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import jp.valnerio.Define
import jp.valnerio.manager.BbManager
import jp.valnerio.manager.database.SQLiteManager
import jp.valnerio.worker.api.userstatus.UserStatusOutputKeys

class PeriodicWorker(val context: Context, workerParameters: WorkerParameters) : Worker(context, workerParameters) {
    init {
        // This runs at construction, so the database is ready before doWork touches BbManager.
        SQLiteManager.init(context)
    }

    override fun doWork(): Result {

        try {
            BbManager.getInstance(context).infrequentlyExecutedTask(false)
        } catch (e: Exception) {
            e.printStackTrace()
            return Result.failure(
                workDataOf(UserStatusOutputKeys.FAILURE_REASON.key to (Define.MSG_UNKNOWN_ERROR))
            )
        }
        return Result.success()
    }


}
