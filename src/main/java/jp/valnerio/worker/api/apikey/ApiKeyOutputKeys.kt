package jp.valnerio.worker.api.apikey

/**
 * WorkManager の Data キー
 */
internal enum class ApiKeyOutputKeys(val key: String) {
    FAILURE_REASON("key.failure_reason")
}
