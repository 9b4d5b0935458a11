/*
 * Moves one notified content record across Android Parcel boundaries by packing all nine fields
 * into a single Bundle. Writing goes through writeToParcel, and reading goes through CREATOR, then
 * the Parcel constructor, then the Bundle constructor. The string keys on both sides must match
 * exactly, or that field silently reads back as its default.
 */
package jp.valnerio.entities.coordination

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable

data class NotifiedContentInfo(var id: Long = 0L, var url: String = "", var richUrl: String = "", var imageUrl: String = "",
                               var title: String = "", var message: String = "", var thumbnailRect: String = "",
                               var sendCategory: Int = 0, var sendDatetime: String = ""): Parcelable {
    private constructor(inParcel: Parcel) : this(inParcel.readBundle())

    /**
     * A null Bundle or a missing key yields the primary constructor's defaults: getLong and getInt
     * return 0 for an absent key, and a null getString result becomes an empty string.
     */
    private constructor(bundle: Bundle?) : this(
            bundle?.getLong("id") ?: 0,
            bundle?.getString("url") ?: "",
            bundle?.getString("richUrl") ?: "",
            bundle?.getString("imageUrl") ?: "",
            bundle?.getString("title") ?: "",
            bundle?.getString("message") ?: "",
            bundle?.getString("thumbnailRect") ?: "",
            bundle?.getInt("sendCategory") ?: 0,
            bundle?.getString("sendDatetime") ?: "")

    /**
     * Only the keys tie writing to reading, so the put order here need not match the constructor's
     * argument order.
     */
    override fun writeToParcel(outParcel: Parcel, flags: Int) {
        val bundle = Bundle()
        bundle.putLong("id", id)
        bundle.putString("url", url)
        bundle.putString("richUrl", richUrl)
        bundle.putString("imageUrl", imageUrl)
        bundle.putString("title", title)
        bundle.putString("message", message)
        bundle.putString("thumbnailRect", thumbnailRect)
        bundle.putInt("sendCategory", sendCategory)
        bundle.putString("sendDatetime", sendDatetime)
        outParcel.writeBundle(bundle)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR = object: Parcelable.Creator<NotifiedContentInfo> {
           override fun createFromParcel(source: Parcel): NotifiedContentInfo = NotifiedContentInfo(source)

           override fun newArray(size: Int): Array<NotifiedContentInfo?> = arrayOfNulls(size)
        }
    }
}
