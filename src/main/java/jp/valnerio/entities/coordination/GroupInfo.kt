/*
 * Holds one group's id, name, type, extra info and its lists of content and user group ids, and
 * moves them through a Parcel inside a single Bundle. writeToParcel turns each List<Long> into a
 * LongArray because a Bundle stores long arrays and not lists, and the Bundle constructor turns
 * them back into lists.
 */
package jp.valnerio.entities.coordination

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable

/**
 * [GroupInfo]
 * グループ情報を格納するデータクラス。
 * @property[id] グループID
 * @property[name] グループ名
 * @property[type] グループ種別
 * @property[extraInfo] 付加情報
 * @property[contentIds] コンテンツIDのリスト
 * @property[userGroupIds] ユーザグループIDのリスト
 */
data class GroupInfo(var id: Long, var name: String = "", var type: String = "", var extraInfo: String = "", var contentIds: List<Long>, var userGroupIds: List<Long>) : Parcelable{
    private constructor(`in`: Parcel) : this(`in`.readBundle())
    /**
     * A null Bundle gives id 0L, empty strings and empty lists; keys must match writeToParcel.
     */
    private constructor(source: Bundle?) : this(
        source?.getLong("id") ?: 0L,
        source?.getString("name") ?: "",
        source?.getString("type") ?: "",
        source?.getString("extraInfo") ?: "",
        source?.getLongArray("contentIds")?.toList() ?: listOf(),
        source?.getLongArray("userGroupIds")?.toList() ?: listOf()
    )

    override fun writeToParcel(outParcel: Parcel, flags: Int) {
        val bundle = Bundle().apply {
            putLong("id", id)
            putString("name", name)
            putString("type", type)
            putString("extraInfo", extraInfo)
            // For example, contentIds listOf(3L, 5L) is stored as longArrayOf(3, 5) and read back
            // as listOf(3L, 5L).
            putLongArray("contentIds", contentIds.toLongArray())
            putLongArray("userGroupIds", userGroupIds.toLongArray())
        }

        outParcel.writeBundle(bundle)
    }

    companion object{
        @JvmField val CREATOR = object : Parcelable.Creator<GroupInfo> {
            override fun createFromParcel(`in`: Parcel): GroupInfo {
                return GroupInfo(`in`)
            }

            override fun newArray(size: Int): Array<GroupInfo?>  {
                return arrayOfNulls(size)
            }
        }
    }
    override fun describeContents(): Int {
        return 0
    }
}
