/*
 * Holds one send setting's popup days, time window and no-popup rules for a content.
 */
package app.content.model

data class ContentSetting(
        val contentSendSettingId: Long,
        val popupDay: String,
        val popupStartTime: String,
        val popupEndTime: String,
        val isNopopNatlholiday: Int,
        val nopopDate: String
)
