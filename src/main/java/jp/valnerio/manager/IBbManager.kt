package jp.valnerio.manager

import android.location.Location
import jp.valnerio.entities.coordination.ContentInfo
import jp.valnerio.entities.coordination.GroupInfo
import jp.valnerio.entities.coordination.UserGroupInfo
import jp.valnerio.enumurate.ResultStatusCode

/**
 * BbManager からアプリへの通知を受け取るデリゲート (BbManager.delegate)
 */
interface IBbManager {
    /** 処理結果・エラーの通知 */
    fun notification(resultStatusCode: ResultStatusCode, message: String)

    /** ビーコン (ジオフェンス) の Enter */
    fun didBeaconFound(beaconId: Long, rssi: Int, groups: List<GroupInfo>, userGroups: List<UserGroupInfo>, contents: List<ContentInfo>, extraInfo: Map<String, String>)

    /** ビーコン (ジオフェンス) の Exit */
    fun didBeaconExit(beaconId: Long, groups: List<GroupInfo>, userGroups: List<UserGroupInfo>, contents: List<ContentInfo>)

    /** 位置情報の更新 */
    fun didUpdateLocations(location: Location)
}
