package app.geo.model

/**
 * 位置情報ログ
 */
data class LocalLocationLog(
    // 行ID
    val id: Long,
    // イベント種別
    val eventKind: Int,
    // 緯度
    val latitude: Double,
    // 経度
    val longitude: Double,
    // 高度
    val altitude: Double,
    // 水平精度
    val acch: Float,
    // 垂直精度
    val acca: Float,
    // 取得時刻
    val locationDate: Long,
    // ローカル時刻
    val localTime: Long,
    // タイムゾーン
    val timezone: String,
    // デバッグ用文字列
    val debug: String
)
