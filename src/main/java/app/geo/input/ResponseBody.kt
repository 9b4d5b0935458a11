/*
 * Wraps a response's status string, an optional message and optional data.
 */
package app.geo.input

data class ResponseBody(
    val status: String,    // ステータス
    val message: String?,  // メッセージ
    val data: ResponseData?  // data部の中身
    )
