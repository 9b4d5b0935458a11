/*
 * Pairs an image URL with a ticker flag; only ticker 1 maps to View.VISIBLE, and any other value
 * maps to View.GONE.
 */
package com.welterel.shufoo.android.entities

import android.view.View

data class ItemImage(
    var imageUrl: String,
    val ticker: Int,
){
    val tickerVisibility: Int
        get() {
            return if (this.isNew()) View.VISIBLE else View.GONE
        }

    private fun isNew(): Boolean {
        return ticker == 1
    }
}
