/*
 * Holds the optional address, building and install-location details of one entry, each as a
 * nullable string.
 */
package app.content.model

/**
 * Flag-like fields such as isFixed are plain strings too, and this class parses or checks none of
 * them.
 */
data class Attribute(
        val addressPrefecture: String?,
        val addressCity: String?,
        val addressDetail: String?,
        val buildingName: String?,
        val buildingFloor: String?,
        val installCategory: String?,
        val powerSupply: String?,
        val isFixed: String?,
        val isOoutdoor: String?,
        val isPublicArea: String?,
        val installLocCat1id: String?,
        val installLocCat2id: String?,
        val installLocName: String?,
        val installLocDetail: String?,
        val installMemo: String?
)
