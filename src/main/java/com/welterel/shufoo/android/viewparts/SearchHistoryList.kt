/*
 * Finds a RecyclerView among this layout's children and attaches a search-history adapter with
 * stable ids and item decoration.
 */
package com.welterel.shufoo.android.viewparts

import android.content.Context
import android.util.AttributeSet
import android.widget.RelativeLayout
import androidx.recyclerview.widget.RecyclerView
import com.welterel.shufoo.android.R
import com.welterel.shufoo.android.viewparts.adapter.SearchHistoryListAdapter

class SearchHistoryList @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : RelativeLayout(context, attrs, defStyleAttr) {
    private var listView: RecyclerView? = null

    fun init(adapter: SearchHistoryListAdapter) {
        if (context == null) return

        // Must run after history_list has been inflated. Otherwise listView stays null and the
        // calls below are skipped.
        listView = findViewById<RecyclerView>(R.id.history_list)

        adapter.setHasStableIds(true)

        listView?.addItemDecoration(RecyclerViewItemDecoration(context))
        listView?.adapter = adapter
    }
}
