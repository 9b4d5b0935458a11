/*
 * Holds a content's popup send settings: weekday, start and end time, whether to pop up on
 * national holidays, and comma-separated dates to skip. It crosses a Parcel as one Bundle keyed by
 * field name. CREATOR hands the Parcel to the private Parcel constructor, which reads the Bundle
 * and passes it to the Bundle constructor to fill each field.
 */
package jp.valnerio.entities.coordination

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable

/**
 * コンテンツの送信設定を格納するデータクラス。
 * @property[popupDay] ポップアップを出す曜日。月:0,火:1,…日:6
 * @property[popupStartTime] ポップアップを出す開始時間。e.g.)16:00
 * @property[popupEndTime] ポップアップを出す終了時間。e.g)18:00
 * @property[isNopopNatlholiday] 0:祝日出さない, 1: 祝日出す
 * @property[nopopDate] ポップアップを出さない日.コンマ区切りで指定
 */
data class ContentSendSettingInfo(
    var popupDay: String = "",
    var popupStartTime: String = "",
    var popupEndTime: String = "",
    var isNopopNatlholiday: Int = 0,
    var nopopDate: String = ""
) : Parcelable {
    //Parcel用コンストラクタ
    private constructor(`in`: Parcel) : this(`in`.readBundle()

    )

    /**
     * A null Bundle gives all defaults: empty strings and 0. A missing string key gives null, so
     * the ?: "" applies, while getInt already returns 0 for a missing key.
     */
    private constructor(source: Bundle?) : this(
        source?.getString("popupDay")?: "",
        source?.getString("popupStartTime")?: "",
        source?.getString("popupEndTime")?: "",
        source?.getInt("isNopopNatlholiday")?: 0,
        source?.getString("nopopDate")?: ""

    )

    /**
     * All fields go into one Bundle, so reading is by key, not by order, and these keys must match
     * the Bundle constructor.
     */
    override fun writeToParcel(outParcel: Parcel, flags: Int) {
        val bundle: Bundle = Bundle().apply {
            putString("popupDay",popupDay)
            putString("popupStartTime",popupStartTime)
            putString("popupEndTime",popupEndTime)
            putInt("isNopopNatlholiday",isNopopNatlholiday)
            putString("nopopDate",nopopDate)
        }
        outParcel.writeBundle(bundle)


    }
    companion object{
        @JvmField
        val CREATOR: Parcelable.Creator<ContentSendSettingInfo> = object : Parcelable.Creator<ContentSendSettingInfo> {
            override fun createFromParcel(`in`: Parcel): ContentSendSettingInfo {
                return ContentSendSettingInfo(`in`)
            }

            override fun newArray(size: Int): Array<ContentSendSettingInfo?> {
                return arrayOfNulls(size)
            }
        }

    }

    /**
     * 0 means the parcel holds no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }


}
