/*
 * Builds one content record from a JSON object whose keys carry a content_ prefix, reading the
 * URL, image and thumbnail fields from their _android variants. Every field goes through a
 * LibraryUtil getter, and any exception during construction turns the whole record into null.
 */
package jp.valnerio.worker.api.content

import jp.valnerio.utils.LibraryUtil
import org.json.JSONObject

data class NotifiedContentInfo(
    val id: Long,
    val title: String,
    val contentMsg: String,
    val contentUrl: String,
    val contentRichUrl: String,
    val contentImageUrl: String,
    val contentThumbnailRect: String,
    val contentSendCategory: Int,
    val contentSendDatetime: String,
) {
    companion object {

        fun fromJson(json: JSONObject?): NotifiedContentInfo? {
            // A null input returns null before any getter is called.
            json ?: return null

            return try {
                NotifiedContentInfo(
                    LibraryUtil.getJsonLong(json, "content_id"),
                    LibraryUtil.getJsonString(json, "content_title"),
                    LibraryUtil.getJsonString(json, "content_msg"),
                    LibraryUtil.getJsonString(json, "content_url_android"),
                    LibraryUtil.getJsonString(json, "content_rich_url_android"),
                    LibraryUtil.getJsonString(json, "content_img_url_android"),
                    LibraryUtil.getJsonString(json, "content_thumbnail_rect_android"),
                    LibraryUtil.getJsonInt(json, "content_send_category"),
                    LibraryUtil.getJsonString(json, "content_send_datetime"),
                )
            } catch (e: Exception) {
                // One bad field discards the entire record rather than returning a partly filled
                // one, so callers must treat null as unparseable.
                e.printStackTrace()
                null
            }

        }
    }
}
