package app.geo.model

import java.util.Date

/**
 * 対象ビーコンの情報
 */
data class LocalTargetBeaconInfo (
    /**
     * ビーコンID
     */
    var id: Long,

    /**
     * ワイルドカードID
     */
    var wildCardId: Long,
    /**
     * ビーコン名
     */
    var name: String,
    /**
     * ビーコンのUUID
     */
    var uuid: String,
    /**
     * ビーコンのメジャーID
     */
    var major: Int,
    /**
     * ビーコンのマイナーID
     */
    var minor: Int,
    /**
     * ビーコンの経度
     */
    var longitude: Double,
    /**
     * ビーコンの緯度
     */
    var latitude: Double,
    /**
     * ビーコンの高度
     */
    var altitude: Double,
    /**
     * ビーコンの住所
     */
    var address: String,
    /**
     * 近接度
     */
    var proximity: Int,
    /**
     * ビーコンの最終検出日
     */
    var lastDetected: Date?,
    /**
     * ビーコンの検出優先度
     */
    var priority: Int,
    /**
     * 対象ビーコン
     */
    var targetBeacon: Int,
    /**
     * コンテンツポップアップ不可フラグ
     */
    var contentPopupNg: Int,
    /**
     * ターゲットのグループID
     */
    var groupIds: String,
    /**
     * ターゲットのグループ
     */
    var groups: List<Any>,
    /**
     * 属性JSON
     */
    var attributesJson: String?,
    /**
     * ワイルドカード対象として検出されたビーコンかどうか
     */
    var wildcardDetected: Boolean,
    /**
     * グループ設定からビーコン情報を保存しているフラグ
     */
    var downloadGroupBeacon: Boolean
) {
    /**
     * 空の値で初期化するコンストラクタ
     */
    constructor() : this(0, 0, "", "", 0, 0, 0.0, 0.0, 0.0, "", 0, null, 0, 0, 0, "", emptyList(), "", false, false)
}
