/*
 * Holds one content record with its links, text, timing and threshold values, a list of send
 * settings and two group ids, and moves it between Android components as a Parcelable. Value
 * equality and hashing cover all fifteen constructor properties. writeToParcel packs every
 * property into one Bundle under string keys, and the companion CREATOR supplies the reading side,
 * so any reader of that Bundle needs the same keys.
 */
package app.popup.model

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable

import g.ParcelableCreators

class ContentInfo(
    val infoId: Long,
    val url: String,
    val richUrl: String,
    val imageUrl: String,
    val title: String,
    val message: String,
    val thumbnailRect: String,
    val popupInterval: Int,
    val popupEvent: Int,
    val batteryThreshold: Float,
    val pubFrom: String,
    val pubTo: String,
    val sendSettings: List<ContentSendSettingInfo>,
    val groupId: Long,
    val userGroupId: Long
): Parcelable {

    /**
     * Two instances are equal only when every property matches. sendSettings compares the lists
     * element by element through ContentSendSettingInfo.equals, so their order matters.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ContentInfo) return false
        if (infoId != other.infoId) return false
        if (url != other.url) return false
        if (richUrl != other.richUrl) return false
        if (imageUrl != other.imageUrl) return false
        if (title != other.title) return false
        if (message != other.message) return false
        if (thumbnailRect != other.thumbnailRect) return false
        if (popupInterval != other.popupInterval) return false
        if (popupEvent != other.popupEvent) return false
        // Calling equals() instead of == gives boxed Float semantics: NaN equals NaN, and 0.0f
        // differs from -0.0f. This matches Float.hashCode below, so equal objects hash alike.
        if (!batteryThreshold.equals(other.batteryThreshold)) return false
        if (pubFrom != other.pubFrom) return false
        if (pubTo != other.pubTo) return false
        if (sendSettings != other.sendSettings) return false
        if (groupId != other.groupId) return false
        if (userGroupId != other.userGroupId) return false
        return true
    }

    /**
     * Folds each property in the same order as equals, using the 31 multiplier, and Int overflow
     * wraps without error. Example: infoId 1 starts result at 1, and adding url then gives 31 +
     * url.hashCode().
     */
    override fun hashCode(): Int {
        var result = infoId.hashCode()
        result = 31 * result + url.hashCode()
        result = 31 * result + richUrl.hashCode()
        result = 31 * result + imageUrl.hashCode()
        result = 31 * result + title.hashCode()
        result = 31 * result + message.hashCode()
        result = 31 * result + thumbnailRect.hashCode()
        result = 31 * result + popupInterval
        result = 31 * result + popupEvent
        result = 31 * result + batteryThreshold.hashCode()
        result = 31 * result + pubFrom.hashCode()
        result = 31 * result + pubTo.hashCode()
        result = 31 * result + sendSettings.hashCode()
        result = 31 * result + groupId.hashCode()
        result = 31 * result + userGroupId.hashCode()
        return result
    }

    override fun toString(): String {
        // Labels infoId as id, the same key that writeToParcel uses.
        return "ContentInfo(id=$infoId, url=$url, richUrl=$richUrl, imageUrl=$imageUrl, title=$title, message=$message, thumbnailRect=$thumbnailRect, popupInterval=$popupInterval, popupEvent=$popupEvent, batteryThreshold=$batteryThreshold, pubFrom=$pubFrom, pubTo=$pubTo, sendSettings=$sendSettings, groupId=$groupId, userGroupId=$userGroupId)"
    }

    override fun describeContents(): Int = 0

    /**
     * Writes one Bundle rather than the fields one by one, so the parcel holds a single entry and
     * the reader gets values back by key, not by position. The flags argument is not used.
     */
    override fun writeToParcel(outParcel: Parcel, flags: Int) {
        val out = Bundle()
        out.putLong("id", infoId)
        out.putString("url", url)
        out.putString("richUrl", richUrl)
        out.putString("imageUrl", imageUrl)
        out.putString("title", title)
        out.putString("message", message)
        out.putString("thumbnailRect", thumbnailRect)
        out.putInt("popupInterval", popupInterval)
        out.putInt("popupEvent", popupEvent)
        out.putFloat("batteryThreshold", batteryThreshold)
        out.putString("pubFrom", pubFrom)
        out.putString("pubTo", pubTo)
        // The Bundle call takes an ArrayList, so the list is copied into one. Each
        // ContentSendSettingInfo in it is stored as a Parcelable inside the Bundle.
        out.putParcelableArrayList("sendSettings", ArrayList(sendSettings))
        out.putLong("groupId", groupId)
        out.putLong("userGroupId", userGroupId)
        outParcel.writeBundle(out)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ContentInfo> = ParcelableCreators(24) as Parcelable.Creator<ContentInfo>
    }

}
