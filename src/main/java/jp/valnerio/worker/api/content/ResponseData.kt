/*
 * Parses one page of results: the paging fields, a from/to range, a send category and a list of
 * content records. Each array element is parsed by NotifiedContentInfo.fromJson, and elements it
 * rejects are skipped instead of failing the page.
 */
package jp.valnerio.worker.api.content

import jp.valnerio.utils.LibraryUtil
import org.json.JSONObject

data class ResponseData(
    val hasNext: Boolean,
    val page: Int,
    val pageSize: Int,
    val from: String,
    val to: String,
    val sendCategory: Int,
    val contents: List<NotifiedContentInfo>
) {
    companion object {
        fun fromJson(json: JSONObject?): ResponseData? {
            json ?: return null

            try {
                val items = mutableListOf<NotifiedContentInfo>()

                // isNull is true for both an absent key and a JSON null, so either case yields an
                // empty list rather than null.
                if (!json.isNull("contents")) {
                    val jsonNotifiedContents = json.getJSONArray("contents")

                    (0..jsonNotifiedContents.length() - 1).map {
                        // getJSONObject throws if an element is not an object, which aborts the
                        // whole page through the catch below.
                        jsonNotifiedContents.getJSONObject(it)
                    }.forEach {
                        NotifiedContentInfo.fromJson(it)?.let { contentInfo ->
                            items.add(contentInfo)
                        }
                    }
                }

                return ResponseData(
                    LibraryUtil.getJsonBoolean(json, "has_next"),
                    LibraryUtil.getJsonInt(json, "page"),
                    LibraryUtil.getJsonInt(json, "page_size"),
                    LibraryUtil.getJsonString(json, "from"),
                    LibraryUtil.getJsonString(json, "to"),
                    LibraryUtil.getJsonInt(json, "send_category"),
                    items,
                )
            } catch (e: Exception) {
                // Any exception in this block drops the whole page and returns null, including the
                // records already collected in items.
                e.printStackTrace()
                return null
            }
        }
    }
}
