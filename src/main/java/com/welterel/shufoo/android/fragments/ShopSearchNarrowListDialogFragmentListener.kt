/*
 * Contract for the parent of the narrowing dialog, where every method takes the dialog tag to tell
 * separate lists apart.
 */
package com.welterel.shufoo.android.fragments

import com.welterel.shufoo.android.viewparts.adapter.NarrowItem

interface ShopSearchNarrowListDialogFragmentListener {
	fun getNarrowItems(tag: String): List<NarrowItem>
	fun onCheckChanged(tag: String, index: Int, changed: Boolean)
	fun onDismissShopSearchNarrowList(tag: String)
}
