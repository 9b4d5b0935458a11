package jp.valnerio.worker.api.conditionalcontent

/**
 * WorkManager の Data キー (入力)
 */
internal enum class ConditionalKey(val key: String) {
    LATITUDE("key.latitude"),
    LONGITUDE("key.longitude"),
    TIMELAG("key.timelag")
}
