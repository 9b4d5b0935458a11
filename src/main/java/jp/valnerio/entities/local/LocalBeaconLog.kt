/*
 * Records one beacon log entry: the log and event kind, when it happened, which beacon was
 * involved, and the position and signal readings taken then.
 */
package jp.valnerio.entities.local

import java.util.TimeZone

/**
 * Only eventKind and dateTime have no default, so every caller must supply them. The position,
 * accuracy, altitude and rssi fields are nullable but default to zero. timezone takes the device's
 * default zone id each time an instance is built.
 */
data class LocalBeaconLog(val id: Long = 0,
                          val logKind: Int = 0,
                          val eventKind: Int,
                          val dateTime: Long,
                          val beaconId: Long = 0,
                          val noticed: Int = 0,
                          val latitude: Double? = 0.0,
                          val longitude: Double? = 0.0,
                          val accuracyHorizontal: Float? = 0.0f,
                          val accuracyVertical: Float? = 0.0f,
                          val timeLag: Long = 0,
                          val uuid: String = "",
                          val major: Int = 0,
                          val minor: Int = 0,
                          val address: String = "",
                          val altitude: Double? = 0.0,
                          val timezone: String = TimeZone.getDefault().id,
                          val rssi: Int? = 0,
                          val groupIds: String = "",
                          val debug: String = "",
                          val wildcardBeaconId: Long = 0,
                          val detectedDistance: Float = 0.0f
)
