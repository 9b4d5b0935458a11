package jp.valnerio.entities.local

/**
 * ローカルDB用のUserGroup
 */
data class LocalUserGroup(
    var id: Long = 0,
    var name: String = "",
    var extraInfo: String = "",
    var groupId: Long = 0,
    var contents: List<LocalContents> = listOf(),
    var contentIdList: List<String> = listOf(),
    var conditionalContents: List<LocalContents> = listOf(),
    var conditionalContentIdList: List<String> = listOf()
)
