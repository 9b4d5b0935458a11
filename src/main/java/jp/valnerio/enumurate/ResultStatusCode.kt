package jp.valnerio.enumurate

/**
 * Codes are not sequential, so compare by code, never by ordinal or declaration order.
 */
enum class ResultStatusCode(val code: Int) {
    // ビーコンバンク成功
    BB_APIKEY_AUTHORIZED(10000),
    // APIキーエラー
    BB_ERROR_INVALID_APIKEY(1),
    // パーミッションエラー
    BB_ERROR_PERMISSION_DENIED(2),
    // Realmエラー
    BB_ERROR_REALM_UNAVAILABLE(3),
    // ネットワークエラー
    BB_ERROR_NETWORK(1003),
    // 同意済み
    BB_TERMS_AGREED(100),
    // 未同意
    BB_TERMS_NOTAGREED(101),
    // デバッグログ
    BB_DEBUG(99),
    // workerのエラー
    BB_ERROR_WORKER(999),
}
