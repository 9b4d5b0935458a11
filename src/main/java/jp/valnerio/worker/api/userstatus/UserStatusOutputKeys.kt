package jp.valnerio.worker.api.userstatus

/**
 * WorkManager の Data キー
 */
internal enum class UserStatusOutputKeys(val key: String) {
    FAILURE_REASON("key.failure_reason")
}
