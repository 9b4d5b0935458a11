/*
 * Sends a detected wildcard beacon and the device's location to the server, then stores the beacon
 * the server returns. doWork reads the saved settings, user status and the work input, and it
 * fails before any network call if the API key, the authorization or the user ID is missing. It
 * builds a form-style query string and posts it. When the reply has status "ok" and a "data"
 * object, GeoDao saves that object and yields a beacon ID. That ID is written into the cached
 * detection record and returned as the success output.
 */
package jp.valnerio.worker.api.wildcardbeacon

import android.content.Context
import android.os.Build
import android.util.Log
import androidx.work.Worker
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import jp.valnerio.Define
import jp.valnerio.dao.BbSettingsDao
import jp.valnerio.dao.CachedBeaconDao
import jp.valnerio.dao.GeoDao
import jp.valnerio.dao.UserStatusDao
import jp.valnerio.enumurate.Authorized
import jp.valnerio.manager.database.SQLiteManager
import jp.valnerio.utils.HttpUtil
import jp.valnerio.utils.LibraryUtil
import java.net.URLEncoder

/**
 * ワイルドカードビーコンを登録
 *
 *
 * 入力パラメータ
 * UUID			ワイルドカードビーコン検知時の UUID [String]
 * MAJOR		ワイルドカードビーコン検知時の Major [Int]
 * MINOR		ワイルドカードビーコン検知時の Minor [Int]
 * RSSI			電波強度 [Int]
 * LATITUDE		緯度 [Double]
 * LONGITUDE	経度 [Double]
 * ALTITUDE		高度 [Double]
 * ADDRESS		住所 [String]
 * ACCURACY_HORIZONTAL	水平方向の誤差 [Double]
 * ACCURACY_ALTITUDE	高度方向の誤差 [Double]
 * TIMELAG		[Int]
 * DETECTED_DISTANCE	距離 [Double]
 */
class WildcardBeaconWorker(context: Context, workerParameters: WorkerParameters) : Worker(context, workerParameters) {
    /**
     * SQLiteManager receives the context when the worker is constructed, before doWork runs.
     */
    init {
        SQLiteManager.init(context)
    }

