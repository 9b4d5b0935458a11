/*
 * Describes a beacon group that carries content, conditional content and user group objects
 * alongside separate id lists for each kind; every field has a default.
 */
package app.geo.model

data class LocalBeaconGroup(
    var id: Long = 0,
    var name: String = "",
    var type: String = "",
    var extraInfo: String = "",

    val contents: List<LocalContents> = listOf(),
    val conditionalContents: List<LocalConditionalContents> = listOf(),
    val userGroups: List<LocalUserGroups> = listOf(),
    var contentIdList: List<Long> = listOf(),
    var conditionalContentIdList: List<Long> = listOf(),
    var userGroupIdList: List<Long> = listOf())
