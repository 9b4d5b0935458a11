/*
 * Maps each notification extra to a fixed string key sharing the BB_ prefix.
 */
package jp.valnerio.enumurate

// PendingIntentにputExtraするKEY のEnum
internal enum class NotificationIntentKey(val key: String) {
    BEACON_ID("BB_BeaconID"),
    CONTENT("BB_Content"),
    NOTIFICATION_CREATOR("BB_NotificationCreator")
}
