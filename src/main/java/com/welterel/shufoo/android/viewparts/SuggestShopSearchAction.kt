/*
 * Holds a keyword and a success callback so that a shop suggestion search on the header can run
 * later as a plain function.
 */
package com.welterel.shufoo.android.viewparts

internal class SuggestShopSearchAction(
    private val header: ShopSearchHeader,
    private val keyword: String,
    private val onSuccess: () -> Unit
) : () -> Unit {

    override fun invoke() {
        header.suggestShopSearch(keyword, onSuccess)
    }
}
