/*
 * Shows rows that each hold an optional icon, a title and an optional switch, backed by a mutable
 * list of NarrowItem that the caller owns. The update method refills that same list in place and
 * refreshes every row. Both callbacks receive the adapter and the bound position, so a caller can
 * change the list and call update from inside them. A null callback hides or disables the matching
 * control.
 */
package com.welterel.shufoo.android.viewparts.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import com.welterel.shufoo.android.R

/**
 *  アイコン・タイトル・スイッチを持つ単純な項目を表示するAdapter
 */
class NarrowItemRecyclerAdapter(context: Context,
                                private val mItemList: MutableList<NarrowItem>,
                                private val onCheckChanged: ((NarrowItemRecyclerAdapter, current: Int, newValue: Boolean) -> Unit)? = null,
                                private val onSelectItem: ((NarrowItemRecyclerAdapter, current: Int, item: NarrowItem) -> Unit)? = null
): RecyclerView.Adapter<NarrowItemRecyclerAdapter.NarrowItemViewHolder>() {

    private val mLayoutInflater = LayoutInflater.from(context)

    /**
     * Clears and refills the list object passed to the constructor, so the caller's reference also
     * sees the new items; notifyDataSetChanged then rebinds every row.
     */
    fun update(items: List<NarrowItem>) {
        mItemList.clear()
        mItemList.addAll(items)
        notifyDataSetChanged()
    }

    class NarrowItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val icon: ImageView = itemView.findViewById(R.id.icon)
        val title: TextView = itemView.findViewById(R.id.title)
        val selectedSwitch: SwitchCompat = itemView.findViewById(R.id.selected)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NarrowItemViewHolder =
            NarrowItemViewHolder(mLayoutInflater.inflate(R.layout.shop_search_narrow_list_item, parent, false))

    override fun onBindViewHolder(holder: NarrowItemViewHolder, position: Int) {
        val current = position
        val item = mItemList[current]
        // A null icon resource collapses the icon with GONE; a non-null one is set and made
        // visible again, because a recycled holder may have been hidden for an earlier row.
        if (item.iconResId != null) {
            holder.icon.setImageResource(item.iconResId)
            holder.icon.visibility = View.VISIBLE
        }
        else {
            holder.icon.visibility = View.GONE
        }
        holder.title.text = item.title
        // The click listener is set or cleared on every bind, so a recycled row never keeps the
        // handler of the row it showed before.
        if (onSelectItem != null) {
            holder.itemView.setOnClickListener {
                onSelectItem.invoke(this, current, item)
            }
        }
        else {
            holder.itemView.setOnClickListener(null)
        }
        // Without onCheckChanged the switch is hidden and its listener removed. Otherwise the
        // switch is checked from the item on each bind, and a click reports the position with the
        // negation of the switch's checked state at click time.
        if (onCheckChanged == null) {
            holder.selectedSwitch.setOnClickListener(null)
            holder.selectedSwitch.visibility = View.GONE
        }
        else {
            holder.selectedSwitch.isChecked = item.isChecked
            holder.selectedSwitch.setOnClickListener {
                onCheckChanged.invoke(this, current, !holder.selectedSwitch.isChecked)
            }
            holder.selectedSwitch.visibility = View.VISIBLE
        }
    }

    override fun getItemCount(): Int = mItemList.size
}
