/*
 * Drives a RecyclerView of memo rows with two modes: normally a row tap goes to onItemClicked,
 * while in trailing-check mode both the row and its trailing button go to onTrailingCheckClicked.
 * Callers load rows with update(items) and switch modes with setTrailingCheckMode. After changing
 * an Item's flags themselves, callers redraw just that row with update(item). The
 * mNeedTranslateAnimation flag is shared by these calls and read on every bind: the mode switch
 * turns it on, and single-row updates and scrolling turn it off. Both click lambdas are lateinit
 * and must be assigned before any row is tapped.
 */
package com.welterel.shufoo.android.viewparts.adapter

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import com.welterel.shufoo.android.R
import com.welterel.shufoo.android.extension.getDp

class FreewordTextMemoListAdapter(context: Context, private val memoLayout: Boolean = true) :
    RecyclerView.Adapter<FreewordTextMemoListAdapter.ViewHolder>() {
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val check: AppCompatImageView = itemView.findViewById(R.id.check)
        val text: AppCompatTextView = itemView.findViewById(R.id.text)
        val textArea: View = itemView.findViewById(R.id.mainTextArea)

        val trailingCheck: AppCompatImageButton = itemView.findViewById(R.id.shopCheck)
        val shopName: AppCompatTextView = itemView.findViewById(R.id.shopName)
    }

    /**
     * Equality covers every field, including the var flags, so indexOf in update(item) matches the
     * first row whose current values are all equal.
     */
    data class Item(
        val memoId: String,
        val text: String,
        val shopId: String?,
        val shopName: String?, // 店舗名
        var isSelected: Boolean = false,
        var isTrailingChecked: Boolean = false, // UI 用, 末尾チェック状態
        var visibleTrailingCheck: Boolean = false // UI 用, 末尾チェックボタン表示状態
    )

    private val mLayoutInflater = LayoutInflater.from(context)
    private val mItemList = mutableListOf<Item>()

    private var mNeedTranslateAnimation = false
    private var mShopFiltered = false
    lateinit var onItemClicked: (Item) -> Unit
    lateinit var onTrailingCheckClicked: (Item) -> Unit

    /**
     * False for an empty list; true as soon as one row is trailing-checked.
     */
    val hasTrailingCheck
        get() = mItemList.any { item ->
            item.isTrailingChecked
        }

    /**
     * With rows at indices 0 and 2 of three checked, this gives [0, 2]; unchecked rows map to null
     * and are dropped.
     */
    fun getTrailingCheckedPositions() = mItemList.mapIndexedNotNull { idx, item ->
        if (item.isTrailingChecked) {
            idx
        } else {
            null
        }
    }

    // チェック済みメモID
    fun getTrailingCheckedMemoIds() = mItemList.filter { item ->
        item.isTrailingChecked
    }.map { item ->
        item.memoId
    }

    // 指定店舗の非チェックメモID
    fun shopNotCheckedMemoIds(shopId: String) =
        mItemList.filter { item ->
            !item.isTrailingChecked && (item.shopId == shopId)
        }.map { item ->
            item.memoId
        }

    /**
     * True only while that row's trailing check button is hidden; an out-of-range position throws.
     */
    fun isTrailingCheckEnabled(position: Int) = !mItemList[position].visibleTrailingCheck

    fun setTrailingCheckMode(deleteMode: Boolean) {
        // アニメーションは有効にする
        mNeedTranslateAnimation = true
        // Mutates the shared Item objects in place, clearing every trailing check and setting
        // button visibility to deleteMode; map is used only for this side effect and its result is
        // discarded.
        mItemList.map { item ->
            item.run {
                isTrailingChecked = false
                visibleTrailingCheck = deleteMode
            }
        }
        notifyDataSetChanged()
    }

    fun update(item: Item) {
        // Animation is switched off so redrawing one row does not replay the trailing button's
        // translate animation.
        mNeedTranslateAnimation = false
        notifyItemChanged(mItemList.indexOf(item))
    }

    fun update(
        items: List<Item>,
        shopFiltered: Boolean = false,
        needTranslateAnimation: Boolean = false
    ) {
        mNeedTranslateAnimation = needTranslateAnimation
        mShopFiltered = shopFiltered
        // The internal list holds the same Item references, so later edits to the caller's list
        // leave the adapter unchanged, but flag changes on those Item objects do show up.
        mItemList.clear()
        mItemList.addAll(items)
        notifyDataSetChanged()
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        // After any scroll, rows bound from then on skip the animation until setTrailingCheckMode
        // or update(items) turns it back on.
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                mNeedTranslateAnimation = false
            }
        })
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = mLayoutInflater.inflate(R.layout.freeword_text_memo_list_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = mItemList[position]

        // for top item
        val params = holder.itemView.layoutParams as ViewGroup.MarginLayoutParams
        // Both branches set the margin because holders are recycled; a holder first bound at
        // position 0 would otherwise keep its extra top margin at other positions.
        if (position == 0) {
            params.topMargin = getDp(8)
        } else {
            params.topMargin = getDp(0)
        }
        holder.itemView.layoutParams = params

        holder.text.text = item.text

        // メモレイアウトで選択時は文字色を変更
        if (item.isSelected) {
            // 選択された
            if (memoLayout) {
                // メモレイアウトの場合は色変更
                holder.text.setTextColor(
                    ResourcesCompat.getColor(
                        holder.itemView.resources, R.color.color186, null
                    )
                )
            } else {
                holder.text.setTextColor(
                    ResourcesCompat.getColor(
                        holder.itemView.resources, R.color.mainTextColor, null
                    )
                )
            }
            holder.check.setImageResource(R.drawable.icon_checkbox06_on)
        } else {
            holder.text.setTextColor(
                ResourcesCompat.getColor(
                    holder.itemView.resources, R.color.mainTextColor, null
                )
            )
            holder.check.setImageResource(R.drawable.icon_checkbox06_off)
        }
        // メモレイアウト以外ではチェックを非表示にする
        if (memoLayout) {
            holder.check.visibility = View.VISIBLE
        } else {
            holder.check.visibility = View.GONE
        }

        // 末尾チェック関連
        FreewordRecipeMemoListAdapter.toggleTrailingAnimation(
            holder.trailingCheck,
            item.visibleTrailingCheck,
            mNeedTranslateAnimation
        )
        if (item.isTrailingChecked) {
            holder.trailingCheck.setImageResource(R.drawable.icon_checkbox04)
        } else {
            holder.trailingCheck.setImageResource(R.drawable.icon_checkbox03)
        }

        // 店舗名の表示
        // 店舗で絞り込んでいない場合のみ
        if (mShopFiltered || TextUtils.isEmpty(item.shopName)) {
            holder.shopName.visibility = View.GONE
        } else {
            holder.shopName.visibility = View.VISIBLE
        }
        // Assigned even when the view is hidden, so a recycled holder never keeps a previous row's
        // shop name.
        holder.shopName.text = item.shopName

        // Listeners are set again on every bind so they capture this position's Item, not the one
        // a recycled holder showed before.
        holder.trailingCheck.setOnClickListener { onTrailingCheckClicked(item) }
        holder.itemView.setOnClickListener {
            // In trailing-check mode, a tap anywhere on the row acts like the trailing button.
            if (item.visibleTrailingCheck) {
                onTrailingCheckClicked(item)
            } else {
                onItemClicked(item)
            }
        }
    }

    override fun getItemCount(): Int {
        return mItemList.size
    }
}
