/*
 * Wraps a single holiday date, kept as a string.
 */
package jp.valnerio.entities.local

data class LocalHoliday(
    var date: String = ""
)
