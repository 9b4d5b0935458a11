/*
 * Holds a user group with its own id, name, extra info, a groupId and content ids, and parcels it
 * as one Bundle under string keys. Equality and hashing cover all five properties.
 */
package app.popup.model

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable

import g.ParcelableCreators

class UserGroupInfo(
    val userGroupId: Long,
    val name: String,
    val extraInfo: String,
    val groupId: Long,
    var contentIds: List<Long>
): Parcelable {

    /**
     * contentIds is var and is part of equals and hashCode. Reassigning it changes the hash of an
     * instance already stored in a hash-based collection.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is UserGroupInfo) return false
        if (userGroupId != other.userGroupId) return false
        if (name != other.name) return false
        if (extraInfo != other.extraInfo) return false
        if (groupId != other.groupId) return false
        if (contentIds != other.contentIds) return false
        return true
    }

    override fun hashCode(): Int {
        var result = userGroupId.hashCode()
        result = 31 * result + name.hashCode()
        result = 31 * result + extraInfo.hashCode()
        result = 31 * result + groupId.hashCode()
        result = 31 * result + contentIds.hashCode()
        return result
    }

    override fun toString(): String {
        return "UserGroupInfo(id=$userGroupId, name=$name, extraInfo=$extraInfo, groupId=$groupId, contentIds=$contentIds)"
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(outParcel: Parcel, flags: Int) {
        val out = Bundle()
        // userGroupId goes under the key "id", matching the id label in toString.
        out.putLong("id", userGroupId)
        out.putString("name", name)
        out.putString("extraInfo", extraInfo)
        out.putLong("groupId", groupId)
        // Converted to a primitive long array for the Bundle, keeping the order of the ids.
        out.putLongArray("contentIds", contentIds.toLongArray())
        outParcel.writeBundle(out)
    }

    companion object {
        /**
         * This is the static CREATOR field that Parcelable requires, and the cast to the typed
         * creator is unchecked.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<UserGroupInfo> = ParcelableCreators(27) as Parcelable.Creator<UserGroupInfo>
    }

}
