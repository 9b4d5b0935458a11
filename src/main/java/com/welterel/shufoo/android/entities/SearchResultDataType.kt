/*
 * Lists the two search result kinds; their ordinals follow declaration order, with SHOP first.
 */
package com.welterel.shufoo.android.entities

enum class SearchResultDataType {
    SHOP, ADDRESS,
}
