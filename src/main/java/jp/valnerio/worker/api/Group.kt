/*
 * Turns one JSON object into a Group value: fromJson reads seven snake_case keys through
 * LibraryUtil and passes them positionally to the constructor, so the argument order must match
 * the declaration order. The fields named with Ids stay plain strings; nothing here splits them.
 */
package jp.valnerio.worker.api

import jp.valnerio.utils.LibraryUtil
import org.json.JSONObject

data class Group(
    val groupId: Long,
    val name: String,
    val groupType: Int,
    val extraInfo: String,
    val contentIds: String,
    val usergroupIds: String,
    val conditionalContentIds: String = "",
) {

    companion object {
        /**
         * Yields null for a null object or when reading any of the fields throws; a partially
         * filled Group is never returned.
         */
        fun fromJson(json: JSONObject?): Group? {
            if (json == null) {
                return null
            }
            try {
                return Group(
                    LibraryUtil.getJsonLong(json, "group_id"),
                    LibraryUtil.getJsonString(json, "name"),
                    LibraryUtil.getJsonInt(json, "group_type"),
                    LibraryUtil.getJsonString(json, "extra_info"),
                    LibraryUtil.getJsonString(json, "content_ids"),
                    LibraryUtil.getJsonString(json, "usergroup_ids"),
                    LibraryUtil.getJsonString(json, "conditional_content_ids")
                )
            } catch (e: Exception) {
                // The exception is only printed, and control then falls through to the null return
                // below.
                e.printStackTrace()
            }
            return null
        }
    }
}
