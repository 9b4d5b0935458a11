/*
 * Carries a reply's group, user group and content lists, plus an expires value.
 */
package download.model

data class ResponseData(
    val groups: ArrayList<Any>,
    val usergroups:ArrayList<Any>,
    val contents: ArrayList<Any>,
    val expires: Long
)
