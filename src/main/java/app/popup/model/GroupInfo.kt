/*
 * Holds a group with its id, name, type and extra info, plus the ids of its contents and of its
 * user groups, and parcels it as one Bundle. equals and hashCode cover all six properties,
 * including the two id lists that can be reassigned.
 */
package app.popup.model

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable

import g.ParcelableCreators

class GroupInfo(
    val infoId: Long,
    val name: String,
    val type: String,
    val extraInfo: String,
    var contentIds: List<Long>,
    var userGroupIds: List<Long>
): Parcelable {

    /**
     * contentIds and userGroupIds are var and take part in equality and hashing, so reassigning
     * either changes both results. An instance held in a hash set, or used as a map key, must keep
     * them unchanged.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is GroupInfo) return false
        if (infoId != other.infoId) return false
        if (name != other.name) return false
        if (type != other.type) return false
        if (extraInfo != other.extraInfo) return false
        if (contentIds != other.contentIds) return false
        if (userGroupIds != other.userGroupIds) return false
        return true
    }

    override fun hashCode(): Int {
        var result = infoId.hashCode()
        result = 31 * result + name.hashCode()
        result = 31 * result + type.hashCode()
        result = 31 * result + extraInfo.hashCode()
        result = 31 * result + contentIds.hashCode()
        result = 31 * result + userGroupIds.hashCode()
        return result
    }

    override fun toString(): String {
        return "GroupInfo(id=$infoId, name=$name, type=$type, extraInfo=$extraInfo, contentIds=$contentIds, userGroupIds=$userGroupIds)"
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(outParcel: Parcel, flags: Int) {
        val out = Bundle()
        // infoId is stored under the key "id".
        out.putLong("id", infoId)
        out.putString("name", name)
        out.putString("type", type)
        out.putString("extraInfo", extraInfo)
        // toLongArray turns the boxed List<Long> into the primitive long array the Bundle stores.
        // The order is kept, and an empty list gives an empty array.
        out.putLongArray("contentIds", contentIds.toLongArray())
        out.putLongArray("userGroupIds", userGroupIds.toLongArray())
        outParcel.writeBundle(out)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<GroupInfo> = ParcelableCreators(26) as Parcelable.Creator<GroupInfo>
    }

}
