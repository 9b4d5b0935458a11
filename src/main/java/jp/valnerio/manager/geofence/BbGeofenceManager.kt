/*
 * Keeps the stored geofences registered with Play services geofencing and turns transitions into
 * app callbacks, content notifications and event logs. startScan clears any earlier registration
 * and then adds one Geofence per GeoDao row under a single broadcast PendingIntent. stopScan
 * removes them using an equal PendingIntent. onEnter and onExit take the request id set by
 * createGeofence and share the per-geofence notified flags in GeoDao, so an event already marked
 * as notified is not handled again. updateGeofenceStatusIfNeed is a second path driven by location
 * fixes: it times how long a position stays inside or outside each region before calling onEnter
 * or onExit.
 */
package jp.valnerio.manager.geofence

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingClient
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationServices
import jp.valnerio.Define
import jp.valnerio.dao.BbSettingsDao
import jp.valnerio.dao.GeoDao
import jp.valnerio.dao.LogDao
import jp.valnerio.dao.SdkConfigDao
import jp.valnerio.dao.UserStatusDao
import jp.valnerio.entities.coordination.GroupInfo
import jp.valnerio.entities.coordination.UserGroupInfo
import jp.valnerio.entities.local.LocalGeofenceInfo
import jp.valnerio.enumurate.BeaconEvent
import jp.valnerio.enumurate.LocationPermission
import jp.valnerio.enumurate.ResultStatusCode
import jp.valnerio.enumurate.TargetBeaconFlag
import jp.valnerio.manager.BbManager
import jp.valnerio.manager.notification.BbNotificationManager
import jp.valnerio.receiver.GeofencingBroadcastReceiver
import jp.valnerio.utils.LibraryUtil
import jp.valnerio.utils.LogUtil
import jp.valnerio.utils.PermissionUtil

class BbGeofenceManager private constructor(private val context: Context) {

    companion object {

        // -------------------------------------------------------------------------------------------------------------
        // シングルトンパターン
        // -------------------------------------------------------------------------------------------------------------
        private var instance: BbGeofenceManager? = null
        private val TAG = "BbGeofenceManager"

        /**
         * Synchronized so two threads cannot each create an instance; the context from the first
         * call is kept, and contexts passed to later calls are ignored.
         */
        @Synchronized
        fun getInstance(context: Context): BbGeofenceManager {
            if (instance == null) {
                instance = BbGeofenceManager(context)
            }
            return instance!!
        }
    }

    /**
     * Set true only after the permission and isEnableScan checks pass in startScan, even when
     * there are no geofences to register, and set false by stopScan; it does not reflect whether
     * addGeofences succeeded.
     */
    internal var isRunning = false

    private val bbManager: BbManager = BbManager.getInstance(context)
    private val notificationManager: BbNotificationManager = BbNotificationManager.getInstance(context)
    /**
     * Created once per instance and reused, so the remove and add calls in startScan and stopScan
     * go to the same client.
     */
    private val geofencingClient: GeofencingClient = initializeGeofencingClient()

    internal fun startScan(){
        LogUtil.d(TAG, "startScan() start")

        // バックグランド権限チェック
        val permission = PermissionUtil.getLocationPermission(context)
        // Only the NOT level stops the scan here; any other LocationPermission value continues.
        if (permission == LocationPermission.NOT) {
            LogUtil.d(TAG, "パーミッションエラー (ACCESS_FINE_LOCATION)")
            bbManager.sendNotificationToApp(
                ResultStatusCode.BB_ERROR_PERMISSION_DENIED,
                "Permission denied (ACCESS_FINE_LOCATION)"
            )
            return
        }
        // Returns without touching isRunning, so its previous value stays as it was.
        if(!bbManager.isEnableScan){
            LogUtil.d(TAG, "startScan() bbManager.isEnableScan is false.")
            return
        }
        isRunning = true

        // 一度Geofencing停止
        geofencingClient.removeGeofences(getGeofencingPendingIntent())

        // One Geofence per stored row; Play services limits an app to 100 active geofences, and
        // addGeofences fails beyond that.
        val geofenceList = getMonitoringGeofenceList()
        if(geofenceList.size > 0){
            val geofenceRequest = createGeofencingRequest(geofenceList)

            //リクエスト開始
            val task = geofencingClient.addGeofences(geofenceRequest, getGeofencingPendingIntent())
            // Listeners run asynchronously after this call returns; the outcome only reaches the
            // log and debug notifications, not isRunning.
            task.addOnSuccessListener {
                LogUtil.d(TAG, "startScan() addGeofences success")
                bbManager.sendDebugNotification("addGeofences success")
            }
            task.addOnFailureListener {
                LogUtil.d(TAG, "startScan() addGeofences failed $it")
                bbManager.sendDebugNotification("addGeofences failed")
            }

            //スキャン開始時間を記録
            UserStatusDao.getInstance().setUserStatus(lastGeofenceStartTime = System.currentTimeMillis())
        }else{
            // With nothing to register, isRunning stays true and no start time is written.
            LogUtil.d(TAG, "startScan() Geofence List is empty.")
        }

        LogUtil.d(TAG, "startScan() end")
    }

