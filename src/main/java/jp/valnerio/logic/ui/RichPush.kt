/*
 * Optional close-button style values, each null when its key is missing from the JSON.
 */
package jp.valnerio.logic.ui

data class RichPush(
        val closeBgColor: String?,
        val closeTextColor: String?,
        val buttonTextSize: Int?,
)
