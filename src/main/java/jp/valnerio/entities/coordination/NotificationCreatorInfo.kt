/*
 * Records which app created a notification by holding a PendingIntent whose package can be read
 * back later. fromContext builds an immutable broadcast PendingIntent from the caller's context.
 * The PendingIntent crosses a Parcel inside a Bundle. getPackageName returns an empty string when
 * no PendingIntent is held.
 */
package jp.valnerio.entities.coordination

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable

/**
 * 通知生成した際に、作成元アプリを記録する。
 */
class NotificationCreatorInfo(private val pendingIntent: PendingIntent?): Parcelable{
    /**
     * The class loader is passed so the Bundle can rebuild the PendingIntent it contains.
     */
    private constructor(`in`: Parcel) : this(`in`.readBundle(Companion::class.java.classLoader))
    private constructor(source: Bundle?) : this(source?.getParcelable<PendingIntent>("pendingIntent"))
    override fun writeToParcel(outParcel: Parcel, flags: Int) {
        val bundle = Bundle().apply {
            putParcelable("pendingIntent", pendingIntent)
        }
        outParcel.writeBundle(bundle)
    }
    companion object{
        @JvmField val CREATOR = object : Parcelable.Creator<NotificationCreatorInfo> {
            override fun createFromParcel(`in`: Parcel): NotificationCreatorInfo {
                return NotificationCreatorInfo(`in`)
            }

            override fun newArray(size: Int): Array<NotificationCreatorInfo?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * Uses request code 0 and an empty Intent. Within this class the PendingIntent is only
         * written to a Parcel and read for its package.
         */
        @JvmStatic fun fromContext(context: Context) = NotificationCreatorInfo(
                PendingIntent.getBroadcast(context, 0, Intent(), PendingIntent.FLAG_IMMUTABLE)
        )
    }
    override fun describeContents(): Int {
        return 0
    }

    fun getPackageName(): String {
        // creatorPackage exists from API 17. On older versions targetPackage gives the same value
        // under its older name.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
            // API17以上
            pendingIntent?.creatorPackage ?: ""
        }else{
            pendingIntent?.targetPackage ?: ""
        }
    }

}
