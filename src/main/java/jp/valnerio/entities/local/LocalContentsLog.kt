/*
 * Records one log entry that links a contents ID, beacon and groups to a detection time, time zone
 * and optional position.
 */
package jp.valnerio.entities.local

import java.util.TimeZone

/**
 * The timezone default is the JVM's default zone ID, read when each instance is built; the
 * location fields are nullable but start at zero, not null.
 */
data class LocalContentsLog (
      var id: Long = 0
    , var logCategory: Int = 0
    , var contentsId: Long = 0
    , var beaconId: Long = 0
    , var groupId: Long = 0
    , var userGroupId: Long = 0
    , var detectedTime: Long = 0
    , var timezone: String = TimeZone.getDefault().id
    , var latitude: Double? = 0.0
    , var longitude: Double? = 0.0
    , var altitude: Double? = 0.0
    , var accuracyHorizontal: Float? = 0.0f
    , var accuracyVertical: Float? = 0.0f
    , var timeLag: Long = 0
)
