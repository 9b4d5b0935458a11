/*
 * Holds the item list for memo list adapters, switches a delete-check mode across all items, and
 * in grid layout sets each row's side margins by column. Subclasses supply the item and holder
 * types. update(items) replaces the list and update(item) redraws one row.
 */
package com.welterel.shufoo.android.viewparts.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.welterel.shufoo.android.extension.getDp

abstract class BaseMemoListAdapter<T : BaseMemoListAdapter.BaseItem, VH : RecyclerView.ViewHolder>(
        context: Context
        ,private val isGridLayout: Boolean
) : RecyclerView.Adapter<VH>() {

    abstract class BaseItem(var isDeleteChecked: Boolean, var visibleDeleteCheck: Boolean)

    protected val mItems = mutableListOf<T>()
    protected val mLayoutInflater: LayoutInflater = LayoutInflater.from(context)

    /**
     * Clears every check whether delete mode is being entered or left, so a new session starts
     * with nothing checked.
     */
    fun setDeleteMode(deleteMode: Boolean) {
        for (item in mItems) {
            item.isDeleteChecked = false
            item.visibleDeleteCheck = deleteMode
        }
        notifyDataSetChanged()
    }

    fun update(items: List<T>) {
        clear()
        mItems.addAll(items)
        notifyDataSetChanged()
    }

    fun update(item: T) {
        notifyItemChanged(mItems.indexOf(item))
    }

    fun clear() {
        mItems.clear()
    }

    override fun getItemCount(): Int {
        return mItems.size
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        if(isGridLayout) {
            prepareGridItemMargin(holder.itemView, position)
        }
    }

    /**
     * The layout params must be MarginLayoutParams, or the cast throws. Even positions get 20dp on
     * the left and 8dp on the right, and odd positions get the reverse; position 3, for example,
     * gets 8dp left and 20dp right. Top and bottom margins are kept.
     */
    private fun prepareGridItemMargin(itemView: View, position: Int) {
        (itemView.layoutParams as ViewGroup.MarginLayoutParams).apply {
            if (position % 2 == 0) {
                setMargins(20.getDp(),topMargin,8.getDp(),bottomMargin)
            } else {
                setMargins(8.getDp(),topMargin,20.getDp(),bottomMargin)
            }
        }
    }

    /**
     * Stops at the first checked item; an empty list gives false.
     */
    fun getHasDeleteCheck(): Boolean {
        for (item in mItems) {
            if (item.isDeleteChecked) {
                return true
            }
        }
        return false
    }

}
