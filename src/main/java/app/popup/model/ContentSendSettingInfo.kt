/*
 * Holds one send-setting entry: popup day, start and end time, the Int isNopopNatlholiday and
 * nopopDate. It is parceled as a Bundle keyed by property name. ContentInfo carries a list of
 * these, so its own equality, hashing and parceling depend on the methods here.
 */
package app.popup.model

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable

import g.ParcelableCreators

class ContentSendSettingInfo(
    val popupDay: String,
    val popupStartTime: String,
    val popupEndTime: String,
    val isNopopNatlholiday: Int,
    val nopopDate: String
): Parcelable {

    /**
     * Equal only when all five properties match, and the String fields compare by content. A
     * change here also changes whether two ContentInfo lists compare equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ContentSendSettingInfo) return false
        if (popupDay != other.popupDay) return false
        if (popupStartTime != other.popupStartTime) return false
        if (popupEndTime != other.popupEndTime) return false
        if (isNopopNatlholiday != other.isNopopNatlholiday) return false
        if (nopopDate != other.nopopDate) return false
        return true
    }

    override fun hashCode(): Int {
        var result = popupDay.hashCode()
        result = 31 * result + popupStartTime.hashCode()
        result = 31 * result + popupEndTime.hashCode()
        result = 31 * result + isNopopNatlholiday
        result = 31 * result + nopopDate.hashCode()
        return result
    }

    override fun toString(): String {
        return "ContentSendSettingInfo(popupDay=$popupDay, popupStartTime=$popupStartTime, popupEndTime=$popupEndTime, isNopopNatlholiday=$isNopopNatlholiday, nopopDate=$nopopDate)"
    }

    override fun describeContents(): Int = 0

    /**
     * The keys are the property names, so any reader of this Bundle must use the same five keys.
     */
    override fun writeToParcel(outParcel: Parcel, flags: Int) {
        val out = Bundle()
        out.putString("popupDay", popupDay)
        out.putString("popupStartTime", popupStartTime)
        out.putString("popupEndTime", popupEndTime)
        out.putInt("isNopopNatlholiday", isNopopNatlholiday)
        out.putString("nopopDate", nopopDate)
        outParcel.writeBundle(out)
    }

    companion object {
        /**
         * This is the static CREATOR field that Parcelable requires, and the cast to the typed
         * creator is unchecked.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<ContentSendSettingInfo> = ParcelableCreators(25) as Parcelable.Creator<ContentSendSettingInfo>
    }

}