    internal fun stopScan(){
        LogUtil.d(TAG, "stopScan() start")
        // Geofencing停止
        geofencingClient.removeGeofences(getGeofencingPendingIntent())
        bbManager.sendDebugNotification("stopGeofence")
        isRunning = false
        LogUtil.d(TAG, "stopScan() end")
    }

    internal fun onEnter(requestId: String){
        LogUtil.d(TAG, "onEnter() start")
        // The request id is the geofence id set by createGeofence; a non-numeric id throws
        // NumberFormatException here.
        val geofenceId = requestId.toLong()
        val userStatus = UserStatusDao.getInstance().getUserStatus()
        val sdkConfig = SdkConfigDao.getInstance().getSdkConfig()
        val bbSettings = BbSettingsDao.getInstance().getBbSettings()
        // An enter already marked as notified ends the call before any status write, callback or
        // log, so repeated transitions are dropped.
        if(GeoDao.getInstance().isNotifiedGeofenceEvent(geofenceId, BeaconEvent.ENTER)){
            LogUtil.d(TAG, "onEnter() end")
            return
        }

        // Age of the last stored fix in whole seconds: a fix taken 90,500 ms ago gives 90.
        val locationTime = (System.currentTimeMillis() - userStatus.location_time) / 1000L
        // The status write comes before the lookup, so it happens even when getGeofence then finds
        // no row and the method returns without logging.
        GeoDao.getInstance().updateGeofenceStatus(geofenceId, true, false)
        val geofenceInfo = GeoDao.getInstance().getGeofence(geofenceId)
        if(geofenceInfo == null){
            LogUtil.d(TAG, "onEnter() Not Found GeofenceId: $geofenceId")
            return
        }
        val now = System.currentTimeMillis()/1000

        // グループに所属している場合にのみログ保存 & アプリにコールバック
        val needAction = geofenceInfo.groups.size > 0 && (bbSettings.agreementTimeStamp > 0L || sdkConfig.isAgreementNotRequired)

        // needAction needs at least one group and either an agreementTimeStamp above zero or a
        // config that requires no agreement. For example, two groups with agreementTimeStamp 0 and
        // agreement required give false: no notification and no callback, but the log below is
        // still written.
        if ( needAction ) {
            //コールバック
            var beaconIdForCallback = geofenceInfo.id

            // With masking on, the app sees id 0; the log below still records the real geofenceId.
            if (userStatus.mask_beacon_id == 1){
                beaconIdForCallback = 0
            }

            val contents = notificationManager.extractContentInfosToNotify(geofenceInfo, BeaconEvent.ENTER)
            // Content notifications are registered only when auto-notify is on and the
            // notification channel is authorized; the callback below still receives the full
            // contents list either way.
            if(bbManager.isAutoNotifyBeaconContent &&
                LibraryUtil.isNotificationAuthorized(context, notificationManager.channelId)){
                for(content in contents){
                    notificationManager.registerBeaconContentNotification(geofenceInfo.id, content)
                }
            }

            // CallbackDelegate用のGroup, UserGroup, Contentに含まれるGroupIds, UserGroupIdsフィルタ
            val groups = geofenceInfo.groups.map { group->
                LibraryUtil.convertBeaconGroupToGroupInfo(group) }
            // Flattens every group's user groups into one list. User groups are filtered first
            // because the group filter takes the filtered user groups as its input.
            val userGroups = geofenceInfo.groups
                .flatMap { group->
                    group.userGroups.map { userGroup->
                        LibraryUtil.convertUserGroupToUserGroupInfo(userGroup) }
                }
            val limitedUserGroups: List<UserGroupInfo> =
                LibraryUtil.filterUnnotifyUserGroupRelation(userGroups, contents)
            val limitedGroups: List<GroupInfo> =
                LibraryUtil.filterUnnotifyGroupRelation(groups, limitedUserGroups, contents)

            // 追加情報は空で渡す
            val beaconEventExtras = HashMap<String, String>()

            // Read once into a local so the null check and the call see the same delegate; the
            // second argument is always 0 on this path. The log written afterwards records 1 only
            // when needAction is true and a delegate is set, reading the delegate again at that
            // point.
            val callback = bbManager.delegate
            if (callback != null) {
                callback.didBeaconFound(beaconIdForCallback, 0, limitedGroups, limitedUserGroups, contents, beaconEventExtras)
            }
        }

        //通知を打っていないかもしれないが、ジオフェンス顕在化ログ登録
        LogDao.getInstance().registerGeofenceLog(
            TargetBeaconFlag.TARGET_BEACON,
            BeaconEvent.ENTER,
            now,
            geofenceId,
            if (needAction && bbManager.delegate != null) 1 else 0,
            userStatus.last_lat,
            userStatus.last_lon,
            userStatus.last_alt,
            userStatus.last_accuracy,
            userStatus.last_verticalAccuracy,
            locationTime,
            LibraryUtil.getGroupIdsString(geofenceInfo))

        //当該ジオフェンス送信ログ送信
        if(!sdkConfig.disableRealtimeSendlogs){
            // Queues an upload of stored logs right after the event unless real-time sending is
            // disabled; onExit has no such step and leaves its log for a later send.
            bbManager.enqueueSendLogs()
        }

        LogUtil.d(TAG, "onEnter() end")

    }

