/*
 * Holds the two WorkManager Data keys that a wildcard-beacon work's output uses.
 */
package jp.valnerio.worker.api.wildcardbeacon

/**
 * WorkManager の Data キー
 */
internal enum class WildcardBeaconOutputKeys(val key: String) {
    SUCCESS_BEACON_ID("key.success_beacon_id"),
    FAILURE_REASON("key.failure_reason")
}
