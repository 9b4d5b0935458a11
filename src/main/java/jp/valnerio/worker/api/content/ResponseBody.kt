/*
 * Parses the outer response envelope: status and message strings, plus the nested data object
 * handed to ResponseData.fromJson.
 */
package jp.valnerio.worker.api.content

import jp.valnerio.utils.LibraryUtil
import org.json.JSONObject

data class ResponseBody(
    val status: String,
    val message: String?,
    val data: ResponseData?,
) {
    companion object {
        fun fromJson(json: JSONObject?): ResponseBody? {
            json ?: return null

            return try {
                ResponseBody(
                    LibraryUtil.getJsonString(json, "status"),
                    LibraryUtil.getJsonString(json, "message"),
                    ResponseData.fromJson(json.getJSONObject("data"))
                )
            } catch (e: Exception) {
                // The exception is swallowed without printing; a missing or non-object "data" key
                // makes getJSONObject throw, nulling the whole body.
                null
            }
        }
    }
}
