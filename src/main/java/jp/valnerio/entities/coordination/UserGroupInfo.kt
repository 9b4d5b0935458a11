/*
 * Moves a user group record, including its list of content ids, across Parcel boundaries with the
 * same Bundle scheme: writeToParcel stores each field under a string key, and CREATOR rebuilds the
 * object through the Parcel and Bundle constructors.
 */
package jp.valnerio.entities.coordination

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable

data class UserGroupInfo(var id: Long, var name: String = "", var extraInfo: String = "", var groupId: Long, var contentIds: List<Long>): Parcelable {
    private constructor(inParcel: Parcel) : this(inParcel.readBundle())

    private constructor(bundle: Bundle?) : this(
            bundle?.getLong("id") ?: 0,
            bundle?.getString("name") ?: "",
            bundle?.getString("extraInfo") ?: "",
            bundle?.getLong("groupId") ?: 0,
            bundle?.getLongArray("contentIds")?.toList() ?: listOf<Long>()
            )

    override fun writeToParcel(outParcel: Parcel, flags: Int) {
        val bundle = Bundle()
        bundle.putLong("id", id)
        bundle.putString("name", name)
        bundle.putString("extraInfo", extraInfo)
        bundle.putLong("groupId", groupId)
        bundle.putLongArray("contentIds", contentIds.toLongArray())
        outParcel.writeBundle(bundle)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR = object: Parcelable.Creator<UserGroupInfo> {
             override fun createFromParcel(source: Parcel): UserGroupInfo = UserGroupInfo(source)

             override fun newArray(size: Int): Array<UserGroupInfo?> = arrayOfNulls(size)
            }

    }
}
