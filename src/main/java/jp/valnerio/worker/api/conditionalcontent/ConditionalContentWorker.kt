/*
 * Runs as a WorkManager job that takes a latitude, a longitude and a time lag from its input data
 * and asks the server whether location-conditioned contents are satisfied. doWork first checks the
 * stored settings, authorization, user id, terms agreement and location age. It then walks the
 * cached beacons, the geofences that were entered but not exited, and finally the default group,
 * collecting ENTER popups for each and passing them to fireConditionalContent. That method posts
 * one request per content whose stored conditional expiry has passed, writes the returned expiry
 * into the Contents table under the SQLite manager lock, and passes satisfied contents to
 * notifications and the delegate. The apiKey, userId, latitude and longitude fields are set in
 * doWork and read while building request parameters, so they must be set before any fire call.
 */
package jp.valnerio.worker.api.conditionalcontent

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.util.Log
import androidx.work.Worker
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import jp.valnerio.Define
import jp.valnerio.dao.BbSettingsDao
import jp.valnerio.dao.CachedBeaconDao
import jp.valnerio.dao.GeoDao
import jp.valnerio.dao.SdkConfigDao
import jp.valnerio.dao.UserStatusDao
import jp.valnerio.manager.database.SQLiteManager
import jp.valnerio.entities.local.LocalContents
import jp.valnerio.entities.sqlite.ContentsTable
import jp.valnerio.enumurate.Authorized
import jp.valnerio.enumurate.BeaconEvent
import jp.valnerio.manager.BbManager
import jp.valnerio.manager.notification.BbNotificationManager
import org.json.JSONObject
import jp.valnerio.entities.coordination.ContentInfo
import jp.valnerio.entities.coordination.ContentSendSettingInfo
import jp.valnerio.entities.coordination.GroupInfo
import jp.valnerio.entities.coordination.UserGroupInfo
import jp.valnerio.utils.HttpUtil
import jp.valnerio.utils.LibraryUtil

/**
 * Each instance handles one run, and its mutable fields hold that run's credentials and location.
 */
