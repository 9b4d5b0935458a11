package app.geo.model

/**
 * 祝日
 */
data class LocalHoliday(
    // 日付
    var date: String
)
