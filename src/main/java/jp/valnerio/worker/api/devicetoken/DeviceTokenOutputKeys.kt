package jp.valnerio.worker.api.devicetoken

/**
 * WorkManager の Data キー
 */
internal enum class DeviceTokenOutputKeys(val key: String) {
    FAILURE_REASON("key.failure_reason")
}
