/*
 * Lists shops by name, with an icon beside each that shows whether it is selected. A click only
 * forwards the item to the callback. The caller moves the selection by calling select, which
 * matches by shopId and redraws every row. findSelected reads back the first flagged item, and
 * update replaces the whole list.
 */
package com.welterel.shufoo.android.viewparts.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.welterel.shufoo.android.R

class FreewordMemoShopSelectListAdapter(
    context: Context,
    private val onItemClicked: (Item) -> Unit) :
    RecyclerView.Adapter<FreewordMemoShopSelectListAdapter.ViewHolder>() {

    private val mLayoutInflater = LayoutInflater.from(context)
    private val mItemList = mutableListOf<Item>()

    data class Item(val shopId: String,
                    val shopName: String,
                    var isSelected: Boolean)

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val shopName: TextView = itemView.findViewById(R.id.shopName)
        val selectedIcon: ImageView = itemView.findViewById(R.id.selected)
    }

    /**
     * Each row whose shopId differs from the item's is deselected, so only rows sharing that id
     * stay selected.
     */
    fun select(item: Item) {
        for (e in mItemList) {
            e.isSelected = e.shopId == item.shopId
        }
        notifyDataSetChanged()
    }

    fun update(items: List<Item>) {
        mItemList.clear()
        mItemList.addAll(items)
        notifyDataSetChanged()
    }

    /**
     * Returns the first selected item in list order, or null when the list is empty or nothing is
     * selected.
     */
    fun findSelected() = mItemList.firstOrNull { it.isSelected }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = mLayoutInflater.inflate(R.layout.memo_shop_select_list_item, parent, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = mItemList[position]
        holder.shopName.text = item.shopName
        // Both branches set an image, so a recycled row never keeps the previous row's icon.
        if (item.isSelected) {
            holder.selectedIcon.setImageResource(R.drawable.icon_select_shop_on)
        } else {
            holder.selectedIcon.setImageResource(R.drawable.icon_select_shop)
        }
        holder.itemView.setOnClickListener {
            onItemClicked(item)
        }
    }

    override fun getItemCount(): Int {
        return mItemList.size
    }
}
