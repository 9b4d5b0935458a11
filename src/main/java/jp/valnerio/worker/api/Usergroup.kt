/*
 * Maps one JSON object onto a Usergroup value that carries both its own usergroup_id and a
 * group_id, each read as a Long. fromJson reads six keys through LibraryUtil in constructor order.
 */
package jp.valnerio.worker.api

import jp.valnerio.utils.LibraryUtil
import org.json.JSONObject

data class Usergroup(
        val usergroupId: Long,
        val name: String,
        val extraInfo: String,
        val groupId: Long,
        val contentIds: String,
        val conditionalContentIds: String = "",
) {

    companion object {
        fun fromJson(json: JSONObject?): Usergroup? {
            if (json == null) {
                return null
            }
            try {
                // The empty default for conditionalContentIds applies only to direct construction.
                // Here the value always comes from the conditional_content_ids key, and any
                // failing read makes the whole result null.
                return Usergroup(
                        LibraryUtil.getJsonLong(json, "usergroup_id"),
                        LibraryUtil.getJsonString(json, "name"),
                        LibraryUtil.getJsonString(json, "extra_info"),
                        LibraryUtil.getJsonLong(json, "group_id"),
                        LibraryUtil.getJsonString(json, "content_ids"),
                        LibraryUtil.getJsonString(json, "conditional_content_ids")
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return null
        }
    }
}
