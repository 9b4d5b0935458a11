/*
 * Describes a group, with its content and user-group ids each kept in a single string.
 */
package app.content.model

data class Group (
        val groupId: Long,
        val name: String,
        val groupType: Int,
        val extraInfo: String,
        val contentIds: String,
        val conditionalContentIds: String,
        val usergroupIds: String
)
