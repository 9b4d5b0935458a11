/*
 * Holds one popup schedule (days, time window and excluded dates) linked to a content item through
 * contentsId.
 */
package jp.valnerio.entities.local

data class LocalContentSendSetting(
        var id: Long,
        var contentsId: Long,
        var popupDay: String,
        var popupStartTime: String,
        var popupEndTime: String,
        var isNopopNatlholiday: Int,
        var nopopDate: String)
