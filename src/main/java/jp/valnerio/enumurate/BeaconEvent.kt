/*
 * Internal set of beacon event kinds, each carrying a distinct integer flag.
 */
package jp.valnerio.enumurate

internal enum class BeaconEvent(val flag: Int) {
    ENTER(0),
    EXIT(1),
    LOST(2),
    SCAN_ERROR(3)
}
