/*
 * Mutable record of one geofence: centre point with altitude, radius, enter and exit flags with
 * first times, and its groups.
 */
package jp.valnerio.entities.local

/**
 * groupIds and groups are separate fields, and nothing here keeps them in step.
 */
data class LocalGeofenceInfo(
    var id: Long = 0,

    var name: String = "",

    var longitude: Double = 0.0,

    var latitude: Double = 0.0,

    var altitude: Double = 0.0,

    var radius: Double = 0.0,

    var notifiedEnter: Boolean = false,

    var notifiedExit: Boolean = false,

    var firstEnterTime: Long = 0L,

    var firstExitTime: Long = 0L,

    var groupIds: String = "",

    var groups: List<LocalBeaconGroup> = listOf()
)
