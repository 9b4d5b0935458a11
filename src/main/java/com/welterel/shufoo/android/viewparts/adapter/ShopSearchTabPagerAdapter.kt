/*
 * Supplies one page per ShopSearchTabPagerItem, each page holding a result list driven by that
 * item's adapter and a zero-results label. A single loading flag is set by init and startLoading
 * and cleared by endLoading. When a page is bound, that flag decides whether an empty list gives
 * way to the label.
 */
package com.welterel.shufoo.android.viewparts.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.welterel.shufoo.android.R

/**
 * 店舗検索のタブ毎のビューページャーアダプター
 *
 */
class ShopSearchTabPagerAdapter(context: Context, private val mItemList: List<ShopSearchTabPagerItem<*>>, private val mListTouchListener : RecyclerView.OnItemTouchListener) : RecyclerView.Adapter<ShopSearchTabPagerAdapter.ShopSearchTabPagerViewHolder>() {
    /**
     * レイアウトインフレータ
     */
    private val mLayoutInflater: LayoutInflater = LayoutInflater.from(context)

    /**
     * ローディング表示用フラグ
     */
    private var mIsLoading: Boolean = true

    /**
     * 初期化
     */
    fun init() {
        // Rebinding every page after setting the flag keeps all of them from showing the zero
        // label until endLoading is called.
        mIsLoading = true
        notifyDataSetChanged()
    }

    /**
     * ローディング開始
     */
    fun startLoading(position : Int) {
        // The flag is shared by every page, but only the given position is rebound here, so other
        // pages pick up the new state only on their next bind.
        mIsLoading = true
        notify(position)
    }

    /**
     * ローディング終了
     */
    fun endLoading(position : Int) {
        mIsLoading = false
        notify(position)
    }

    /**
     * 指定位置のアイテムを更新
     */
    public fun notify(position: Int) {
        notifyItemChanged(position)
    }

    /**
     * ViewHolder の作成
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ShopSearchTabPagerViewHolder {
        val view = mLayoutInflater.inflate(R.layout.shop_search_tab_pager_item, parent, false)
        return ShopSearchTabPagerViewHolder(view)
    }

    /**
     * ViewHolder にデータをバインド
     */
    override fun onBindViewHolder(holder: ShopSearchTabPagerViewHolder, position: Int) {
        // Reads the item through the position argument.
        val adapterPosition = position
        val item = mItemList[adapterPosition]

        // zeroLabel is a string resource id, resolved through the item view's resources.
        holder.zeroView.text = holder.itemView.resources.getText(item.zeroLabel)
        holder.recyclerView.adapter = item.adapter
        // Removing before adding keeps a recycled holder from registering the shared touch
        // listener twice when it is rebound.
        holder.recyclerView.removeOnItemTouchListener(mListTouchListener)
        holder.recyclerView.addOnItemTouchListener(mListTouchListener)
        // The label replaces the list only when the list is empty and loading has ended; for
        // example, size 0 with the flag still true keeps the empty list visible.
        if (item.adapter.getSize() == 0 && !mIsLoading) {
            holder.zeroView.visibility = View.VISIBLE
            holder.recyclerView.visibility = View.GONE
        } else {
            holder.zeroView.visibility = View.GONE
            holder.recyclerView.visibility = View.VISIBLE
        }

    }

    /**
     * 要素数を取得
     */
    override fun getItemCount(): Int {
        return mItemList.size
    }

    /**
     * ViewHolder
     *
     */
    class ShopSearchTabPagerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * ゼロ件ビュー
         */
        val zeroView: TextView = itemView.findViewById(R.id.zeroView)
        /**
         * 結果リスト
         */
        val recyclerView: RecyclerView = itemView.findViewById(R.id.resultList)
    }
}
