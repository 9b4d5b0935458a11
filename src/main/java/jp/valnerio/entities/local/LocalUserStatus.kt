/*
 * Holds one mutable record of local user state: the last known position and its accuracy,
 * timestamps for location, scan, exit, status, beacon-list, log and geofence work, and status
 * flags and settings, each with a default.
 */
package jp.valnerio.entities.local

/**
 * Because every property has a default, a no-argument instance can be built, with coordinates at
 * -1.0 and times at 0. The generated equals, hashCode and copy cover all properties, and since all
 * are var, changing one after storing an instance in a hash set or map changes its hash.
 */
data class LocalUserStatus(
    var _id: Int = 1,
    var last_lon: Double = -1.0,
    var last_lat: Double = -1.0,
    var last_alt: Double = -1.0,
    var last_accuracy: Float = 0.0F,
    var location_time: Long = 0,
    var range_id: Int = 0,
    var beacon_update_lon: Double = -1.0,
    var beacon_update_lat: Double = -1.0,
    var last_location_request_time: Long = 0,
    var last_scan_start_time: Long = 0,
    var last_check_exit_time: Long = 0,
    var last_check_user_status_time: Long = 0,
    var last_beacon_list_update_time: Long = 0,
    var user_status: Int = 0,
    var apikey_authorized: Int = 0,
    var last_verticalAccuracy: Float = 0.0F,
    var last_send_logs_time: Long = 0,
    var location_distance_threshold: Double = 185.40,
    var mask_beacon_id: Int = 0,
    var mask_rssi: Int = 0,
    var location_digits: Int = 0,
    var attribute_params: String = "",
    var updating_beaconlist: Boolean = false,
    var last_sdk_version: String = "",
    var last_geofence_start_time: Long = 0,
    var sendlog_error_count: Int = 0,
    var appset_id: String = "",
    var changed_extra: Boolean = false
)
