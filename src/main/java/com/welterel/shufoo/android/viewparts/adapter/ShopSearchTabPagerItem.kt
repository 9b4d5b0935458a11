/*
 * Pairs a page's result adapter with its zero-results string resource id.
 */
package com.welterel.shufoo.android.viewparts.adapter

data class ShopSearchTabPagerItem<T>(val zeroLabel : Int, val adapter: ShopSearchSearchResultAdapter<T>)
