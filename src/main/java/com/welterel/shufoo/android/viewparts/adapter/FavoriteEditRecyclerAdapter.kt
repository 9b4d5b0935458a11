/*
 * Lists shops, each with a check box, for editing favorites. load swaps in a new list and redraws
 * every row. Each bind shows the shop name, picks the checked or unchecked box from isChecked, and
 * sends the item to onItemClicked on a tap. Because isChecked is mutable, a change made by the
 * caller shows only once the row is bound again.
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

class FavoriteEditRecyclerAdapter(context: Context, private val onItemClicked: (Item) -> Unit) : RecyclerView.Adapter<FavoriteEditRecyclerAdapter.ViewHolder>() {

    /**
     * ビューホルダ
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val shopName: TextView  = itemView.findViewById(R.id.shopName)
        val favCheck: ImageView = itemView.findViewById(R.id.favCheck)
    }

    /**
     * リストアイテム
     */
    data class Item(
        val shopId: String,
        val shopName: String,
        var isChecked: Boolean
    )

    private val mLayoutInflater = LayoutInflater.from(context)
    private val mItems: MutableList<Item> = mutableListOf()

    /**
     * リストデータのロード
     */
    fun load(items: List<Item>) {
        mItems.clear()
        /**
         * Copies the entries into the adapter's own list, so later changes to the passed list do
         * not alter what is shown.
         */
        mItems.addAll(items)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = mLayoutInflater.inflate(R.layout.favorite_edit_list_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        mItems[position].let { item ->
            holder.shopName.text = item.shopName
            if (item.isChecked) {
                holder.favCheck.setImageResource(R.drawable.icon_checkbox04)
            } else {
                holder.favCheck.setImageResource(R.drawable.icon_checkbox03)
            }
            holder.itemView.setOnClickListener {
                onItemClicked(item)
            }
        }
    }

    override fun getItemCount(): Int = mItems.size
}
