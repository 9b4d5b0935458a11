/*
 * Three-valued integer flag: -1 for all, 0 for non-target, 1 for target.
 */
package jp.valnerio.enumurate

/**
 * ログ対象のビーコンかどうか。
 */
internal enum class TargetBeaconFlag(val flag: Int) {
    ALL(-1),
    NOT_TARGET_BEACON(0),
    TARGET_BEACON(1),
}
