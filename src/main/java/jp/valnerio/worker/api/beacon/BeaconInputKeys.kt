package jp.valnerio.worker.api.beacon

/**
 * WorkManager の Data キー
 */
internal enum class BeaconInputKeys(val key: String) {
    DETECTED_BEACON_ID("key.detected_beacon_id"),
    FORCE_UPDATE("key.force_update")
}
