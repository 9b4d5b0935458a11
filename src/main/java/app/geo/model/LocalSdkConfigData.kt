package app.geo.model

/**
 * SDK設定データ
 */
data class LocalSdkConfigData(
    // 行ID
    val id: Int,
    // セキュリティモードか否か
    var isSecurityMode: Boolean,
    // 共有ビーコンを検出するか
    var isDetectSharedBeacon: Boolean,
    // 利用規約に同意済か否か
    val isTermsAgreed: Boolean,
    // 利用規約の同意が不要か否か
    var isAgreementNotRequired: Boolean,
    // 行動ログを無効にするか
    var disableBehaviorLog: Boolean,
    // スキャン時間
    var scanDuration: Int,
    // スキャン間隔
    var scanInterval: Int,
    // ジオフェンス処理時間
    var geofenceDuration: Int,
    // ジオフェンス処理間隔
    var geofenceInterval: Int,
    // 位置情報ログの収集間隔
    var locationLogInterval: Int,
    // 補正値(IMM用)
    var correctImm: Double,
    // 補正値(NEAR用)
    var correctNear: Double,
    // 距離ベースのスキャン間隔
    var scan_by_distance_interval: Long,
    // ステータス取得間隔
    var getStatusInterval: Int,
    // ログのリアルタイム送信を無効にするか
    var disableRealtimeSendlogs: Int,
    // ログの最大数
    var maxNumberOfLogs: Int,
    // 退出時の位置情報ログを無効にするか
    var disableLocationOnExitLog: Boolean,
    // BLEスキャンモード
    var bleScanMode: Int,
    // 位置情報の取得優先度
    var locationPriority: Int,
    // 位置情報取得間隔
    var locationIntervalMillis: Long,
    // 位置情報取得の最速間隔
    var locationFastestIntervalMillis: Long,
    // ログ送信間隔
    var sendLogsInterval: Long,
    // ビーコン情報更新間隔
    var updateBeaconsInterval: Long,
    // 未登録ビーコンの問い合わせを無効にするか
    var disableUnlistedBeaconInquiries: Boolean,
    // 条件付きコンテンツを取得する間隔
    var conditionalContentRequestInterval: Long,
    // 条件付きコンテンツ取得に使用する現在位置の有効期限
    var conditionalContentLocationValidPeriod: Int,
    // デバッグモードを有効にするか
    var enableDebugMode: Int,
    // ビーコンリストのJSON
    var beaconListJson: String,
    // 位置情報の更新最小距離(m)
    var locationMinUpdateDistanceMeters: Double,
    // ユーザーエージェントログを記録するか
    var recordUseragentFlg: Int
)
