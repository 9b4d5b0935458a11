package jp.valnerio.enumurate

/**
 * @property ALWAYS: 位置情報のアクセス許可が常時ONの場合。
 * @property USING_APP: 位置情報のアクセス許可がアプリ使用時ONの場合。
 * @property NOT: 位置情報のアクセス許可がOFFの場合。
 */
enum class LocationPermission(val permission: Int) {
    ALWAYS(1),
    USING_APP(2),
    /**
     * NOT is declared last but has code 0, so ordinal differs from permission.
     */
    NOT(0),
}
