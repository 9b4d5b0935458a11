package jp.valnerio.entities.local

/**
 * DB BeaconGroup entity
 */
data class LocalBeaconGroup (
    var id: Long = 0,
    var name: String = "",
    var type: String = "",
    var extraInfo: String = "",
    var contents: List<LocalContents> = listOf(),
    var userGroups: List<LocalUserGroup> = listOf(),
    var contentIdList: List<String> = listOf(),
    var userGroupIdList: List<String> = listOf(),
    var conditionalContents: List<LocalContents> = listOf(),
    var conditionalContentIdList: List<String> = listOf(),
)
