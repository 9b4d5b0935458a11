package jp.valnerio.worker.api.conditionalcontent

/**
 * WorkManager の Data キー (出力)
 */
internal enum class FailureKey(val key: String) {
    FAILURE_REASON("key.failure_reason")
}
