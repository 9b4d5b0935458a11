/*
 * Shows a fixed row of four content-type buttons for bookmarked memos and tracks which one is
 * selected. A click only forwards the item to the constructor callback. The selection changes when
 * the caller passes that item to select(), which rebinds every row so the selected button shows as
 * selected and bold.
 */
package com.welterel.shufoo.android.viewparts.adapter

import android.content.Context
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatButton
import androidx.recyclerview.widget.RecyclerView
import com.welterel.shufoo.android.R
import com.welterel.shufoo.android.fragments.MemoFragment

class BookmarkMemoContentSelectRecyclerAdapter(
        context: Context
        ,private val mOnItemClicked: (BookmarkMemoContentSelectRecyclerAdapter.Item) -> Unit
) : RecyclerView.Adapter<BookmarkMemoContentSelectRecyclerAdapter.ViewHolder>() {

    enum class ContentType(val label: Int) {
        Chirashi(R.string.bookmark_memo_content_select_item_label_chirashi),
        Coupon(R.string.bookmark_memo_content_select_item_label_coupon),
        Pickup(R.string.bookmark_memo_content_select_item_label_pickup),
        Recipe(R.string.bookmark_memo_content_select_item_label_recipe);

        companion object {
            /**
             * Maps the three bookmark tabs to their types; any other tab position falls back to
             * Chirashi.
             */
            fun from(initialTabPosition: MemoFragment.InitialTabPosition): ContentType {
                return when (initialTabPosition) {
                    MemoFragment.InitialTabPosition.BookmarkPickup -> Pickup
                    MemoFragment.InitialTabPosition.BookmarkCoupon -> Coupon
                    MemoFragment.InitialTabPosition.BookmarkRecipe -> Recipe
                    else -> Chirashi
                }
            }
        }
    }

    data class Item(val type: ContentType, var isSelected: Boolean)

    /**
     * Starts with Chirashi selected. The list is fixed at four items, one per ContentType, so each
     * type appears exactly once.
     */
    private val mItems = listOf(
            Item(ContentType.Chirashi, true)
            , Item(ContentType.Coupon, false)
            , Item(ContentType.Pickup, false)
            , Item(ContentType.Recipe, false)
    )
    private val mLayoutInflater: LayoutInflater = LayoutInflater.from(context)

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val button: AppCompatButton = itemView.findViewById(R.id.content)
    }

    fun findSelected(): BookmarkMemoContentSelectRecyclerAdapter.Item? {
        return mItems.find { it.isSelected }
    }

    fun find(contentType: ContentType): BookmarkMemoContentSelectRecyclerAdapter.Item? {
        return mItems.find { it.type == contentType }
    }

    /**
     * Matches by type rather than by equality, because data-class equality also compares
     * isSelected. Afterwards only the item of that type is selected; selecting Coupon, for
     * example, clears Chirashi.
     */
    fun select(item: BookmarkMemoContentSelectRecyclerAdapter.Item) {
        for (i in mItems) {
            i.isSelected = i.type == item.type
        }
        // Every row is redrawn because the previously selected one may sit at any position.
        notifyItemRangeChanged(0, mItems.size)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BookmarkMemoContentSelectRecyclerAdapter.ViewHolder {
        val itemView = mLayoutInflater.inflate(R.layout.bookmark_memo_content_select_list_item, parent, false)
        return ViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: BookmarkMemoContentSelectRecyclerAdapter.ViewHolder, position: Int) {
        val item = mItems[position]
        with(holder) {
            button.isSelected = item.isSelected
            button.text = button.resources.getString(item.type.label)
            button.typeface = Typeface.defaultFromStyle(if (item.isSelected) Typeface.BOLD else Typeface.NORMAL)
            // The listener captures the bound item, so the callback receives the Item object held
            // in mItems, with the isSelected value this adapter last set.
            button.setOnClickListener {
                mOnItemClicked(item)
            }
        }
    }

    override fun getItemCount(): Int {
        return mItems.size
    }
}
