/*
 * Pairs each content log category with a fixed integer category value.
 */
package jp.valnerio.enumurate

enum class ContentLogCategory(val category: Int) {
    PUSH(0),
    VIEW(1),
}
