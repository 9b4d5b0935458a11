/*
 * Describes a user group under groupId, with its content ids kept as strings.
 */
package app.content.model

data class Usergroup (
        val usergroupId: Long,
        val name: String,
        val extraInfo: String,
        val groupId: Long,
        val contentIds: String,
        val conditionalContentIds: String
)
