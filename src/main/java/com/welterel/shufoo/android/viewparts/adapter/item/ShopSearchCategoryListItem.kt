/*
 * Holds one category's id, display name and whether it is currently active.
 */
package com.welterel.shufoo.android.viewparts.adapter.item

data class ShopSearchCategoryListItem(val categoryId: String,
                                      val categoryName: String,
                                      val isActive: Boolean)