    internal fun onExit(requestId: String){
        LogUtil.d(TAG, "onExit() start")
        val geofenceId = requestId.toLong()
        val userStatus = UserStatusDao.getInstance().getUserStatus()
        val sdkConfig = SdkConfigDao.getInstance().getSdkConfig()
        val bbSettings = BbSettingsDao.getInstance().getBbSettings()
        // Same guard as onEnter but for EXIT, so enter and exit are tracked separately for each
        // geofence.
        if(GeoDao.getInstance().isNotifiedGeofenceEvent(geofenceId, BeaconEvent.EXIT)){
            LogUtil.d(TAG, "onExit() end")
            return
        }

        // Called with false, true, the mirror of onEnter's arguments; as in onEnter, it runs
        // before the null check.
        GeoDao.getInstance().updateGeofenceStatus(geofenceId, false, true)
        val geofenceInfo = GeoDao.getInstance().getGeofence(geofenceId)
        if(geofenceInfo == null){
            LogUtil.d(TAG, "onExit() Not Found GeofenceId: $geofenceId")
            return
        }
        val now = System.currentTimeMillis()/1000

        // グループに所属している場合にのみログ保存 & アプリにコールバック
        // 規約未同意の場合もログは保存、アプリにコールバック通知もしないようにする
        val needAction = geofenceInfo.groups.size > 0 && (bbSettings.agreementTimeStamp > 0L || sdkConfig.isAgreementNotRequired)
        // Unlike onEnter, no location age is computed before this block; the age for the log is
        // taken at logging time, after the callback has run.
        if ( needAction ) {
            //コールバック
            var beaconIdForCallback = geofenceInfo.id

            // Masks the id the app sees in the same way onEnter does; the log still keeps
            // geofenceId.
            if (userStatus.mask_beacon_id == 1){
                beaconIdForCallback = 0
            }

            val contents = notificationManager.extractContentInfosToNotify(geofenceInfo, BeaconEvent.EXIT)
            if(bbManager.isAutoNotifyBeaconContent &&
                LibraryUtil.isNotificationAuthorized(context, notificationManager.channelId)){
                for(content in contents){
                    notificationManager.registerBeaconContentNotification(geofenceInfo.id, content)
                }
            }

            // CallbackDelegate用のGroup, UserGroup, Contentに含まれるGroupIds, UserGroupIdsフィルタ
            val groups = geofenceInfo.groups.map { group->
                LibraryUtil.convertBeaconGroupToGroupInfo(group) }
            val userGroups = geofenceInfo.groups
                .flatMap { group->
                    group.userGroups.map { userGroup->
                        LibraryUtil.convertUserGroupToUserGroupInfo(userGroup) }
                }
            val limitedUserGroups: List<UserGroupInfo> =
                LibraryUtil.filterUnnotifyUserGroupRelation(userGroups, contents)
            val limitedGroups: List<GroupInfo> =
                LibraryUtil.filterUnnotifyGroupRelation(groups, limitedUserGroups, contents)

            // didBeaconExit gets no extras map, unlike didBeaconFound.
            val callback = bbManager.delegate
            if (callback != null) {
                callback.didBeaconExit(beaconIdForCallback, limitedGroups, limitedUserGroups, contents)
            }
        }
        // When disableLocationOnExitLog is set, every location field and the location age are
        // logged as zeros of their types instead of the last stored fix. Otherwise the age is the
        // number of seconds since location_time; for example, 4,200 ms gives 4.
        LogDao.getInstance().registerGeofenceLog(
            TargetBeaconFlag.TARGET_BEACON,
            BeaconEvent.EXIT,
            now,
            geofenceId,
            if (needAction && bbManager.delegate != null) 1 else 0,
            if (sdkConfig.disableLocationOnExitLog) 0.0 else userStatus.last_lat,
            if (sdkConfig.disableLocationOnExitLog) 0.0 else userStatus.last_lon,
            if (sdkConfig.disableLocationOnExitLog) 0.0 else userStatus.last_alt,
            if (sdkConfig.disableLocationOnExitLog) 0f else userStatus.last_accuracy,
            if (sdkConfig.disableLocationOnExitLog) 0f else userStatus.last_verticalAccuracy,
            if (sdkConfig.disableLocationOnExitLog) 0L else (System.currentTimeMillis() - userStatus.location_time)/1000L,
            LibraryUtil.getGroupIdsString(geofenceInfo))

        LogUtil.d(TAG, "onExit() end")
    }

