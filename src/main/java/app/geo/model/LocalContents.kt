/*
 * Describes one content item: its URLs, text, popup timing, battery threshold, publication window
 * and send settings.
 */
package app.geo.model

/**
 * contentPopupInterval is the only nullable field, so readers must handle a missing interval.
 */
data class LocalContents(
    var id: Long,
    var contentUrl: String,
    var contentRichUrl: String,
    var contentImageUrl: String,
    var contentTitle: String,
    var contentMessage: String,
    var contentThumbnailRect: String,
    var contentPopupInterval: Int?,
    var contentPopupEvent: Int,
    var contentBatteryThreshold: Float,
    var contentPubFrom: String,
    var contentPubTo: String,
    var conditionalContentExpires: Long,
    val sendSettings: List<LocalContentSendSetting>)
