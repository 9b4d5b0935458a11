/*
 * Holds one content item's URLs, title, message, publish window, popup settings and send settings
 * as a mutable data class whose fields all have defaults, so callers can create an empty instance
 * and fill it in.
 */
package jp.valnerio.entities.local

/**
 * Only contentPopupInterval is nullable, so an unset interval stays separate from zero.
 */
data class LocalContents (
      var id: Long = 0
    , var contentUrl: String = ""
    , var contentRichUrl: String = ""
    , var contentImageUrl: String = ""
    , var contentTitle: String = ""
    , var contentMessage: String = ""
    , var contentThumbnailRect: String = ""
    , var contentPopupInterval: Int? = null
    , var contentPopupEvent: Int = 0
    , var contentPubFrom: String = ""
    , var contentPubTo: String = ""
    , var sendSettings: List<LocalContentSendSetting> = emptyList()
    , var conditionalContentExpires: Long = 0
)