    /**
     * Debounces position fixes against every stored geofence; a fix whose accuracy is above
     * BB_GEOFENCE_LOCATION_ACC_THRESHOLD is ignored outright. Each geofence keeps firstEnterTime
     * and firstExitTime in GeoDao as millisecond timestamps, with 0 meaning no timer. The first
     * qualifying fix starts a timer, and a later fix fires the event once the gap exceeds the
     * configured time. The loop works on a list read once, so writes made during the loop do not
     * change the g being examined.
     */
    internal fun updateGeofenceStatusIfNeed(lat: Double, lng: Double, acc: Float){
        LogUtil.d(TAG, "updateGeofenceStatusIfNeed() start")
        if(acc > Define.BB_GEOFENCE_LOCATION_ACC_THRESHOLD){
            return
        }
        // Milliseconds, the same unit as the stored timers and the ENTER and EXIT time constants
        // they are compared with.
        val now = System.currentTimeMillis()
        val geofenceList = getGeofenceInfoList()
        val geoDao = GeoDao.getInstance()
        for(g in geofenceList){
            if(isInsideOfRegion(g.latitude, g.longitude, g.radius, lat, lng)){
                LogUtil.d(TAG, "${g.id} -> 領域内")
                bbManager.sendDebugNotification("${g.id} -> 領域内")
                // Only geofences not yet notified for enter are timed. For example, a first inside
                // fix at time T stores T; a fix at T+d calls onEnter only if d exceeds
                // BB_GEOFENCE_ENTER_TIME, and otherwise posts d in seconds as a debug
                // notification.
                if(!g.notifiedEnter){
                    //Enter
                    if(g.firstEnterTime == 0L){
                        geoDao.updateGeofenceStatus(g.id, firstEnterTime = now)
                        bbManager.sendDebugNotification("${g.id} firstEnter")
                    }else{
                        val elapsed = now - g.firstEnterTime
                        if(now - g.firstEnterTime > Define.BB_GEOFENCE_ENTER_TIME){
                            LogUtil.d(TAG, "updateGeofenceStatusIfNeed Enter:${g.name} (${g.id})")
                            onEnter(g.id.toString())
                            // The timer is cleared after onEnter returns, including when onEnter
                            // returned early because the enter was already notified.
                            geoDao.updateGeofenceStatus(g.id, firstEnterTime = 0)
                        }else{
                            LogUtil.d(TAG, "エリア内だが規定時間経過していないのでまだEnterしない")
                            bbManager.sendDebugNotification("${g.id} d:${elapsed/1000}")
                        }
                    }
                }
                // Being inside again cancels a pending exit timer, so a stay outside that is
                // shorter than BB_GEOFENCE_EXIT_TIME never produces an exit.
                if(g.firstExitTime != 0L){
                    //Exitの検知が途中だったのでクリア
                    geoDao.updateGeofenceStatus(g.id, firstExitTime = 0)
                }
            }else{
                LogUtil.d(TAG, "${g.id} -> 領域外")
                bbManager.sendDebugNotification("${g.id} -> 領域外")
                // Exit is timed only after an enter was notified and before an exit was, so a
                // device that starts outside a geofence never produces an exit.
                if(!g.notifiedExit && g.notifiedEnter){
                    //Exit
                    if(g.firstExitTime == 0L){
                        geoDao.updateGeofenceStatus(g.id, firstExitTime = now)
                        bbManager.sendDebugNotification("${g.id} firstExit")
                    }else{
                        val elapsed = now - g.firstExitTime
                        if(now - g.firstExitTime > Define.BB_GEOFENCE_EXIT_TIME){
                            LogUtil.d(TAG, "updateGeofenceStatusIfNeed Exit:${g.name} (${g.id})")
                            onExit(g.id.toString())
                            geoDao.updateGeofenceStatus(g.id, firstExitTime = 0)
                        }else{
                            LogUtil.d(TAG, "エリア外だが規定時間経過していないので"+"まだExitしない")
                            bbManager.sendDebugNotification("${g.id} d:${elapsed/1000}")
                        }
                    }
                }
                // Leaving cancels a pending enter timer, so an enter needs inside fixes spanning
                // more than BB_GEOFENCE_ENTER_TIME with no outside fix between them.
                if(g.firstEnterTime != 0L){
                    //Enterの検知が途中だったのでクリア
                    geoDao.updateGeofenceStatus(g.id, firstEnterTime = 0)
                }
            }
        }
        LogUtil.d(TAG, "updateGeofenceStatusIfNeed() start")
    }

