/*
 * Maps each input of a notified-content work request to its WorkManager Data key.
 */
package jp.valnerio.worker.api.content

/**
 * WorkManager の Data キー
 */
internal enum class NotifiedContentInputKeys(val key: String) {
    SEND_CATEGORY("key.send_category"),
    PAGE("key.page"),
    PAGE_SIZE("key.page_size"),
    FROM("key.from"),
    TO("key.to")
}
