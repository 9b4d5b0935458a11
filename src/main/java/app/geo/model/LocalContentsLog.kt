package app.geo.model

/**
 * コンテンツログ
 */
data class LocalContentsLog(
    // 行ID
    val id: Long,
    // ログカテゴリ
    val logCategory: Int,
    // コンテンツID
    val contentsId: Long,
    // ビーコンID
    val beaconId: Long,
    // グループID
    val groupId: Long,
    // ユーザグループID
    val userGroupId: Long,
    // 検出日時
    val detectedTime: Long,
    // タイムゾーン
    val timezone: String,
    // 緯度
    val latitude: Double?,
    // 経度
    val longitude: Double?,
    // 高度
    val altitude: Double?,
    // 水平精度
    val accuracyHorizontal: Float?,
    // 垂直精度
    val accuracyVertical: Float?,
    // タイムラグ
    val timeLag: Long,
    // バッテリー残量
    val batteryLevel: Float
)
