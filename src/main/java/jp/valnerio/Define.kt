/*
 * Gathers the library's fixed values in one companion object: server endpoint URLs, timing
 * windows, status and category codes, distance thresholds, storage and bundle keys, and
 * notification channel IDs. Only the endpoint URLs are computed, by concatenation, when the
 * companion object is first initialized. Members marked const val are compile-time constants
 * inlined into callers and visible outside the module. The internal vals are visible only inside
 * this module.
 */
package jp.valnerio

class Define {

    companion object {
        internal val ATBMS_VERSION: String = "1.7.31"

        internal val ATBMS_SERVER_HOST: String = "https://api-sdk.example"
        /**
         * Each endpoint is the host plus a path, so changing ATBMS_SERVER_HOST moves every request
         * at once. The host must stay declared above these lines because initializers run in
         * declaration order.
         */
        internal val ATBMS_SERVER_REQUEST_GET_MONITORING_BEACON_LIST: String = ATBMS_SERVER_HOST + "/bbsdkapi/v1/get_monitoring_beacons"
        internal val ATBMS_SERVER_REQUEST_GET_WILDCARD_BEACON_INFO: String = ATBMS_SERVER_HOST + "/bbsdkapi/v1/get_wildcard_beaconinfo"
        internal val ATBMS_SERVER_REQUEST_AUTH_APIKEY: String = ATBMS_SERVER_HOST + "/bbsdkapi/v1/auth_apikey"
        internal val ATBMS_SERVER_REQUEST_SEND_BEACONLOG: String = ATBMS_SERVER_HOST + "/bbsdkapi/v1/send_logs"
        internal val ATBMS_SERVER_REQUEST_ADDBEACON: String = ATBMS_SERVER_HOST + "/bbsdkapi/v1/add_beacon"
        internal val ATBMS_SERVER_REQUEST_USER_STATUS: String = ATBMS_SERVER_HOST + "/bbsdkapi/v1/get_status"
        internal val ATBMS_SERVER_REQUEST_REGISTER_DEVICE_TOKEN: String = ATBMS_SERVER_HOST + "/bbsdkapi/v1/register_device_token"
        internal val ATBMS_SERVER_REQUEST_TERMSOFUSE: String = ATBMS_SERVER_HOST + "/bbsdkapi/v1/terms_of_use"
        internal val ATBMS_SERVER_REQUEST_GET_NOTIFIED_CONTENTS: String = ATBMS_SERVER_HOST + "/bbsdkapi/v1/get_notified_contents"
        internal val ATBMS_SERVER_REQUEST_CONDITIONAL_CONTENT: String = ATBMS_SERVER_HOST + "/bbsdkapi/v1/conditional_content"

        internal val ATBMS_SERVER_BASICAUTH_USER: String = "YOUR_BASIC_AUTH_USER"
        internal val ATBMS_SERVER_BASICAUTH_PASS: String = "YOUR_BASIC_AUTH_PASSWORD"

        /**
         * Milliseconds: 10 * 1000 = 10000.
         */
        const val ATBMS_LOCATION_REQUEST_DURATION: Long = 10 * 1000 // 10s

        // Return values of getUserStatus
        internal val USER_STATUS_NORMAL = 0 // API return
        /**
         * Numeric codes that are compared against the status value the server returns, so they
         * must match the server's numbering.
         */
        internal val USER_STATUS_NOTPAY = 1 // API return
        internal val USER_STATUS_DETECT_BEACON_EXCEEDED = 2 // API return

        // Send Category
        const val SEND_CATEGORY_ALL = -1;
        /**
         * ALL is -1 so that it lies outside the 0/1 range used by the single categories and never
         * collides with one.
         */
        const val SEND_CATEGORY_LOCATION = 0
        const val SEND_CATEGORY_REMOTE = 1

        // Content Log Action
        const val CONTENT_LOG_PUSH = 0;
        const val CONTENT_LOG_VIEW = 1;
        internal val KEY_NOTIFIED_RESPONSE_BODY: String = "key.notified.response.body"

        // ATBMS RangeId
        internal val ATBMS_RANGE_ID_DEFAULT = 0
        /**
         * 1000 * 60 * 10 = 600000 ms, the same product used by ATBMS_CHECK_USER_STATUS_DURATION
         * below.
         */
        internal val ATBMS_BEACONLOG_SEND_INTERVAL = 1000 * 60 * 10 // 10min
        internal val ATBMS_BEACON_EXIT_TIME = 1000 * 60 // 60sec
        internal val ATBMS_DELETE_WILDCARD_DETECTED_BEACON_TIME = 1000 * 60 * 3 // 3min
        const val ATBMS_LOCATION_REQUEST_INTERVAL: Long = 10 * 1000 // 10sec
        const val ATBMS_LOCATION_EXPIRE_TIME = 1000 * 30 // 30sec
        internal val ATBMS_LOCATION_MOVED_THRESHOLD = 0.00003
        internal val ATBMS_CHECK_USER_STATUS_DURATION = 1000 * 60 * 10
        internal val ATBMS_BEACON_LOCATIONGAP_TOLERANCE: Double = 0.005

        /**
         * Distances in the same unit, ordered so that IMMEDIATE (0.2) is below NEAR (3.0).
         * Anything beyond NEAR falls in neither band.
         */
        internal val ATBMS_DISTANCE_IMMEDIATE: Double = 0.2
        internal val ATBMS_DISTANCE_NEAR: Double = 3.0

        /**
         * 60 * 2 = 120, with no unit marked, unlike the millisecond values around it.
         */
        internal val ATBMS_UPDATE_INTERVAL_DEFAULT: Int = 60 * 2

        /**
         * Proximity codes 0 to 3, where 0 means the proximity is unknown rather than a distance
         * band.
         */
        internal val ATBMS_PROXIMITY_UNKNOWN: Int = 0
        internal val ATBMS_PROXIMITY_IMMEDIATE: Int = 1
        internal val ATBMS_PROXIMITY_NEAR: Int = 2
        internal val ATBMS_PROXIMITY_FAR: Int = 3

        /**
         * The product 86,400,000 fits in an Int, so it is computed as an Int and then widened to
         * the declared Long without overflow.
         */
        internal val BB_SENDLOGS_INTERVAL: Long = 1000 * 60 * 60 * 24 // 24 hours
        /**
         * Declared as Float because the threshold is compared with a Float accuracy value.
         */
        internal val BB_GEOFENCE_LOCATION_ACC_THRESHOLD: Float = 1000f // 1Km
        internal val BB_GEOFENCE_ENTER_TIME: Int = 10 * 1000 // 10sec
        internal val BB_GEOFENCE_EXIT_TIME: Int = 20 * 1000 // 20sec
        /**
         * At most 3 send attempts.
         */
        internal val BB_SENDLOG_RETRY_MAX = 3
        internal val BB_INFREQUENTLY_TASK_INTERVAL = 60 * 1000 // 1min
        /**
         * 60 * 1000 * 15 = 900000 ms.
         */
        internal val BB_PERIODIC_WORKER_INTERVAL = 60 * 1000 * 15 // 15min

        /**
         * Public const keys, readable by host apps, for passing settings to the library.
         */
        const val KEY_BB_API_KEY = "key.bb.settings.apiKey"

        // for Notifications
        const val KEY_BB_NOTIFICATION_TITLE = "key.bb.notification.title"
        const val KEY_BB_NOTIFICATION_TEXT = "key.bb.notification.text"
        const val KEY_BB_ENABLE_FOREGROUND_SERVICE: String =
            "key.bb.service.foreground" // force enable/disable foreground service

        const val KEY_BB_NOTIFICATION_CHANNELNAME: String = "key.bb.notification.channelname"
        const val KEY_BB_NOTIFICATION_GROUPKEY: String = "key.bb.notification.groupkey"
        const val KEY_BB_AUTO_NOTIFY_BEACON_CONTENT_KEY: String =
            "key.bb.autoNotifyBeaconContent.key"

        // for Location Precision
        const val BB_LOCATION_PRIORITY_GPS: Int = 1
        /**
         * Location priority codes: 1 for GPS and 2 for balanced power.
         */
        const val BB_LOCATION_PRIORITY_BALANCEDPOWER: Int = 2

        // Notification icon
        const val KEY_BB_NOTIFICATION_ICON_ID: String = "key.bb.notification.icon.id"

        // Error messages
        internal val MSG_NETWORK_ERROR : String = "Network Error."
        internal val MSG_REALM_ERROR : String = "Realm Error."
        internal val MSG_UNKNOWN_ERROR = "Unknown Error."

        // for SharedPreferences
        internal val PREF_FILE_BB_SETTING: String = "jp.valnerio.setting.pref"
        /**
         * PREF_FILE_* names a SharedPreferences file, and the PREF_KEY_* entries below each name a
         * key inside the file declared just above them.
         */
        internal val PREF_KEY_URL: String = "jp.valnerio.url"

        internal val PREF_FILE_BB_LOCATION: String = "jp.valnerio.location.pref"
        internal val PREF_KEY_RANGE_ID: String = "key.bb.location.rangeId"
        internal val PREF_KEY_UPDATE_INTERVAL: String = "key.bb.location.updateInterval"

        internal val PREF_FILE_BB_TEST: String = "jp.valnerio.test.pref"
        internal val PREF_KEY_BEACONLIST_JSON: String = "key.bb.test.beaconlistjson"

        // for Dialog
        internal val KEY_DIALOG_TITLE: String = "key.bb.dialog.title"
        internal val KEY_DIALOG_MESSAGE: String = "key.bb.dialog.message"
        internal val KEY_DIALOG_STYLE: String = "key.bb.dialog.style"

        /**
         * Sentinel stored when no Bluetooth device address is available.
         */
        internal val UNKNOWN_BDADDRESS = "UNKNOWN"

        // for Notification
        internal val CHANNEL_ID_FG_SERVICE_OLD = "bb_systems"
        internal val CHANNEL_ID_FG_SERVICE = "bb_systems_nobadge"
        internal val CHANNEL_ID_NOTIFICATION = "bb_notifications"

        /**
         * Tag attached to the library's background work so it can be found or cancelled as a
         * group.
         */
        internal val WORKER_TAG = "jp.valnerio.worker"
    }

}
