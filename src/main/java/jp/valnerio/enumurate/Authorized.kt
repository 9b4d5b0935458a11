/*
 * Pairs each authorization state with a fixed integer status value.
 */
package jp.valnerio.enumurate

enum class Authorized(val status: Int) {
    NOT_AUTHORIZED(0),
    AUTHORIZED(1),
}
