/*
 * Holds the current shop search results with two sets of checkboxes, categories and narrowing
 * features, and derives the shops that pass both. The selection methods flip checkbox state in
 * place, keep the first ("all") and last entries consistent, and then fire the optional callbacks
 * so listeners can redraw. Lookups, selection and favorite toggling go through the filtered view
 * rather than the raw shop list.
 */
package com.welterel.shufoo.android.entities

import com.welterel.shufoo.android.constants.Constants
import com.welterel.shufoo.android.viewparts.adapter.NarrowItem
import com.welterel.shufoo.android.viewparts.adapter.item.ShopSearchCategoryListItem

data class ShopList(
    val shops: MutableList<SearchShop> = mutableListOf(),
    val categoryItems: MutableList<CategorySelectItem> = mutableListOf(),
    val narrowItems : MutableList<NarrowItem> = mutableListOf(),
    var onShopsChanged: ((ShopList) -> Unit)? = null,
    var onCategoryChanged: ((ShopList, Boolean) -> Unit)? = null,
    var onNarrowChanged: ((ShopList) -> Unit)? = null,
    var onOtherCategorySelected: (() -> Unit)? = null,
    var onAllFavoriteChanged: ((ShopList) -> Unit)? = null,
    var onFilterChanged: (() -> Unit)? = null,
    ) {

    val hasNarrow get() = narrowItems.any { it.isChecked }

    /**
     * Recomputed on every read. A shop passes the category step if the first category item is
     * checked or its categoryId as a string equals the id of a checked category. If any narrow
     * item is checked, the shop must then have one of the features whose narrow item at indexes 1
     * to 5 is checked. For example, with only item 2 checked, a shop with hasCoupon passes and one
     * with only hasChirash is dropped. This assumes at least one category item and six narrow
     * items.
     */
    val filtered: List<SearchShop> get() {
            return shops.filter {
                categoryItems.first().isChecked ||
                    categoryItems.filter { c -> c.isChecked }.map { c -> c.id }.contains(it.categoryId.toString())
            }
                .filter {
                    if (!narrowItems.any { n -> n.isChecked }) true
                    else
                        (narrowItems[1].isChecked && it.hasChirash
                            || narrowItems[2].isChecked && it.hasCoupon
                            || narrowItems[3].isChecked && it.hasPickup
                            || narrowItems[4].isChecked && it.hasTimeline
                            || narrowItems[5].isChecked && it.hasEvent
                            )
                }
        }

    fun getCategoryItemsFilterUseNarrow(): List<CategorySelectItem> {
       return categoryItems.filter { it.iconResId != null }
    }

    fun getCategoryItemsToNarrowListItems(): List<NarrowItem> {
        return categoryItems.filter { it.iconResId != null }.map {
            NarrowItem(it.iconResId, it.title, it.isChecked)
        }
    }

    fun getNarrowOnlyCategoryListItems(): List<CategorySelectItem> {
        return categoryItems.filter {
            !(Constants.SHOP_SEARCH_CATEGORY.contains(it.showTitle))
        }
    }

    fun getCategoryItemsToCategoryListItems(): List<ShopSearchCategoryListItem> {
        // When the last category item is checked, every listed item whose isOtherItem() is false
        // is shown unchecked, whatever its own state.
        val isLastChecked = categoryItems.last().isChecked
        return categoryItems.filter {
            (Constants.SHOP_SEARCH_CATEGORY.contains(it.showTitle))
        }.map {
            ShopSearchCategoryListItem(
                it.id, it.showTitle, if (isLastChecked && !it.isOtherItem()) false else it.isChecked
            )
        }
    }

    fun updateFavorite(favoriteIds: List<String>) {
        // Updates every loaded shop, not only filtered ones, and notifies listeners once.
        shops.forEach { it.isFavorite = favoriteIds.contains(it.id) }
        onAllFavoriteChanged?.invoke(this)
    }

    fun replace(shops: List<SearchShop>, maxSize: Int = 20) {
        this.shops.clear()
        // Keeps at most maxSize entries from the front. For example, 35 shops with the default of
        // 20 keeps the first 20.
        this.shops.addAll(shops.subList(0, if (shops.count() <= maxSize) shops.count() else maxSize ))
        onShopsChanged?.invoke(this)
    }

    fun clear() {
        this.shops.clear()
        onShopsChanged?.invoke(this)
    }

    fun clearSelectingAll() {
        shops.forEach { it.isSelecting = false }
    }

    fun selectShop(shop: SearchShop) {
        // Only shops in the filtered view are touched, so hidden shops keep their previous
        // isSelecting value.
        filtered.forEach { it.isSelecting = (it.id == shop.id) }
    }

    fun toggleFavorite(shop: SearchShop?) {
        this.filtered.firstOrNull { it.id == shop?.id }?.let { it.isFavorite = !it.isFavorite }
    }

    fun indexOf(shop: SearchShop?): Int {
        return indexOf(shop?.id)
    }

    fun indexOf(shopId: String?): Int {
        // Returns -1 when absent. The index is a position in filtered, not in shops.
        return filtered.indexOfFirst { it.id == shopId }
    }

    fun find(shop: SearchShop): SearchShop {
        // Throws NoSuchElementException if the shop is not in the filtered view, unlike find(id),
        // which returns null.
        return filtered.first { it.id == shop.id }
    }

    fun find(id: String?): SearchShop? {
        return filtered.firstOrNull { it.id == id }
    }

    fun selectNarrow(index: Int) {
        val item = narrowItems[index]
        item.isChecked = !item.isChecked

        // Index 0 works as "all" and sets every narrow item to its new state. Unchecking any other
        // item also unchecks index 0, and checking the last unchecked one of indexes 1 and up
        // checks all of them.
        if (index == 0) {
            toggleAll(item.isChecked)
        } else {
            if (!item.isChecked) { narrowItems.first().isChecked = false }
            if (
                narrowItems.subList(1, narrowItems.count()).all { it.isChecked }
            ) toggleAll(true)
        }
        onNarrowChanged?.invoke(this)
        onFilterChanged?.invoke()
    }

    /***
     * カテゴリ(状態１：絞り込み部分)でのカテゴリ選択変更.
     */
    fun selectCategoryOnNarrow(index: Int) {
        // The index counts from the entry after the first item, so it is shifted by one.
        val item = categoryItems[index + 1]
        categoryItems[index + 1].isChecked = !item.isChecked

        val categories = categoryItems.filterIndexed { i, item ->
            i != 0 && item.isNotOtherItem()
        }
        // The first item is checked only when no regular category is checked. The last is checked
        // when any category outside SHOP_SEARCH_CATEGORY is checked or more than one regular one
        // is. For example, two regular checks give first false and last true.
        categoryItems[0].isChecked = categories.none { it.isChecked }
        categoryItems.last().isChecked = getNarrowOnlyCategoryListItems().any { it.isChecked } || categories.count { it.isChecked } > 1

        // カテゴリ選択が変更されたときに実行
        onCategoryChanged?.invoke(this, false)

        // onCategoryChanged gets false here and true from selectCategoryOnMap, so listeners can
        // tell which view changed it.
        onFilterChanged?.invoke()
    }

    /***
     * カテゴリ(状態２：マップ部分)でのカテゴリ選択変更
     */
    fun selectCategoryOnMap(categoryName: String) {
        if (categoryName == categoryItems.first().title) {
            // Returns early, with no callbacks, when "all" is already selected. Choosing the last
            // title only fires onOtherCategorySelected and leaves state unchanged.
            if (categoryItems.first().isChecked) return
            categoryItems.forEachIndexed { index, item ->
                item.isChecked = index == 0
            }
        } else if (categoryName == categoryItems.last().title) {
            onOtherCategorySelected?.invoke()
            return
        } else {
            val item =
                categoryItems.firstOrNull { it.shortTitle?: it.title == categoryName } ?: return
            categoryItems.forEach { it.isChecked = false }
            item.isChecked = true
            categoryItems.first().isChecked = false
        }

        // カテゴリ選択が変更されたときに実行
        onCategoryChanged?.invoke(this, true)
        onFilterChanged?.invoke()
    }

    private fun toggleAll(isChecked: Boolean) {
        narrowItems.forEach { it.isChecked = isChecked }
    }
}
