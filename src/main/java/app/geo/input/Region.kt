/*
 * Immutable value pairing a uuid string with major and minor integers.
 */
package app.geo.input

data class Region (
    val uuid: String,
    val major: Int,
    val minor: Int
)