class ConditionalContentWorker(context: Context, workerParameters: WorkerParameters) :
    Worker(context, workerParameters) {
    private val bbManager: BbManager = BbManager.getInstance(context)
    private val popupManager: BbNotificationManager =
        BbNotificationManager.getInstance(context)

    private var apiKey: String = ""
    private var userId: Long = 0
    /**
     * Latitude and longitude default to 0.0 when the input data lacks them, and are sent to the
     * server exactly as read.
     */
    private var latitude: Double = 0.0
    private var longitude: Double = 0.0

    /**
     * Runs at construction, so the SQLite manager is initialised before the DAO lookups in doWork
     * and the expiry write in fireConditionalContent.
     */
    init {
        SQLiteManager.init(context)
    }

    override fun doWork(): Result {
        val geoDao = GeoDao.getInstance()
        val bbSettings = BbSettingsDao.getInstance().getBbSettings()
        val userStatus = UserStatusDao.getInstance().getUserStatus()
        val sdkConfig = SdkConfigDao.getInstance().getSdkConfig()

        apiKey = bbSettings.apiKey
        userId = bbSettings.userId
        latitude = inputData.getDouble(ConditionalKey.LATITUDE.key, 0.0)
        longitude = inputData.getDouble(ConditionalKey.LONGITUDE.key, 0.0)

        // A missing time lag reads as 0. The check below is strict: with a valid period of 60, a
        // lag of 60 passes and a lag of 61 fails as too old.
        val timelag = inputData.getInt(ConditionalKey.TIMELAG.key, 0)

        // Each guard returns failure with a reason under FAILURE_REASON, before any network call
        // or notification.
        if (apiKey.isEmpty()) {
            return Result.failure(workDataOf(FailureKey.FAILURE_REASON.key to "Not found API Key."))
        }
        if (userStatus.apikey_authorized != Authorized.AUTHORIZED.status) {
            return Result.failure(workDataOf(FailureKey.FAILURE_REASON.key to "Not authrised."))
        }
        if (userId == 0L) {
            return Result.failure(workDataOf(FailureKey.FAILURE_REASON.key to "Not found userId."))
        }
        // A zero agreement timestamp fails the run only when the SDK config still requires
        // agreement.
        if (bbSettings.agreementTimeStamp == 0L && !sdkConfig.isAgreementNotRequired) {
            return Result.failure(workDataOf(FailureKey.FAILURE_REASON.key to "Not agree to the terms."))
        }
        if (timelag > sdkConfig.conditionalContentLocationValidPeriod) {
            return Result.failure(workDataOf(FailureKey.FAILURE_REASON.key to "Location is too old."))
        }

        for (beacon in CachedBeaconDao.getInstance().getAllCachedBeacon()) {
            // Cached beacons that GeoDao no longer knows are skipped.
            val info = geoDao.getBeacon(beacon.beaconId) ?: continue
            // A nonzero contentPopupNg gives an empty list. fireConditionalContent then returns at
            // its empty check, so no request, notification or callback happens for that beacon.
            val popups = if (info.contentPopupNg != 0) {
                ArrayList<ContentInfo>()
            } else {
                popupManager.collectPopups(
                    info.groups,
                    BeaconEvent.ENTER
                )
            }
            // These group and user-group lists are only forwarded to the delegate callback. They
            // are not used to pick contents.
            val beaconGroupIds =
                info.groups.map { group -> LibraryUtil.convertBeaconGroupToGroupInfo(group) }
            val beaconUserGroupIds = info.groups.flatMap { group ->
                group.userGroups.map { ug -> LibraryUtil.convertUserGroupToUserGroupInfo(ug) }
            }
            fireConditionalContent(info.id, popups, beaconGroupIds, beaconUserGroupIds)
        }

        // Only geofences with an ENTER already notified and no EXIT notified take part.
        for (geofenceInfo in geoDao.getAllGeofence()) {
            if (geofenceInfo.notifiedExit) continue
            if (!geofenceInfo.notifiedEnter) continue
            val popups = popupManager.collectPopups(
                geofenceInfo.groups,
                BeaconEvent.ENTER
            )
            val geofenceGroupIds = geofenceInfo.groups.map { group ->
                LibraryUtil.convertBeaconGroupToGroupInfo(
                    group
                )
            }
            val geofenceUserGroupIds = geofenceInfo.groups.flatMap { group ->
                group.userGroups.map { ug -> LibraryUtil.convertUserGroupToUserGroupInfo(ug) }
            }

            fireConditionalContent(geofenceInfo.id, popups, geofenceGroupIds, geofenceUserGroupIds)
        }

        // Without a default group, the run ends successfully after the beacons and geofences.
        val defaultGroup = geoDao.loadDefaultBeaconGroup() ?: return Result.success()

        Log.d("ConditionalContentWorker", "全国配信ジオフェンスグループ $defaultGroup")
        var defaultPopups: List<ContentInfo> = emptyList()
        // Popups are collected only when this lookup is non-null; otherwise the default group is
        // fired with an empty list.
        val popupGroup = geoDao.loadDefaultBeaconGroup()
        if (popupGroup != null) {
            defaultPopups = popupManager.collectPopups(
                listOf(popupGroup),
                BeaconEvent.ENTER
            )
        }

        val defaultGroupIds = listOf(LibraryUtil.convertBeaconGroupToGroupInfo(defaultGroup))
        val defaultUserGroupIds =
            defaultGroup.userGroups.map { ug -> LibraryUtil.convertUserGroupToUserGroupInfo(ug) }
        // 0 stands for the default group.
        fireConditionalContent(0, defaultPopups, defaultGroupIds, defaultUserGroupIds)

        return Result.success()
    }

    /**
     * Builds the satisfied list one content at a time. Any missing, unparsable, non-ok or
     * unsatisfied response skips that content only, and the rest keep going.
     */
    private fun fireConditionalContent(id: Long, contents: List<ContentInfo>, groups: List<GroupInfo>, userGroups: List<UserGroupInfo>) {
        Log.d("ConditionalContentWorker", "fireConditionalContent beaconId:$id contents:" + contents.size)
        // Seconds since the epoch, compared against conditionalContentExpires. With a stored
        // expiry of 1000, a request is sent at 1001 but not at 1000.
        val nowUTC = System.currentTimeMillis() / 1000
        val satisfied = ArrayList<ContentInfo>()
        for (contentInfo in contents) {
            val content =
                GeoDao.getInstance().getContent(contentInfo.id)
                    ?: continue
            if (nowUTC > content.conditionalContentExpires) {
                val contentId = contentInfo.id
                val beaconGroup = contentInfo.groupId
                val userGroup = contentInfo.userGroupId
                Log.d(
                    "ConditionalContentWorker",
                    "getConditionalContent conetntId:$contentId  beaconId:$id  groupId:$beaconGroup  userGroupId:$userGroup  latitude:$latitude longitude:$longitude"
                )

                val param =
                    "key=" + apiKey + "&userdevice_id=" + userId + "&lat=" + latitude + "&lng=" + longitude + "&content_id=" + contentId
                // A null result skips this content, through the response null check below.
                val result: JSONObject? =
                    HttpUtil.postParameter(
                        Define.ATBMS_SERVER_REQUEST_CONDITIONAL_CONTENT,
                        param
                    )

                // If reading "data" throws, because the key is absent or not an object, response
                // stays null and the content is skipped. If only the inner parse throws, response
                // keeps a null body.
                var response: ConditionalResponse? = null
                if (result != null) {
                    try {
                        val status = LibraryUtil.getJsonString(result, "status")
                        val message = LibraryUtil.getJsonString(result, "message")
                        val dataJson = result.getJSONObject("data")
                        var body: ConditionalData? = null
                        if (dataJson != null) {
                            try {
                                // isNull is true both for a JSON null and for a missing key, so
                                // either case leaves parsedContent null.
                                val parsedContent = if (!dataJson.isNull("content")) {
                                    GeoDao.getInstance().toContents(dataJson.getJSONObject("content"))
                                } else {
                                    null
                                }
                                val conditionSatisfied = LibraryUtil.getJsonBoolean(dataJson, "condition_satisfied")
                                val expires = LibraryUtil.getJsonLong(dataJson, "expires")
                                body = ConditionalData(conditionSatisfied, expires, parsedContent)
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                        response = ConditionalResponse(status, message, body)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                if (response == null) {
                    Log.d("ConditionalContentWorker", "response.body is null.")
                    continue
                }
                // Status is compared case-insensitively; any other status skips the content
                // silently.
                if (response.status.equals("ok", ignoreCase = true)) {
                    val body = response.body
                    if (body == null) {
                        Log.d("ConditionalContentWorker", "response.body parse error.")
                        continue
                    }
                    // Unsatisfied contents are neither stored nor reported, so their old expiry
                    // stays and they are asked about again on the next run.
                    if (body.satisfied) {
                        val returnedContent = body.content
                        var storedContent: LocalContents? = null
                        if (returnedContent != null) {
                            storedContent = GeoDao.getInstance().getContent(returnedContent.id)
                        }
                        var contentInfo: ContentInfo? = null
                        // The returned content must also exist locally, because send settings come
                        // from the stored row while every other field comes from the server's
                        // copy.
                        if (returnedContent != null && storedContent != null) {
                            val sendSettings = storedContent.sendSettings.map { ContentSendSettingInfo(
                                it.popupDay,
                                it.popupStartTime,
                                it.popupEndTime,
                                it.isNopopNatlholiday,
                                it.nopopDate
                            ) }
                            // A null popup interval becomes 0. The group and user-group ids come
                            // from the popup that triggered the request, not from the server.
                            contentInfo = ContentInfo(returnedContent.id, returnedContent.contentUrl, returnedContent.contentRichUrl, returnedContent.contentImageUrl, returnedContent.contentTitle, returnedContent.contentMessage, returnedContent.contentThumbnailRect, returnedContent.contentPopupInterval ?: 0,
                                returnedContent.contentPopupEvent,
                                returnedContent.contentPubFrom,
                                returnedContent.contentPubTo,
                                sendSettings,
                                beaconGroup,
                                userGroup)
                        }
                        if (contentInfo == null) {
                            Log.d("ConditionalContentWorker", "invalid contentInfo.")
                            continue
                        }
                        val geoDao =
                            GeoDao.getInstance()
                        val expires = body.expires
                        // The reload uses the requested contentId rather than the returned id. If
                        // that row is gone, the content is neither updated nor reported.
                        val latestContent = geoDao.getContent(contentId) ?: continue
                        // 条件付きコンテンツの有効期限を保存
                        val sqliteManager = SQLiteManager.getInstance()
                        // The lock serialises writes through the shared manager. replaceOrThrow
                        // overwrites the existing row for this content.
                        synchronized(sqliteManager.lock) {
                            var database: SQLiteDatabase? = null
                            try {
                                database = sqliteManager.open().writableDatabase
                                database?.beginTransaction()
                                // With expires 5000 from the server, later runs skip this content
                                // until the clock passes 5000.
                                latestContent.conditionalContentExpires = expires
                                database!!.replaceOrThrow(
                                    "Contents",
                                    null,
                                    ContentsTable.getContentValues(latestContent)
                                )
                                database.setTransactionSuccessful()
                            } catch (e: Exception) {
                                // If the write throws, the transaction ends without being marked
                                // successful and is rolled back. The content is still added to
                                // satisfied below.
                                Log.d("SQLiteManager", "executeTransaction exception: $e")
                            } finally {
                                database?.endTransaction()
                            }
                            database?.close()
                        }
                        satisfied.add(contentInfo)
                    }
                }
            }
        }
        // With nothing satisfied, there is no notification and no delegate callback.
        if (satisfied.isEmpty()) return
        // Satisfied contents are notified and handed to the app as any other beacon content is.
        if (bbManager.isAutoNotifyBeaconContent &&
            LibraryUtil.isNotificationAuthorized(applicationContext, popupManager.channelId)) {
            // Notifications are posted only when auto-notify is on and notification permission is
            // granted for the channel. Each one is registered under the beacon or geofence id, or
            // 0 for the default group.
            for (content in satisfied) popupManager.registerBeaconContentNotification(id, content)
        }
        // When mask_beacon_id is 1, the delegate receives 0 instead of the real id. The
        // notifications above still use the real id.
        val idForCallback = if (UserStatusDao.getInstance().getUserStatus().mask_beacon_id == 1) 0 else id
        // The call is skipped when no delegate is set. The second argument is always 0 and the map
        // is always empty here.
        bbManager.delegate?.didBeaconFound(idForCallback, 0, groups, userGroups, satisfied, HashMap())
    }
}
