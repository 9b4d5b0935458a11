package app.geo.model

/**
 * ユーザーエージェントログ
 */
data class LocalUserAgentLog (
    // ユーザエージェント名
    var useragent: String
)
