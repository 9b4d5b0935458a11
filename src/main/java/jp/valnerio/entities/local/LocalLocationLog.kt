/*
 * Mutable record of one location event: kind, coordinates, two float readings, two times, time
 * zone and debug text.
 */
package jp.valnerio.entities.local

import java.util.TimeZone

/**
 * An instance built without a timezone takes the JVM default zone id at that moment.
 */
data class LocalLocationLog(
    var id: Long = 0,

    var eventKind: Int = 0,

    var latitude: Double = 0.0,

    var longitude: Double = 0.0,

    var altitude: Double = 0.0,

    var acch: Float = 0.0f,

    var acca: Float = 0.0f,

    var locationDate: Long = 0L,

    var localTime: Long = 0L,

    var timezone: String = TimeZone.getDefault().id,

    var debug: String = ""
)
