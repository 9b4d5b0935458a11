/*
 * Lists freeword search suggestions, and each row shows the result's title and icon.
 * updateSearchResultData replaces the whole list and redraws it. Subclasses respond to rows by
 * overriding onItemClicked, which also receives the title view, and onItemTouched. The default
 * versions of both hooks do nothing. The last row is styled with a rounded bottom and no divider.
 */
package com.welterel.shufoo.android.viewparts.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import com.welterel.shufoo.android.R
import com.welterel.shufoo.android.entities.BelralorFreewordResult

// マイエリア検索候補を表示するAdapter
open class MyAreaSuggestSearchResultRecyclerAdapter(mContext: Context) : RecyclerView.Adapter<MyAreaSuggestSearchResultRecyclerAdapter.ResultViewHolder>() {
    private val mLayoutInflater = LayoutInflater.from(mContext)

    class ResultViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView){
        val icon: ImageView = itemView.findViewById(R.id.icon)
        val title: TextView = itemView.findViewById(R.id.title)

        val divider: View = itemView.findViewById(R.id.divider)
    }

    private val mSearchResultList = mutableListOf<BelralorFreewordResult>()
    fun updateSearchResultData(searchResultList: List<BelralorFreewordResult>){
        mSearchResultList.clear()
        // Empty input only clears the list, so the RecyclerView shows no rows.
        if(searchResultList.isNotEmpty()){
            mSearchResultList.addAll(searchResultList)
        }
        // 再描画する
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ResultViewHolder {
        val view = mLayoutInflater.inflate(R.layout.myarea_set_search_result_item, parent, false)
        return ResultViewHolder(view)
    }

    override fun onBindViewHolder(holder: ResultViewHolder, position: Int) {
        val item = mSearchResultList[position]
        holder.title.text = item.title
        holder.icon.setImageResource(item.getIconResId())

        holder.itemView.setOnClickListener { onItemClicked(holder.title, item) }
        // The default returns false, which leaves the touch unconsumed, so the click listener
        // still fires. An override that returns true for a tap stops the click from firing.
        holder.itemView.setOnTouchListener { v, event -> onItemTouched(v, event) }
        // 見た目調整
        if (position == mSearchResultList.size - 1) {
            holder.divider.visibility = View.INVISIBLE
            holder.itemView.background = ResourcesCompat.getDrawable(holder.itemView.resources, R.drawable.shape_rounded_bottom_corners_with_basecolor1, null)
        } else {
            holder.divider.visibility = View.VISIBLE
            holder.itemView.setBackgroundColor(ResourcesCompat.getColor(holder.itemView.resources, R.color.basecolor1, null))
        }
    }

    override fun getItemCount(): Int = mSearchResultList.size

    // フリーワード選択時
    protected open fun onItemClicked(tv: TextView, item: BelralorFreewordResult) {}
    protected open fun onItemTouched(v: View, event: MotionEvent): Boolean = false
}
