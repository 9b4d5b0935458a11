/*
 * Holds a set of settings as one mutable record in which every property has a default value. It
 * can be built with no arguments and then changed field by field, or built with named arguments
 * for only the values that differ.
 */
package jp.valnerio.entities.local

/**
 * As a data class, its equals, hashCode, toString and copy cover every constructor property, so
 * two instances with equal values compare equal. Because the properties are var, changing one
 * after the object is stored in a hash set or used as a map key changes its hash.
 */
data class LocalSdkConfigData(
    var id: Int = 1,
    var isSecurityMode: Boolean = false,
    var isDetectSharedBeacon: Boolean = false,
    var isTermsAgreed: Boolean = true,
    var isAgreementNotRequired: Boolean = false,
    var disableBehaviorLog: Boolean = false,
    var scanDuration: Int = 20,
    var scanInterval: Int = 5,
    var geofenceDuration: Int = 300,
    var geofenceInterval: Int = 5,
    var locationLogInterval: Int = 300,
    var correctImm: Double = 0.0,
    var correctNear: Double = 0.0,
    var scan_by_distance_interval: Long = 0,
    var getStatusInterval: Int = 600,
    var disableRealtimeSendlogs: Boolean = false,
    var maxNumberOfLogs: Int = 1000,
    var disableLocationOnExitLog: Boolean = false,
    var bleScanMode: Int = 0,
    var locationPriority: Int = 104,
    var locationIntervalMillis: Long = 180000,
    var locationFastestIntervalMillis: Long = 120000,
    var sendLogsInterval: Long = 0,
    var updateBeaconsInterval: Long = 0,
    var disableUnlistedBeaconInquiries: Boolean = false,
    var conditionalContentRequestInterval: Long = 300,
    var conditionalContentLocationValidPeriod: Int = 0
)
