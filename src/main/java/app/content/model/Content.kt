/*
 * Describes one piece of content with separate Android and iOS URLs, popup timing, a battery
 * threshold, a publication window and its send settings.
 */
package app.content.model

/**
 * Only contentPopupInterval may be null, and copy() is shallow, so copies share the same
 * contentSettings list.
 */
data class Content(
        val contentId: Long,
        val contentTitle: String,
        val contentMsg: String,
        val contentUrlAndroid: String,
        val contentUrlIos: String,
        val contentRichUrlAndroid: String,
        val contentRichUrlIos: String,
        val contentImgUrlAndroid: String,
        val contentImgUrlIos: String,
        val contentMovieUrlIos: String,
        val contentAudioUrlIos: String,
        val contentThumbnailRectAndroid: String,
        val contentThumbnailRectIos : String,
        val contentPopupInterval: Int?,
        val contentPopupEvent: Int,
        val contentBatteryThreshold: Float,
        val contentPubFrom: String,
        val contentPubTo: String,
        val contentSettings: ArrayList<ContentSetting>
)
