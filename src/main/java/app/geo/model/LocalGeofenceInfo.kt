package app.geo.model

/**
 * ジオフェンス情報
 */
data class LocalGeofenceInfo(
    // ジオフェンスID
    var id: Long,
    // ジオフェンス名
    var name: String,
    // 経度
    var longitude: Double,
    // 緯度
    var latitude: Double,
    // 高度
    var altitude: Double,
    // 有効半径
    var radius: Double,
    // ジオフェンス進入通知済か否か
    var notifiedEnter: Boolean,
    // ジオフェンス退出通知済か否か
    var notifiedExit: Boolean,
    // 最初の進入時刻
    var firstEnterTime : Long,
    // 最初の退出時刻
    var firstExitTime : Long,
    // ターゲットのグループID
    var groupIds: String,
    // ターゲットのグループ
    val groups: List<Any>
)
