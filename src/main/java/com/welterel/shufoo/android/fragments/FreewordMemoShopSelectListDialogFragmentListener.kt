/*
 * Callbacks for a shop selection dialog: dismissal with the chosen shop id, starting a shop
 * search, and providing an ItemSet for a shop.
 */
package com.welterel.shufoo.android.fragments

interface FreewordMemoShopSelectListDialogFragmentListener {
    fun onDissmissFreewordMemoShopSelectListDialogFragment(selectedShopId: String?)
    fun onSearchShopFreewordMemoShopSelectListDialogFragment()
    fun onShowFreewordMemoListFreewordMemoShopSelectListDialogFragment(shopId: String?): FreewordMemoShopSelectListDialogFragment.ItemSet?
    fun onShowFreewordMemoShopSelectListDialogFragment()
}
