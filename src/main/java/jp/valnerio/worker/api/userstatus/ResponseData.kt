/*
 * Holds one immutable set of numeric settings, mostly integer flags and intervals plus a few
 * doubles, as a data class whose equality, hashing and copy come from all listed properties.
 */
package jp.valnerio.worker.api.userstatus

/**
 * Every property is a non-null val with no default, so each value must be supplied; flag-like
 * fields are plain Int, so any integer is accepted unchecked.
 */
data class ResponseData(
    val userStatus: Int,
    val enableSecurityMode: Int,
    val enableDetectSharedBeacon: Int,
    val scanInterval: Int,
    val scanDuration: Int,
    val agreementNotRequired: Int,
    val correctImm: Double,
    val correctNear: Double,
    val locationLogInterval: Int,
    val disableBehaviorLog: Int,
    val locationActivityType: Int,
    val locationDistanceFilter: Int,
    val locationDesiredAccuracy: Int,
    val locationPauseLocation: Int,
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
    val conditionalContentLocationValidPeriod: Int
)
