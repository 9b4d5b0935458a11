/*
 * Groups the terms and rich push style sections, either of which may be null.
 */
package jp.valnerio.logic.ui

internal data class UiModel(
        val terms: Terms?,
        val richPush: RichPush?
)
