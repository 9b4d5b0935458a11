/*
 * Shows a plain list of suggestion strings, and tapping a row passes its text to the callback.
 * update replaces the whole list and redraws every row. The adapter does not filter or dedupe the
 * strings it receives.
 */
package com.welterel.shufoo.android.viewparts.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.welterel.shufoo.android.R

class FreewordMemoSuggestRecyclerAdapter(
    context: Context,
    private val onItemClicked: (String) -> Unit) :
    RecyclerView.Adapter<FreewordMemoSuggestRecyclerAdapter.ShopSearchHistoryViewHolder>() {

    class ShopSearchHistoryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val title: AppCompatTextView = itemView.findViewById(R.id.history)
    }

    private val mLayoutInflater: LayoutInflater = LayoutInflater.from(context)
    private val mItemList = mutableListOf<String>()

    fun update(items: List<String>) {
        mItemList.clear()
        mItemList.addAll(items)
        notifyDataSetChanged()
    }

    /**
     * The id comes from the string's hashCode, so equal strings share an id and different strings
     * can collide. RecyclerView uses these ids only when stable ids are enabled.
     */
    override fun getItemId(position: Int): Long {
        return mItemList[position].hashCode().toLong()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ShopSearchHistoryViewHolder {
        val itemView = mLayoutInflater.inflate(R.layout.memo_suggest_list_item,
                                               parent,
                                               false)
        return ShopSearchHistoryViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: ShopSearchHistoryViewHolder, position: Int) {
        val i = position
        val item = mItemList[i]
        holder.title.text = item
        // The click handler captures the string bound at this position, so a recycled row reports
        // its current text.
        holder.itemView.setOnClickListener {
            onItemClicked(item)
        }
    }

    override fun getItemCount(): Int {
        return mItemList.size
    }
}
