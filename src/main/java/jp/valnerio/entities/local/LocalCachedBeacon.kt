package jp.valnerio.entities.local

/**
 * No field has a default, and accuracy, verticalAccuracy and timelag are non-null even though the
 * position fields may be null.
 */
data class LocalCachedBeacon(
    val id: Long,
    var uuid: String?,
    var major: Int?,
    var minor: Int?,
    var address: String?,
    var lastDetected: Long?,
    var rssi: Int?,
    var latitude: Double?,
    var longitude: Double?,
    var altitude: Double?,
    var accuracy: Float,											//	水平方向の計測精度
    var verticalAccuracy: Float,									//	垂直方向の計測精度
    var timelag: Long,												//  位置情報計測からのずれ時間
    //  Beaconの属性
    var detectedDistance: Float,
    var beaconId: Long
)
