/*
 * Wraps a server reply: a status string plus an optional message and data.
 */
package download.model

data class ResponseBody(
    val status: String,
    val message: String?,
    val data: ResponseData?
)
