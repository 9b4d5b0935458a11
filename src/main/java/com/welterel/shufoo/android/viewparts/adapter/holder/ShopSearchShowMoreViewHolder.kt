/*
 * Holds the title text view of a show-more row, looked up once when the holder is created.
 */
package com.welterel.shufoo.android.viewparts.adapter.holder

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.welterel.shufoo.android.R

class ShopSearchShowMoreViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val title: TextView = itemView.findViewById(R.id.title)

}