    /**
     * Every exit returns a Result. Failures carry a FAILURE_REASON string, and success carries
     * SUCCESS_BEACON_ID, so callers read one key or the other.
     */
    override fun doWork(): Result {
        val settings = BbSettingsDao.getInstance().getBbSettings()
        val userStatus = UserStatusDao.getInstance().getUserStatus()

        val apiKey = settings.apiKey
        val userId = settings.userId

        // Missing inputs fall back to defaults: empty strings for text, 0 for Ints and 0.0 for
        // Doubles. A missing latitude is therefore sent as 0.0, not omitted.
        val targetUuid = inputData.getString(WildcardBeaconInputKeys.UUID.key) ?: ""
        val targetMajor = inputData.getInt(WildcardBeaconInputKeys.MAJOR.key, 0)
        val targetMinor = inputData.getInt(WildcardBeaconInputKeys.MINOR.key, 0)
        val dbm = inputData.getInt(WildcardBeaconInputKeys.RSSI.key, 0)
        val latitude = inputData.getDouble(WildcardBeaconInputKeys.LATITUDE.key, 0.0)
        val longitude = inputData.getDouble(WildcardBeaconInputKeys.LONGITUDE.key, 0.0)
        val altitude = inputData.getDouble(WildcardBeaconInputKeys.ALTITUDE.key, 0.0)
        val address = inputData.getString(WildcardBeaconInputKeys.ADDRESS.key) ?: ""
        val accuracyHorizontal = inputData.getDouble(WildcardBeaconInputKeys.ACCURACY_HORIZONTAL.key, 0.0)
        val accuracyAltitude = inputData.getDouble(WildcardBeaconInputKeys.ACCURACY_ALTITUDE.key, 0.0)
        val timelag = inputData.getInt(WildcardBeaconInputKeys.TIMELAG.key, 0)
        val detectedDistance = inputData.getDouble(WildcardBeaconInputKeys.DETECTED_DISTANCE.key, 0.0)
        // The device model is sent as the finder value.
        val finder = Build.MODEL

        // The three checks run in order, so a missing key is reported even when the user is also
        // unauthorized.
        if (apiKey.isEmpty()) {
            return Result.failure(workDataOf(WildcardBeaconOutputKeys.FAILURE_REASON.key to "Not found API Key."))
        }
        if (userStatus.apikey_authorized != Authorized.AUTHORIZED.status) {
            return Result.failure(workDataOf(WildcardBeaconOutputKeys.FAILURE_REASON.key to "Not authrised."))
        }
        if (userId == 0L) {
            return Result.failure(workDataOf(WildcardBeaconOutputKeys.FAILURE_REASON.key to "Not found userId."))
        }

        // Values are appended in fixed order, for example "uuid=U&major=1&minor=2&rssi=-70&...".
        // Only address and finder pass through URLEncoder with UTF-8.
        val query = StringBuilder("uuid=").apply {
            append(targetUuid).append("&major=").append(targetMajor)
            append("&minor=").append(targetMinor).append("&rssi=").append(dbm)
            append("&lat=").append(latitude).append("&lng=").append(longitude)
            append("&address=").append(URLEncoder.encode(address, "UTF-8")).append("&userdevice_id=").append(userId)
            append("&key=").append(apiKey).append("&alt=").append(altitude)
            append("&acch=").append(accuracyHorizontal).append("&acca=").append(accuracyAltitude)
            append("&timelag=").append(timelag).append("&detected_distance=").append(detectedDistance)
            append("&finder=").append(URLEncoder.encode(finder, "UTF-8"))
        }.toString()

        // A null reply stops the work here, and no database write happens.
        val response = HttpUtil.postParameter(Define.ATBMS_SERVER_REQUEST_GET_WILDCARD_BEACON_INFO, query)
        if (response == null) {
            return Result.failure(workDataOf(WildcardBeaconOutputKeys.FAILURE_REASON.key to "response.body is null."))
        }

        // The status check ignores case, so "OK" and "ok" both count as success.
        return if (LibraryUtil.getJsonString(response, "status").equals("ok", ignoreCase = true)) {
            // An "ok" status without a "data" object is reported as a parse error.
            val body = response.optJSONObject("data")
                ?: return Result.failure(workDataOf(WildcardBeaconOutputKeys.FAILURE_REASON.key to "response.body parse error."))

            // グループ・コンテンツと、検出した uuid/major/minor/address のビーコンを登録する
            var beaconId = 0L
            try {
                beaconId = GeoDao.getInstance().saveWildcardBeacon(body, targetUuid, targetMajor, targetMinor, address)
            } catch (e: Exception) {
                // The exception is only logged; the work returns failure, and the cache update
                // below is skipped.
                Log.d("SQLiteManager", "executeTransaction exception: $e")
                return Result.failure(workDataOf(WildcardBeaconOutputKeys.FAILURE_REASON.key to "Failed to save wildcard beacon."))
            }

            // 検出時のキャッシュにビーコンIDを設定する (アドレス不明の場合は最も近いキャッシュ)
            CachedBeaconDao.getInstance().updateCachedBeaconId(beaconId, targetUuid, targetMajor, targetMinor, address, latitude, longitude)

            // The cache update runs before this line and is not wrapped in try, so an exception
            // from it escapes doWork.
            Result.success(workDataOf(WildcardBeaconOutputKeys.SUCCESS_BEACON_ID.key to beaconId))
        } else {
            // The server's "message" field becomes the failure reason as it is.
            Result.failure(workDataOf(WildcardBeaconOutputKeys.FAILURE_REASON.key to LibraryUtil.getJsonString(response, "message")))
        }
    }
}
