/*
 * Lists a fixed set of shop categories; each row shows an icon, a title and a checkbox image that
 * is checked when the category code is in the selection list. The row count comes from the icon
 * table built once in the companion initializer, and each position indexes both that table and
 * Constants.ALL_CATEGORY. Clicking a row only reports the view and category code through
 * onSelectCategoryItemClicked. The checkbox changes once the caller passes the new full selection
 * to updateAllSelectCategoryData.
 */
package com.welterel.shufoo.android.viewparts.adapter

import android.content.Context
import android.util.SparseIntArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Space
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.welterel.shufoo.android.R
import com.welterel.shufoo.android.constants.Constants
import com.welterel.shufoo.android.viewparts.RecyclerViewItemDecoration

open class CategoryListAdapter(context: Context) : RecyclerView.Adapter<CategoryListAdapter.ViewHolder>() {
    private val mLayoutInflater: LayoutInflater = LayoutInflater.from(context)

    /**
     * Holds the category codes currently checked. It is only replaced as a whole, in
     * updateAllSelectCategoryData, and is never edited per click by this adapter.
     */
    private val mSelectCategoryList: MutableList<String> = mutableListOf()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = mLayoutInflater.inflate(R.layout.category_list_item, parent, false)
        return ViewHolder.new(view)
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        companion object {
            fun new(view: View): ViewHolder {
                return ViewHolder(view)
            }
        }

        internal var space: Space = view.findViewById(R.id.startSpace)
        internal var categoryIcon: ImageView = view.findViewById(R.id.categoryIcon)
        internal var categoryTitle: TextView = view.findViewById(R.id.categoryTitle)
        internal var selectCategoryButton: ImageView = view.findViewById(R.id.selectCategoryBtn)
    }

    /**
     * Replaces the whole selection and rebinds every row, since any number of checkboxes may have
     * changed.
     */
    fun updateAllSelectCategoryData(categoryIds: List<String>) {
        mSelectCategoryList.clear()
        mSelectCategoryList.addAll(categoryIds)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        // The count is the number of icon entries, 32, so Constants.ALL_CATEGORY must hold at
        // least that many rows.
        return CATEGORY_RES_IDS.size()
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.itemView.setTag(R.string.list_divider_color, RecyclerViewItemDecoration.ColorTag.SEARCH_SHOP_BACKGROUND_COLOR)
        val pos = position
        // Each ALL_CATEGORY row is read with the code at index 0 and the title at index 1.
        // Position 5, for example, takes its title from ALL_CATEGORY[5][1] and its icon from key 5
        // of CATEGORY_RES_IDS.
        holder.categoryTitle.text = Constants.ALL_CATEGORY[pos][1]
        holder.categoryIcon.setImageResource(CATEGORY_RES_IDS.get(pos))
        val categoryCode = Constants.ALL_CATEGORY[pos][0]
        // contains does a linear scan of the selected codes for each bound row.
        holder.selectCategoryButton.setImageResource(
              if (mSelectCategoryList.contains(categoryCode))
                  R.drawable.icon_checkbox02
              else
                  R.drawable.icon_checkbox01
        )

        holder.itemView.setOnClickListener {
            // The category code is captured at bind time, so a recycled holder reports the code of
            // the row it was last bound to.
            it?.let { _view ->
                onSelectCategoryItemClicked(_view, categoryCode)
            }
        }
        // Only the first row drops its leading space.
        holder.space.visibility = if (pos == 0) {
            View.GONE
        } else {
            View.VISIBLE
        }
    }

    internal open fun onSelectCategoryItemClicked(view: View, categoryId: String) {
        // Does nothing by default; the adapter built by new() overrides it
    }

    companion object {
        /**
         * Keys run from 0 to 31 without gaps, so each position maps straight to its icon.
         * SparseIntArray.get returns 0 for a key that is absent.
         */
        private val CATEGORY_RES_IDS = SparseIntArray()

        /**
         * Callers pass a lambda here instead of subclassing, and both the clicked view and the
         * category code reach it unchanged.
         */
        fun new(context: Context, onSelectCategoryItem: (view: View, categoryId: String) -> Unit): CategoryListAdapter {
            return object:CategoryListAdapter(context) {
                override fun onSelectCategoryItemClicked(view: View, categoryId: String) {
                    onSelectCategoryItem(view, categoryId)
                }
            }
        }

        /**
         * Runs once when the companion is initialized, so every adapter instance shares this
         * table.
         */
        init {
            CATEGORY_RES_IDS.put(0, R.mipmap.search_icon_0)
            CATEGORY_RES_IDS.put(1, R.mipmap.search_icon_101)
            CATEGORY_RES_IDS.put(2, R.mipmap.search_icon_102)
            CATEGORY_RES_IDS.put(3, R.mipmap.search_icon_107)
            CATEGORY_RES_IDS.put(4, R.mipmap.search_icon_103)
            CATEGORY_RES_IDS.put(5, R.mipmap.search_icon_109)
            CATEGORY_RES_IDS.put(6, R.mipmap.search_icon_105)
            CATEGORY_RES_IDS.put(7, R.mipmap.search_icon_104)
            CATEGORY_RES_IDS.put(8, R.mipmap.search_icon_108)
            CATEGORY_RES_IDS.put(9, R.mipmap.search_icon_106)
            CATEGORY_RES_IDS.put(10, R.mipmap.search_icon_115)
            CATEGORY_RES_IDS.put(11, R.mipmap.search_icon_116)
            CATEGORY_RES_IDS.put(12, R.mipmap.search_icon_110)
            CATEGORY_RES_IDS.put(13, R.mipmap.search_icon_128)
            CATEGORY_RES_IDS.put(14, R.mipmap.search_icon_111)
            CATEGORY_RES_IDS.put(15, R.mipmap.search_icon_118)
            CATEGORY_RES_IDS.put(16, R.mipmap.search_icon_125)
            CATEGORY_RES_IDS.put(17, R.mipmap.search_icon_117)
            CATEGORY_RES_IDS.put(18, R.mipmap.search_icon_124)
            CATEGORY_RES_IDS.put(19, R.mipmap.search_icon_121)
            CATEGORY_RES_IDS.put(20, R.mipmap.search_icon_122)
            CATEGORY_RES_IDS.put(21, R.mipmap.search_icon_112)
            CATEGORY_RES_IDS.put(22, R.mipmap.search_icon_114)
            CATEGORY_RES_IDS.put(23, R.mipmap.search_icon_119)
            CATEGORY_RES_IDS.put(24, R.mipmap.search_icon_123)
            CATEGORY_RES_IDS.put(25, R.mipmap.search_icon_113)
            CATEGORY_RES_IDS.put(26, R.mipmap.search_icon_129)
            CATEGORY_RES_IDS.put(27, R.mipmap.search_icon_126)
            CATEGORY_RES_IDS.put(28, R.mipmap.search_icon_131)
            CATEGORY_RES_IDS.put(29, R.mipmap.search_icon_132)
            CATEGORY_RES_IDS.put(30, R.mipmap.search_icon_130)
            CATEGORY_RES_IDS.put(31, R.mipmap.search_icon_127)
        }
    }
}
