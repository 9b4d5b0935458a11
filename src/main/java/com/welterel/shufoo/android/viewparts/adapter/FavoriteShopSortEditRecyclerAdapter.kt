/*
 * Shows the favourite shops in a list that can be reordered or switched into a delete mode where
 * rows can be checked. The list is kept in mItems: update(list) replaces it, swap moves one entry,
 * and setDeleteMode changes every row's mode. Because Item's fields are mutable, a caller can
 * change one item and then call update(item) to redraw just that row. Taps are passed to the two
 * constructor callbacks, and the adapter changes no item state itself.
 */
package com.welterel.shufoo.android.viewparts.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.Space
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.welterel.shufoo.android.R

class FavoriteShopSortEditRecyclerAdapter(context: Context,
                                          private val mOnShopInfoClicked: (Item) -> Unit,
                                          private val mOnDeleteCheckClicked: (Item)-> Unit)
  : RecyclerView.Adapter<FavoriteShopSortEditRecyclerAdapter.ViewHolder>() {
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val sort: View = itemView.findViewById(R.id.sort)
        val startSpacer: Space = itemView.findViewById(R.id.startSpacer)
        val shopName: TextView = itemView.findViewById(R.id.shopName)
        val shopInfo: ImageButton = itemView.findViewById(R.id.shopInfo)
        val deleteCheck: ImageButton = itemView.findViewById(R.id.shopCheck)
    }
    data class Item(val androidId: String, val shopId: String, var shopName: String, var index: String, var deleteCheck: Boolean, var visibleDeleteCheck: Boolean)

    // データのリスト
    private val mItems: MutableList<Item> = mutableListOf()

    private val mLayoutInflater = LayoutInflater.from(context)

    /**
     * Every check is cleared when delete mode is turned on or off, so no earlier selection carries
     * over. The whole list is rebound because every row's layout changes.
     */
    fun setDeleteMode(deleteMode: Boolean) {
        mItems.forEach{
            it.deleteCheck = false
            it.visibleDeleteCheck = deleteMode
        }
        notifyDataSetChanged()
    }

    /**
     * 要素入れ替え
     */
    fun swap(from: Int, to: Int) {
        // Remove-then-insert moves a single entry, matching notifyItemMoved. For example, with
        // [A,B,C], swap(0,2) removes A to leave [B,C], then inserts it at 2 to give [B,C,A]. Both
        // indices must be in range, or removeAt or add throws.
        mItems.add(to, mItems.removeAt(from))
        notifyItemMoved(from, to)
    }

    /**
     * リストを更新
     */
    fun update(items: List<Item>) {
        mItems.clear()
        mItems.addAll(items)
        notifyDataSetChanged()
    }

    fun update(item: Item) {
        // indexOf matches by data-class equality across all fields, so the first entry equal to
        // the given item is the row that gets refreshed.
        notifyItemChanged(mItems.indexOf(item))
    }

    // レイアウトファイルを元にViewオブジェクトを生成
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = mLayoutInflater.inflate(R.layout.fav_shop_sort_list_item, parent, false)
        return ViewHolder(view)
    }

    // データを元にViewを作成・更新
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The row is read from bindingAdapterPosition rather than the position argument.
        val item = mItems[holder.bindingAdapterPosition]
        holder.shopName.text = item.shopName

        // In delete mode the sort handle is hidden and the spacer takes its place.
        if(!item.visibleDeleteCheck){
            holder.sort.visibility = View.VISIBLE
            holder.startSpacer.visibility = View.GONE
        } else {
            holder.sort.visibility = View.GONE
            holder.startSpacer.visibility = View.VISIBLE
        }

        if(item.visibleDeleteCheck) {
            holder.shopInfo.visibility = View.GONE
            holder.deleteCheck.visibility = View.VISIBLE
        }else{
            holder.shopInfo.visibility = View.VISIBLE
            holder.deleteCheck.visibility = View.GONE
        }

        // Listeners are set again on every bind because holders are recycled, and each one
        // captures this row's item.
        holder.shopInfo.setOnClickListener {
            mOnShopInfoClicked(item)
        }

        // The checkbox image shows the item's deleteCheck state.
        if(item.deleteCheck){
            holder.deleteCheck.setImageResource(R.drawable.icon_checkbox04)
        } else {
            holder.deleteCheck.setImageResource(R.drawable.icon_checkbox03)
        }

        holder.deleteCheck.setOnClickListener{
            mOnDeleteCheckClicked(item)
        }

        // Only in delete mode does a tap anywhere on the row act like the checkbox. Setting the
        // listener to null removes one left over from a recycled row.
        if(item.visibleDeleteCheck){
            holder.itemView.setOnClickListener{
                mOnDeleteCheckClicked(item)
            }
        } else {
            holder.itemView.setOnClickListener(null)
        }
    }

    // データの数を返す
    override fun getItemCount(): Int {
        return mItems.size
    }

}
