/*
 * Holds one set of settings as an immutable Kotlin data class, covering scan timing and mode,
 * location request parameters, log and upload intervals, and geofence and wakeup values. Its
 * generated equals, hashCode, toString, copy and componentN functions cover every property in
 * declared order.
 */
package jp.valnerio.worker.api.apikey

/**
 * Every property is required and non-null except userDeviceId. Many switches are typed Int rather
 * than Boolean, and the interval fields mix Int and Long. Reordering or retyping a property
 * changes the constructor and componentN signatures that callers rely on.
 */
data class ResponseData(
    val userDeviceId: Long?,
    val enableSecurityMode: Int,
    val enableDetectSharedBeacon: Int,
    val scanInterval: Int,
    val scanDuration: Int,
    val agreementNotRequired: Int,
    val correctImm: Double,
    val correctNear: Double,

    val locationLogInterval: Int,
    val locationActivityType: Int,
    val locationDistanceFilter: Int,
    val locationDesiredAccuracy: Int,
    val locationPauseLocation: Int,

    val disableBehaviorLog: Int,
    val disableBgScanBeacon: Int,
    val disableRealtimeSendLogs: Int,
    val scanByDistanceInterval: Long,

    val getStatusInterval: Int,
    val geoFenceInterval: Int,
    val geoFenceDuration: Int,
    val wakeupMode: Int,
    val wakeupRegionRadius: Double,

    val maxNumberOfLogs: Int,
    val disableLocationOnExitLog: Int,

    val bleScanMode: Int,

    val locationPriority: Int,
    val locationIntervalMillis: Long,
    val locationFastestIntervalMillis: Long,

    val sendLogsInterval: Long,
    val updateBeaconsInterval: Long,

    val disableUnlistedBeaconInquiries: Int,

    val conditionalContentRequestInterval: Long,
    val conditionalContentLocationValidPeriod: Int,
)
