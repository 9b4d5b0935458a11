/*
 * Shows the shop search history as rows with an icon, the search word and a close button, backed
 * by a mutable list that the caller owns. The update method refills that list in place and picks
 * the refresh call by comparing the counts before and after. A close click reports the position
 * bound to that row, and a click on the row reports its data, leaving removal and the search
 * itself to the callers.
 */
package com.welterel.shufoo.android.viewparts.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.welterel.shufoo.android.R
import com.welterel.shufoo.android.entities.ShopSearchHistoryData

class ShopSearchHistoryRecyclerAdapter(context: Context,
                                       private val mItemList: MutableList<ShopSearchHistoryData>,
                                       private val onCloseClicked: (current: Int) -> Unit,
                                       private val onItemClicked: (item: ShopSearchHistoryData) -> Unit
): RecyclerView.Adapter<ShopSearchHistoryRecyclerAdapter.ShopSearchHistoryViewHolder>() {

    private val mLayoutInflater = LayoutInflater.from(context)

    fun update(items: List<ShopSearchHistoryData>) {
        // For example, 3 entries replaced by 3 give notifyItemRangeChanged(0, 3), while 3 replaced
        // by 2 give notifyDataSetChanged, since a range change cannot describe a removed row.
        val prevItemCount = mItemList.size
        mItemList.clear()
        mItemList.addAll(items)
        // 件数が同じなら範囲の変更通知、異なれば全体の変更通知を行う
        if (prevItemCount == mItemList.size) {
            notifyItemRangeChanged(0, mItemList.size)
        }
        else {
            notifyDataSetChanged()
        }
    }

    /**
     * The id is the entry's hashCode widened to Long; RecyclerView consults it only when stable
     * ids are enabled.
     */
    override fun getItemId(position: Int): Long = mItemList[position].hashCode().toLong()

    class ShopSearchHistoryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val icon: AppCompatImageView = itemView.findViewById(R.id.icon)
        val title: AppCompatTextView = itemView.findViewById(R.id.history)
        val closeButton: AppCompatImageButton = itemView.findViewById(R.id.close)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ShopSearchHistoryViewHolder =
            ShopSearchHistoryViewHolder(mLayoutInflater.inflate(R.layout.shop_search_history_list_item, parent, false))

    override fun onBindViewHolder(holder: ShopSearchHistoryViewHolder, position: Int) {
        val current = position
        val data = mItemList[current]
        holder.icon.setImageResource(data.getIconRes())
        holder.title.text = data.getSearchWord()
        // Both listeners are replaced on each bind, tying each click to the position and data of
        // the row currently shown.
        holder.closeButton.setOnClickListener {
            onCloseClicked.invoke(current)
        }
        holder.itemView.setOnClickListener {
            onItemClicked.invoke(data)

        }
    }

    override fun getItemCount(): Int = mItemList.size
}
