package jp.valnerio.worker.api.conditionalcontent

/**
 * 条件付きコンテンツ API の応答。body は data を読めなかったとき null
 */
data class ConditionalResponse(
    val status: String,
    val message: String,
    val body: ConditionalData?
)