    /**
     * The request id is the numeric geofence id as a string, which onEnter and onExit parse back
     * with toLong. Regions never expire, so they stay registered until removed; the radius is
     * narrowed to Float for the API.
     */
    private fun createGeofence(geofenceInfo: LocalGeofenceInfo): Geofence {
        val builder = Geofence.Builder()
        builder.setRequestId(geofenceInfo.id.toString())
        builder.setCircularRegion(geofenceInfo.latitude, geofenceInfo.longitude, geofenceInfo.radius.toFloat())
        builder.setExpirationDuration(Geofence.NEVER_EXPIRE)
        builder.setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER
                or Geofence.GEOFENCE_TRANSITION_EXIT
                or Geofence.GEOFENCE_TRANSITION_DWELL)
        // Loitering delay and responsiveness are in milliseconds; 5 ms and 0 ms ask for dwell and
        // transition reports as early as the service allows.
        builder.setLoiteringDelay(5)
        builder.setNotificationResponsiveness(0)
        return builder.build()
    }

    private fun initializeGeofencingClient(): GeofencingClient {
        return LocationServices.getGeofencingClient(context)
    }

    private fun getGeofencingPendingIntent(): PendingIntent {
        val intent = Intent(context, GeofencingBroadcastReceiver::class.java)
        intent.action = "jp.valnerio.receiver.GeofencingBroadcastReceiver.action.PROCESS_UPDATES"
        // Request code 0 with the same component and action gives equal PendingIntents on every
        // call, which removeGeofences relies on to match earlier adds. FLAG_MUTABLE lets the
        // location service add the geofencing event to the delivered intent.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT.or(PendingIntent.FLAG_MUTABLE))
    }

    private fun createGeofencingRequest(geofences: List<Geofence>): GeofencingRequest {
        val builder = GeofencingRequest.Builder()
        // A geofence the device is already inside when it is registered triggers an enter right
        // away instead of waiting for a crossing.
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
        builder.addGeofences(geofences)
        return builder.build()
    }

    private fun isInsideOfRegion(regionLat: Double, regionLng: Double, regionRadius: Double, lat: Double, lng: Double): Boolean {
        val d = LibraryUtil.getDistance(regionLat, regionLng, lat, lng)
        // A point exactly on the boundary counts as inside. getDistance's result is compared
        // directly with the radius, so both must be in the same unit.
        return d <= regionRadius
    }

    private fun getMonitoringGeofenceList(): List<Geofence> {
        val geofenceList = mutableListOf<Geofence>()
        val geofenceInfoList = GeoDao.getInstance().getAllGeofence()
        for(g in geofenceInfoList){
            geofenceList.add(createGeofence(g))
        }
        return geofenceList
    }

    /**
     * Returns the stored rows rather than Geofence objects, because the timing logic needs the
     * notified flags and timer fields.
     */
    private fun getGeofenceInfoList(): List<LocalGeofenceInfo>{
        return GeoDao.getInstance().getAllGeofence()
    }

}
