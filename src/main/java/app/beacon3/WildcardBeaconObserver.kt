/*
 * Handles state updates of the work request that looks up a wildcard-detected beacon, logging
 * every state it sees. On success it reads the returned beacon id. A missing or non-positive id is
 * recorded as an enter event of an unknown beacon. A known id loads the target beacon and checks
 * its proximity. It may then queue content delivery and notification, writes a target-beacon enter
 * log, and queues the conditional-content and log-sending workers. On failure it logs the reason.
 * The cached detection, major, minor and request time given at construction fill in the log
 * entries. The manager supplies the context, the settings and the content repository.
 */
package app.beacon3

import android.content.Context
import androidx.lifecycle.Observer
import androidx.work.WorkInfo
import app.beacon.AppUtils
import app.beacon2.BbManager
import app.geo.dao.AppConfigDao
import app.geo.dao.BbSettingsDao
import app.geo.dao.BeaconDao
import app.geo.dao.GeoDao
import app.geo.dao.SdkConfigDao
import app.geo.model.BeaconContent
import jp.valnerio.entities.local.LocalCachedBeacon
import app.geo.type.BeaconCategory
import app.geo.type.BeaconEvent
import app.worker.WorkerDataKey

private const val TAG = "BbBeaconManager"

/**
 * Each instance is bound to one cached beacon and its major and minor values, and every log
 * written here uses them.
 */
