/*
 * Integer send categories, where ALL takes -1 beside the non-negative specific kinds.
 */
package jp.valnerio.enumurate

enum class SendCategory(val category: Int) {
    ALL(-1),
    LOCATION(0),
    REMOTE(1)
}
