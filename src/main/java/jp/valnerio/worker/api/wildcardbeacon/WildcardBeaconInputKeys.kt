/*
 * Maps each input that a wildcard-beacon work request carries to the distinct string key it is
 * stored under in WorkManager Data.
 */
package jp.valnerio.worker.api.wildcardbeacon

/**
 * WorkManager の Data キー
 */
internal enum class WildcardBeaconInputKeys(val key: String) {
    UUID("key.uuid"),
    MAJOR("key.major"),
    MINOR("key.minor"),
    RSSI("key.rssi"),
    LATITUDE("key.latitude"),
    LONGITUDE("key.longitude"),
    ALTITUDE("key.altitude"),
    ADDRESS("key.address"),
    ACCURACY_HORIZONTAL("key.accuracy_horizontal"),
    ACCURACY_ALTITUDE("key.accuracy_altitude"),
    TIMELAG("key.timelag"),
    DETECTED_DISTANCE("key.detected_distance")
}
