/*
 * Captures the arguments of an address suggestion search so it can run later as a plain
 * no-argument function that forwards them to the header.
 */
package com.welterel.shufoo.android.viewparts

internal class SuggestAddressSearchAction(
    private val header: ShopSearchHeader,
    private val keyword: String,
    private val pageSize: Int,
    private val obtainResultMaxSize: Int,
    private val showAll: Boolean
) : () -> Unit {

    override fun invoke() {
        header.suggestAddressSearch(
            keyword,
            pageSize,
            obtainResultMaxSize,
            showAll
        )
    }
}
