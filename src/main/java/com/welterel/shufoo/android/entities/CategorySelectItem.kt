/*
 * Describes one category row with a mutable checked state; OTHER_ID marks the "other" row, and
 * showTitle uses shortTitle when it is set, otherwise title.
 */
package com.welterel.shufoo.android.entities

data class CategorySelectItem(
        val iconResId: Int?,
        val id: String,
        val title: String,
        var isChecked: Boolean,
        val shortTitle: String? = null
) {

    fun isOtherItem(): Boolean = OTHER_ID == this.id
    fun isNotOtherItem(): Boolean = !isOtherItem()

    companion object {
        const val OTHER_ID = "-1"
        const val RECOMMEND_ID = "-2"
    }

    val showTitle: String
        get() = shortTitle ?: title
}