class WildcardBeaconObserver(
    val manager: BeaconManager,
    val cachedBeacon: LocalCachedBeacon,
    val major: Int,
    val minor: Int,
    val requestTime: Long,
) : Observer<WorkInfo?> {
    override fun onChanged(workResult: WorkInfo?) {
        // A null WorkInfo is ignored without any logging.
        if (workResult == null) return
        val state = workResult.state
        val data = workResult.outputData
        val appContext: Context = manager.context
        val msg: String =
            "enqueueGetWildcardBeaconInfo() WildcardBeaconWorker state -> $state"
        logDebug(TAG, msg)
        launchLogBeaconWorker(appContext, "WildcardBeaconWorker state -> $state")
        // Only SUCCEEDED and FAILED are acted on; any other state, such as RUNNING or ENQUEUED,
        // ends once the state has been logged above.
        if (state == WorkInfo.State.SUCCEEDED) {
            val cacheValue = data.keyValueMap[WorkerDataKey.SUCCESS_BEACON_ID.key]
            // The id is used only when the output value is a Long; an absent key or a value of
            // another type becomes -1, which takes the unknown-beacon path below.
            val beaconId = if (cacheValue is Long) cacheValue else -1L
            val cache: LocalCachedBeacon = cachedBeacon
            if (beaconId <= 0) {
                launchLogBeaconWorker(appContext, "不明ビーコンとしてEnterログ記録")
                logDebug(
                    TAG,
                    "不明ビーコンとしてEnterログ記録 " + cache.uuid + " " + cache.major + "/" + cache.minor + " " + cache.address,
                )
                // The distance is derived by AppUtils from the major and minor values alone.
                val distance: Float = AppUtils.estimateDistance(major, minor).toFloat()
                // The event time is the cached detection time in milliseconds divided by 1000,
                // falling back to the current time; for example 7500 ms gives 7 because Long
                // division truncates. Null identity and location fields are replaced with empty
                // strings or zeros.
                GeoDao.getInstance().insertNotTargetBeaconLog(
                    BeaconCategory.NOT_TARGET_BEACON,
                    BeaconEvent.ENTER,
                    (cache.lastDetected ?: System.currentTimeMillis()) / 1000,
                    cache.uuid.orEmpty(),
                    cache.major ?: 0,
                    cache.minor ?: 0,
                    cache.address.orEmpty(),
                    cache.latitude ?: 0.0,
                    cache.longitude ?: 0.0,
                    cache.altitude ?: 0.0,
                    cache.accuracy,
                    cache.verticalAccuracy,
                    cache.timelag,
                    major, distance,
                )
                // Returning here means no target lookup, content delivery or follow-up worker runs
                // for an unknown beacon.
                return
            }

            launchLogBeaconWorker(
                appContext,
                "サーバーからビーコン情報が返却された beaconId:$beaconId",
            )

            val bbManager: BbManager = manager.beaconSettings
            logDebug(TAG, "onGetWildcardBeaconInfoResponse() start")
            // If the id has no local target beacon, or the next check finds that its proximity
            // rule does not match the major and minor, the method returns without writing any log.
            val targetBeacon = BeaconDao.getInstance().loadTargetBeacon(beaconId)
            if (targetBeacon == null) {
                logDebug(TAG, "onGetWildcardBeaconInfoResponse() end")
                return
            }
            if (!AppUtils.matchesProximity(targetBeacon.proximity, major, minor)) {
                logDebug(TAG, "onGetWildcardBeaconInfoResponse() end")
                return
            }

            val appConfig = AppConfigDao.getInstance().getAppConfig()
            val sdkConfig = SdkConfigDao.getInstance().getSdkConfig()
            val bbSettings = BbSettingsDao.getInstance().getBbSettings()
            // Content is delivered only when the beacon belongs to at least one group and the user
            // has agreed (positive agreement timestamp) or the SDK config does not require
            // agreement; an empty group list always turns it off.
            val useMonitored = targetBeacon.groups.isNotEmpty() &&
                (bbSettings.agreementTimeStamp > 0 || sdkConfig.isAgreementNotRequired)

            if (useMonitored) {
                // 同意済みまたは同意不要の場合のコンテンツ取得
                val attributes = BeaconManager.createBeaconAttributesHashMap2(targetBeacon, appConfig.userId)
                val contentList: ArrayList<BeaconContent> =
                    manager.contentRepository.createContentList(targetBeacon, BeaconEvent.ENTER)
                val userGroupContentList: ArrayList<BeaconContent> =
                    ArrayList(targetBeacon.groups.flatMap { ArrayList(it.userGroups) })
                manager.enqueueContentSendLimitAndPushNotify2(
                    major,
                    targetBeacon.targetId,
                    contentList,
                    userGroupContentList,
                    targetBeacon.groups,
                    attributes,
                    BeaconEvent.ENTER,
                )
            }

            val distance: Float = AppUtils.estimateDistance(major, minor).toFloat()
            // This log is written whether or not content was queued. Its flag is true only when
            // content was queued and the settings manager has an application set. The time uses
            // the same seconds conversion as the unknown-beacon log.
            GeoDao.getInstance().insertTargetBeaconLog(
                BeaconCategory.TARGET_BEACON,
                BeaconEvent.ENTER,
                (cache.lastDetected ?: System.currentTimeMillis()) / 1000,
                targetBeacon.targetId,
                targetBeacon.address,
                useMonitored && bbManager.application != null,
                cache.latitude,
                cache.longitude,
                cache.altitude,
                cache.accuracy,
                cache.verticalAccuracy,
                cache.timelag,
                major, AppUtils.joinBeaconIds(targetBeacon),
                requestTime, distance,
            )

            // コンテンツのチェックを行うワーカーの起動
            manager.enqueueCheckConditionalContent2()
            // 送信ログ詳細の送信処理を行うワーカーの起動を行う
            if (!sdkConfig.disableRealtimeSendlogs) {
                // The conditional-content worker above is queued on every successful lookup, while
                // log sending is skipped when the SDK config disables real-time sending.
                bbManager.enqueueSendLogs2()
            }
            logDebug(TAG, "onGetWildcardBeaconInfoResponse() end")

        } else if (state == WorkInfo.State.FAILED) {
            // Only the FAILED state reaches this branch. If FAILURE_REASON is absent,
            // getString returns null and the message ends in "null".
            val msg: String =
                "WildcardBeaconWorker FAILED Reason -> " + data.getString(
                    WorkerDataKey.FAILURE_REASON.key
                )
            launchLogBeaconWorker(
                appContext,
                msg
            )
        }
    }
}
