/*
 * Shows shops as a list of buttons, each with a label and an optional leading icon, and draws the
 * selected one in bold and in the selected state. Callers fill the list with update and mark one
 * row with select. A click does not change the selection itself; it passes the adapter and the
 * item to the callback, which can then call select. Two reserved shopIds mark an "all" entry and a
 * "select shop" entry, which getSelectedShop skips. Once attached, the adapter keeps its
 * RecyclerView so that it can report the on-screen bounds of the second row.
 */
package com.welterel.shufoo.android.viewparts.adapter

import android.content.Context
import android.graphics.Rect
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.DrawableRes
import androidx.appcompat.widget.AppCompatButton
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import com.welterel.shufoo.android.R
import com.welterel.shufoo.android.extension.dp

class FreewordMemoShopListAdapter(
    context: Context,
    private val onItemClicked: (FreewordMemoShopListAdapter, Item) -> Unit
) : RecyclerView.Adapter<FreewordMemoShopListAdapter.ViewHolder>() {

    private val mItemList = mutableListOf<Item>()
    private val mLayoutInflater: LayoutInflater = LayoutInflater.from(context)

    data class Item(
        val shopId: String,
        @DrawableRes val icon: Int?,
        val label: String,
        var isSelected: Boolean
    ) {
        // These flags are computed once, when the item is built; shopId is a val, so they stay in
        // step with it.
        val isAllShopItem = shopId == ALL_ITEM_ID
        val isShopSelectItem = shopId == SELECT_SHOP_ID
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val shop: AppCompatButton = itemView.findViewById(R.id.shop)
    }

    /**
     * This is set only in onAttachedToRecyclerView, so initialShopRect returns null before the
     * adapter is attached.
     */
    private var mRecyclerView: RecyclerView? = null

    // Bounds of the row at position 1, or null when it is not available.
    val initialShopRect: Rect?
        get() {
            val recyclerView = this.mRecyclerView ?: return null
            // With fewer than two items there is no position 1 to measure.
            if (recyclerView.adapter!!.itemCount < 2) return null
            // This returns null when row 1 is not laid out, for example when it is scrolled off
            // screen, so the property yields null. Otherwise the edges are relative to the
            // RecyclerView.
            val vh = recyclerView.findViewHolderForAdapterPosition(1)
            return vh?.itemView?.let { Rect(it.left, it.top, it.right, it.bottom) }
        }

    /**
     * The reserved "all" and "select shop" rows are ignored even when selected. So if only "all"
     * is selected, the result is null.
     */
    fun getSelectedShop(): Item? {
        for (item in mItemList) {
            if (!item.isAllShopItem && !item.isShopSelectItem && item.isSelected) {
                return item
            }
        }
        return null
    }

    fun update(items: List<Item>) {
        mItemList.clear()
        mItemList.addAll(items)
        notifyDataSetChanged()
    }

    /**
     * Rows are matched by shopId: each row with that id becomes selected and all others are
     * cleared. The passed item is flagged even if it is not in the list.
     */
    fun select(item: Item) {
        item.isSelected = true
        for (i in mItemList) {
            i.isSelected = i.shopId == item.shopId
        }
        notifyDataSetChanged()
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        this.mRecyclerView = recyclerView
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = mLayoutInflater.inflate(R.layout.freeword_memo_shop_list_item, parent, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = mItemList[position]
        holder.shop.isSelected = item.isSelected
        holder.shop.text = item.label
        holder.shop.typeface = Typeface.defaultFromStyle(if (item.isSelected) {
            Typeface.BOLD
        } else {
            Typeface.NORMAL
        })
        // The listener is set again on every bind so that a recycled view reports the item it now
        // shows.
        holder.shop.setOnClickListener {
            onItemClicked(this, item)
        }
        if (item.icon != null) {
            val resources = holder.shop.context.resources
            val d = ResourcesCompat.getDrawable(resources, item.icon, null)
            holder.shop.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null)
            holder.shop.compoundDrawablePadding = 4.dp
        } else {
            // This clears an icon left over from a recycled row, and the padding is reset to
            // match.
            holder.shop.setCompoundDrawables(null, null, null, null)
            holder.shop.compoundDrawablePadding = 0
        }
    }

    override fun getItemCount(): Int {
        return mItemList.size
    }

    companion object {

        const val SELECT_SHOP_ID = "select_shop"
        const val ALL_ITEM_ID = "all"
    }
}
