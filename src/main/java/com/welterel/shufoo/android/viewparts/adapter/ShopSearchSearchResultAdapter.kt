/*
 * Shows search results in a RecyclerView as three row kinds: one loading row while the list is
 * empty, result rows, and a trailing more row. update, showMore and clear change the shared list
 * and flags, then call notifyDataSetChanged. getItemCount and getItemViewType then work out the
 * rows again from mItemList, mShowMore and mHasMore. Taps go back to the caller through
 * onItemClicked and onMoreClicked.
 */
package com.welterel.shufoo.android.viewparts.adapter

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.StringRes
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.welterel.shufoo.android.R
import com.welterel.shufoo.android.viewparts.adapter.holder.LoadingViewHolder
import com.welterel.shufoo.android.viewparts.adapter.holder.ShopSearchShowMoreViewHolder

class ShopSearchSearchResultAdapter<T>(
    context: Context,
    @StringRes private val moreTitleResId: Int,
    private val mItemList: MutableList<ShopSearchSearchResultItem<T>>,
    private val onItemClicked: (moreData: Boolean, item: ShopSearchSearchResultItem<T>) -> Unit,
    private val onMoreClicked: () -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val mLayoutInflater = LayoutInflater.from(context)
    /**
     * While false, rows are capped at DEFAULT_SIZE and a more row may be added; onItemClicked
     * receives its negation.
     */
    private var mShowMore = false
    private var mHasMore = false
    private var mSearchedWord: String = ""

    fun update(
        searchedWord: String,
        itemList: List<ShopSearchSearchResultItem<T>>,
        hasMore: Boolean = false,
        showAll: Boolean = false
    ) {
        mItemList.run {
            clear()
            addAll(itemList)
        }
        mShowMore = showAll
        mHasMore = hasMore
        mSearchedWord = searchedWord

        notifyDataSetChanged()
    }

    fun clear() {
        mItemList.clear()
        // mHasMore is left as it is, but with an empty list only the loading row is shown anyway.
        mSearchedWord = ""
        mShowMore = false
        notifyDataSetChanged()
    }

    fun showMore() {
        mShowMore = true
        notifyDataSetChanged()
    }

    val searchedWord: String
        get() = mSearchedWord

    override fun onBindViewHolder(h: RecyclerView.ViewHolder, position: Int) {
        if (h is LoadingViewHolder) {
            // The loading row shows no progress bar.
            h.progressBar.visibility = View.GONE

        } else if (h is ShopSearchShowMoreViewHolder) {
            h.title.setText(moreTitleResId)
            h.itemView.setOnClickListener {
                onMoreClicked()
            }
        } else {
            // Any other holder was built for VIEW_TYPE_SHOP, so position indexes mItemList
            // directly.
            h as ViewHolder
            val item = mItemList[position]

            h.icon.setImageResource(item.iconResId)
            h.title.setText(item.title)
            h.subTitle.setText(item.subTitle)

            // The subtitle row collapses when the text is empty, as with the default subTitle.
            if (!TextUtils.isEmpty(item.subTitle)) {
                h.subTitle.visibility = View.VISIBLE
            } else {
                h.subTitle.visibility = View.GONE
            }

            h.itemView.setOnClickListener {
                // mShowMore is read when the tap happens, not when the row is bound.
                onItemClicked(!mShowMore, item)
            }
        }
    }

    override fun getItemViewType(position: Int): Int {
        return if (mItemList.isEmpty()) {
            VIEW_TYPE_LOADING
        } else if (!mShowMore && mHasMore && position == itemCount - 1) {
            VIEW_TYPE_MORE
        } else {
            VIEW_TYPE_SHOP
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            VIEW_TYPE_LOADING -> {
                val view = mLayoutInflater.inflate(R.layout.loading_shop_search_shop_list_item, parent, false)
                LoadingViewHolder(view)
            }
            VIEW_TYPE_MORE -> {
                val view = mLayoutInflater.inflate(R.layout.shop_search_result_more_item, parent, false)
                ShopSearchShowMoreViewHolder(view)
            }
            else -> {
                val view = mLayoutInflater.inflate(R.layout.shop_search_search_result_item, parent, false)
                ViewHolder(view)
            }
        }
    }

    override fun getItemCount(): Int {
        // 0件はLoading表示
        if (mItemList.isEmpty()) {
            return 1
        } else if (!mShowMore && mItemList.size > DEFAULT_SIZE) {
            return DEFAULT_SIZE
        } else if (mHasMore && !mShowMore) {
            return mItemList.size + 1
        } else {
            return mItemList.size
        }
    }

    /**
     * Counts raw items, not the rows that getItemCount reports.
     */
    fun getSize(): Int {
        return mItemList.size
    }

    class ViewHolder constructor(itemView: View): RecyclerView.ViewHolder(itemView) {
        val icon: AppCompatImageView = itemView.findViewById(R.id.icon)
        val title: AppCompatTextView = itemView.findViewById(R.id.title)
        val subTitle: AppCompatTextView = itemView.findViewById(R.id.subTitle)
    }

    fun getFirst(): ShopSearchSearchResultItem<T>? {
        return mItemList.firstOrNull()
    }

    fun getItems(): MutableList<ShopSearchSearchResultItem<T>> {
        return mItemList
    }

    companion object {
        private const val VIEW_TYPE_LOADING = 0
        private const val VIEW_TYPE_SHOP = 1
        private const val VIEW_TYPE_MORE = 2
        /**
         * Number of rows shown before the list is expanded.
         */
        const val DEFAULT_SIZE = 21
    }
}
