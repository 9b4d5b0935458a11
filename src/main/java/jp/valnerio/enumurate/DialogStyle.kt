package jp.valnerio.enumurate

/**
 * @property NORMAL: 通常アラートのスタイル。
 * @property POPUP: ポップアップアラートのスタイル。
 **/
enum class DialogStyle {
    /**
     * Carries no value, unlike the numeric enums in this package.
     */
    NORMAL,
    POPUP
}
