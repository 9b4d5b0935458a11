package jp.valnerio.worker.api.conditionalcontent

import jp.valnerio.entities.local.LocalContents

/**
 * 条件付きコンテンツ API の data。expires は条件の有効期限 (UNIX 秒)
 */
data class ConditionalData(
    val satisfied: Boolean,
    val expires: Long,
    val content: LocalContents?
)
