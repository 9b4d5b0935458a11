package jp.valnerio.worker.api.devicetoken

/**
 * WorkManager の Data キー
 */
internal enum class DeviceTokenInputKeys(val key: String) {
    TOKEN("key.token")
}
