/*
 * Shows category names as buttons whose selected state and bold typeface follow each item's
 * isActive flag. The NormalBackgroundColor given to the constructor picks one of two background
 * drawables for every button. The update method replaces the list and redraws all rows, while
 * reload rebinds the rows already held without changing their count, for example after isActive
 * flags change in those items. Clicks hand the adapter and the clicked item to mOnItemClicked.
 */
package com.welterel.shufoo.android.viewparts.adapter

import android.content.Context
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatButton
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import com.welterel.shufoo.android.R
import com.welterel.shufoo.android.viewparts.adapter.item.ShopSearchCategoryListItem

class ShopSearchCategoryListRecycleAdapter(context: Context,
                                           private val normalBackgroundColor: NormalBackgroundColor = NormalBackgroundColor.Default,
                                           private val mOnItemClicked: (ShopSearchCategoryListRecycleAdapter, item: ShopSearchCategoryListItem) -> Unit
) : RecyclerView.Adapter<ShopSearchCategoryListRecycleAdapter.CategoryViewHolder>() {

    class CategoryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val categoryButton: AppCompatButton = itemView.findViewById(R.id.category)
    }

    enum class NormalBackgroundColor {
        Default,
        White;
    }

    /**
     * The adapter owns this list, and callers change it only through update.
     */
    private val mCategoryItemList: MutableList<ShopSearchCategoryListItem> = ArrayList()
    private val mLayoutInflater = LayoutInflater.from(context)

    fun update(items: List<ShopSearchCategoryListItem>) {
        mCategoryItemList.clear()
        mCategoryItemList.addAll(items)
        notifyDataSetChanged()
    }

    fun reload() {
        // With 6 items this marks positions 0 to 5 as changed, rebinding each row from the items
        // already held.
        notifyItemRangeChanged(0, mCategoryItemList.size)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CategoryViewHolder {
        return CategoryViewHolder(mLayoutInflater.inflate(R.layout.shop_search_category_list_item, parent, false))
    }

    override fun onBindViewHolder(holder: CategoryViewHolder, position: Int) {
        val item = mCategoryItemList[position]
        // 背景の設定でパディングが変わるため元の値を保持しておく
        val padding = listOf(holder.categoryButton.paddingStart,
                holder.categoryButton.paddingTop,
                holder.categoryButton.paddingEnd,
                holder.categoryButton.paddingBottom)
        if (normalBackgroundColor == NormalBackgroundColor.White) {
            holder.categoryButton.background = ResourcesCompat.getDrawable(holder.itemView.resources, R.drawable.btn_basecolor1_category_bg, null)
        }
        else {
            holder.categoryButton.background = ResourcesCompat.getDrawable(holder.itemView.resources, R.drawable.btn_shop_search_category_bg, null)
        }
        // The saved values are put back after the background is set, so the padding from the
        // layout survives the new drawable.
        holder.categoryButton.setPadding(padding[0], padding[1], padding[2], padding[3])
        holder.categoryButton.text = item.categoryName
        holder.categoryButton.isSelected = item.isActive
        // The typeface is bold when the item is active and normal otherwise. It is set both ways
        // on each bind, so a recycled button drops the bold from an earlier row.
        holder.categoryButton.typeface = Typeface.defaultFromStyle(if (item.isActive) Typeface.BOLD else Typeface.NORMAL)
        holder.categoryButton.setOnClickListener {
            mOnItemClicked.invoke(this, item)
        }
    }

    override fun getItemCount(): Int = mCategoryItemList.size
}
