/*
 * Shows a list of memo history strings, each with a remove button. update replaces the whole list.
 * The adapter reports taps through callbacks and never edits mItemList itself, so the rows only
 * change when update is called again.
 */
package com.welterel.shufoo.android.viewparts.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView

import com.welterel.shufoo.android.R

//メモ履歴のadapter

class FreewordMemoHistoryRecyclerAdapter(context: Context, private val onRemoveClicked: (Int) -> Unit, private val onItemClicked: (String) -> Unit) : RecyclerView.Adapter<FreewordMemoHistoryRecyclerAdapter.ShopSearchHistoryViewHolder>(){
    private val mItemList : MutableList<String> = mutableListOf()
    private val mLayoutInflater = LayoutInflater.from(context)

    fun update(items: List<String>) {
        mItemList.clear()
        mItemList.addAll(items)
        notifyDataSetChanged()
    }

    class ShopSearchHistoryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val title: AppCompatTextView = itemView.findViewById(R.id.history)
        val closeButton: AppCompatImageButton = itemView.findViewById(R.id.close)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ShopSearchHistoryViewHolder {
        val view = mLayoutInflater.inflate(R.layout.memo_history_list_item, parent, false)
        return ShopSearchHistoryViewHolder(view)
    }

    /**
     * A remove tap reports the row's index as it was at bind time, while a tap on the row reports
     * the text itself.
     */
    override fun onBindViewHolder(holder: ShopSearchHistoryViewHolder, position: Int) {
        val index = position
        val item = mItemList[index]
        holder.title.text = item
        // The listeners are reassigned on each bind so that a recycled holder does not keep the
        // previous row's index or text.
        holder.closeButton.setOnClickListener{
            onRemoveClicked(index)
        }
        holder.itemView.setOnClickListener{
            onItemClicked(item)
        }
    }

    override fun getItemCount(): Int {
        return mItemList.size
    }
}
