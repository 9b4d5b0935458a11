/*
 * Holds one piece of content and passes it between components as a Parcelable by packing every
 * field into a single Bundle. writeToParcel and the Bundle constructor must use the same keys, and
 * the Parcel constructor unwraps the Bundle before delegating to it. A key that is written but not
 * read, or read but never written, silently falls back to its default. fromRemoteJson builds an
 * instance from a server JSON payload instead and fills only some of the fields.
 */
package jp.valnerio.entities.coordination

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import jp.valnerio.utils.LibraryUtil
import org.json.JSONObject

data class ContentInfo(
    var id: Long,
    var url: String = "",
    var richUrl: String = "",
    var imageUrl: String = "",
    var title: String = "",
    var message: String = "",
    var thumbnailRect: String = "",
    var popupInterval: Int = 0,
    var popupEvent: Int = 0,
    var pubFrom: String = "",
    var pubTo: String = "",
    var sendSettings: List<ContentSendSettingInfo> = emptyList(),
    var groupId: Long = 0,
    var userGroupId: Long = 0
) : Parcelable {

    /**
     * Reading with this class's loader lets the nested ContentSendSettingInfo list be unparcelled.
     */
    private constructor(inParcel: Parcel) : this(inParcel.readBundle(ContentInfo::class.java.classLoader))

    /**
     * Absent keys fall back to defaults: getLong and getInt yield 0, and a null getString becomes
     * "". A null bundle therefore gives id 0 and empty fields.
     */
    private constructor(bundle: Bundle?) : this(
            id = bundle?.getLong("id") ?: 0,
            url = bundle?.getString("url") ?: "",
            richUrl = bundle?.getString("richUrl") ?: "",
            imageUrl = bundle?.getString("imageUrl") ?: "",
            title = bundle?.getString("title") ?: "",
            message = bundle?.getString("message") ?: "",
            thumbnailRect = bundle?.getString("thumbnailRect") ?: "",
            popupInterval = bundle?.getInt("popupInterval") ?: 0,
            popupEvent = bundle?.getInt("popupEvent") ?: 0,
            pubFrom = bundle?.getString("pubFrom") ?: "",
            pubTo = bundle?.getString("pubTo") ?: "",
            sendSettings = bundle?.getParcelableArrayList("sendSettings") ?: emptyList(),
            groupId = bundle?.getLong("groupId") ?: 0,
            userGroupId = bundle?.getLong("userGroupId") ?: 0
    )

    override fun writeToParcel(outParcel: Parcel, flags: Int) {

        val bundle = Bundle()
        bundle.putLong("id", id)
        bundle.putString("url", url)
        bundle.putString("richUrl", richUrl)
        bundle.putString("imageUrl", imageUrl)
        bundle.putString("title", title)
        bundle.putString("message", message)
        bundle.putString("thumbnailRect", thumbnailRect)
        bundle.putInt("popupInterval", popupInterval)
        bundle.putInt("popupEvent", popupEvent)
        bundle.putString("pubFrom", pubFrom)
        bundle.putString("pubTo", pubTo)
        // The list is copied into an ArrayList because putParcelableArrayList accepts only
        // ArrayList, not List.
        bundle.putParcelableArrayList("sendSettings", ArrayList(sendSettings))
        bundle.putLong("groupId", groupId)
        bundle.putLong("userGroupId", userGroupId)

        outParcel.writeBundle(bundle)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ContentInfo> = object : Parcelable.Creator<ContentInfo> {
            override fun createFromParcel(source: Parcel): ContentInfo {
                return ContentInfo(source)
            }

            override fun newArray(size: Int): Array<ContentInfo?> {
                return arrayOfNulls(size)
            }
        }

        @JvmStatic
        fun fromRemoteJson(jsonString: String) : ContentInfo? {
            return try {
                val jsonRoot = JSONObject(jsonString)

                val userGroupId = LibraryUtil.getJsonLong(jsonRoot, "usergroup_id")

                val content = jsonRoot.getJSONObject("content")
                val id = LibraryUtil.getJsonLong(content, "content_id")
                val url = LibraryUtil.getJsonString(content, "content_url_android")
                val richUrl = LibraryUtil.getJsonString(content, "content_rich_url_android")
                val title = LibraryUtil.getJsonString(content, "content_title")
                val message = LibraryUtil.getJsonString(content, "content_msg")
                val imageUrl = LibraryUtil.getJsonString(content, "content_img_url_android")
                val thumbnailRect = LibraryUtil.getJsonString(content, "content_thumbnail_rect_android")

                ContentInfo(
                        id = id, url = url, richUrl = richUrl, title = title, message = message, imageUrl = imageUrl, thumbnailRect = thumbnailRect,
                        groupId = 0, userGroupId = userGroupId
                )
            } catch (e: Exception) {
                null
            }
        }
    }
}
