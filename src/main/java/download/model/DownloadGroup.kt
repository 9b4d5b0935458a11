/*
 * Holds one download group's settings, with its content, user group and beacon data.
 */
package download.model

data class DownloadGroup(
    val groupId: Long,
    val name: String,
    val groupType: Int,
    val extraInfo: String,
    val contentIds: String,
    val conditionalContentIds: String,
    val usergroupIds: String,
    val beacons: ArrayList<Any>
)
