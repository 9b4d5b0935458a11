package jp.valnerio.entities.local

/**
 * Every field has a default, so CachedBeaconDao can fill a new entry field by field; accuracy,
 * verticalAccuracy and timelag are non-null even though the position fields may be null.
 */
data class LocalCachedBeacon(
    val id: Long = 0,
    var uuid: String? = null,
    var major: Int? = null,
    var minor: Int? = null,
    var address: String? = null,
    var lastDetected: Long? = null,
    var rssi: Int? = null,
    var latitude: Double? = null,
    var longitude: Double? = null,
    var altitude: Double? = null,
    var accuracy: Float = 0f,											//	水平方向の計測精度
    var verticalAccuracy: Float = 0f,									//	垂直方向の計測精度
    var timelag: Long = 0,												//  位置情報計測からのずれ時間
    //  Beaconの属性
    var detectedDistance: Float = 0f,
    var beaconId: Long = 0
)
