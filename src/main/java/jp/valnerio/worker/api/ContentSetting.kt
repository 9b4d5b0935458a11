/*
 * Maps one JSON object with snake_case keys onto an immutable value describing when a popup may be
 * shown. fromJson reads each key through LibraryUtil and builds the object in a single constructor
 * call.
 */
package jp.valnerio.worker.api

import jp.valnerio.utils.LibraryUtil
import org.json.JSONObject

data class ContentSetting(
    val contentSendSettingId: Long,
    val popupDay: String,
    val popupStartTime: String,
    val popupEndTime: String,
    val isNopopNatlholiday: Int,
    val nopopDate: String
) {

    companion object {
        /**
         * Returns null both for a null object and when any getter throws, so a caller cannot tell
         * the two cases apart.
         */
        fun fromJson(json: JSONObject?): ContentSetting? {
            if (json == null) {
                return null
            }
            try {
                return ContentSetting(
                    LibraryUtil.getJsonLong(json, "contentsendsetting_id"),
                    LibraryUtil.getJsonString(json, "popup_day"),
                    LibraryUtil.getJsonString(json, "popup_start_time"),
                    LibraryUtil.getJsonString(json, "popup_end_time"),
                    LibraryUtil.getJsonInt(json, "is_nopop_natlholiday"),
                    LibraryUtil.getJsonString(json, "nopop_date")
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return null
        }
    }
}
