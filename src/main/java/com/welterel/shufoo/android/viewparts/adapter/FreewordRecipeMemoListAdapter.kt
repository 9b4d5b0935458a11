/*
 * Shows recipe memos as a flat RecyclerView list in which each HeaderItem row is a recipe and the
 * ChildItem rows sharing its recipeId are that recipe's items, collapsed or expanded by the
 * header's open flag. The adapter owns the item list: update replaces it, toggleHeader and
 * closeHeaders flip open flags and rebind the affected rows, and the query properties read check
 * flags back for callers. getItemViewType turns children of a closed header into blank rows, and
 * onBindViewHolder picks the memo or shop-connect binding from the layout type. The four click
 * callbacks are lateinit and must be assigned before any bound row is tapped.
 */
package com.welterel.shufoo.android.viewparts.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.RotateAnimation
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import com.welterel.shufoo.android.R
import com.welterel.shufoo.android.extension.getDp
import com.welterel.shufoo.android.util.ImageUtil

/**
 * フリーワードレシピ・レシピメモ一覧リストのAdapterクラスです.
 *
 */
@SuppressLint("NotifyDataSetChanged")
@SuppressWarnings(value = ["MagicNumber", "SyntheticAccessor", "LargeClass"])
class FreewordRecipeMemoListAdapter(context: Context, private var mLayoutType: Int = LAYOUT_TYPE_MEMO) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    companion object {
        /**
         * View type ids; a child of an open header uses -1, which onCreateViewHolder sends to its
         * default child branch.
         */
        private const val HEADER_VIEW_TYPE_ID = 0
        private const val EMPTY_VIEW_TYPE_ID = 1
        const val OPENER_ANIMATION_DURATION_MILLS = 500L
        const val SLIDER_ANIMATION_DURATION_MILLS = 200L
        /**
         * Horizontal offset, converted with getDp, that a trailing view is moved out by when it is
         * hidden.
         */
        private const val TRAILING_HIDE_VALUE = 40F
        const val LAYOUT_TYPE_MEMO = 0
        const val LAYOUT_TYPE_CONNECT_SHOP = 1

        /**
         * Rotates the opener about its own center: opening turns 0 to 180 degrees and closing
         * turns 180 back to 0, and fillAfter keeps the final angle after the 500 ms run. A new
         * animation starts on every header bind, so each rebind replays the turn.
         */
        private fun createOpenerAnimation(open: Boolean): RotateAnimation {
            return RotateAnimation(
                    if (open) 0F else 180F,
                    if (open) 180F else 0F,
                    RotateAnimation.RELATIVE_TO_SELF, 0.5F,
                    RotateAnimation.RELATIVE_TO_SELF, 0.5f)
                    .apply {
                        duration = OPENER_ANIMATION_DURATION_MILLS
                        repeatCount = 0
                        fillAfter = true
                    }
        }

        /**
         * トレーリング部分のアニメーションを行います.
         * @param view ビューインスタンス
         * @param show true 表示する場合 false 非表示
         */
        fun toggleTrailingAnimation(view: View, show: Boolean, animation: Boolean) {
            // Showing slides from the hidden offset back to 0 and hiding slides from 0 out to the
            // offset; for example show=true gives start getDp(40F) and end 0.
            val (start, end) = (
                    if (show) {
                        listOf(getDp(TRAILING_HIDE_VALUE), 0F)
                    } else {
                        listOf(0F, getDp(TRAILING_HIDE_VALUE))
                    }
                    )
            // With animation the view is first put at start, so the slide always runs the full
            // distance; without it the view jumps straight to end.
            if (animation) {
                view.translationX = start
                view.animate().setDuration(SLIDER_ANIMATION_DURATION_MILLS).translationX(end)
            } else {
                view.translationX = end
            }
        }
    }

    private val mLayoutInflater = LayoutInflater.from(context)
    /**
     * Flat list in display order; each header's children are expected to follow it directly,
     * because toggleHeader refreshes the rows right after the header.
     */
    private val mItemList: MutableList<Item> = mutableListOf()
    /**
     * Set by update; in the memo layout it hides the search button on headers and the shop name on
     * children.
     */
    private var mShopFiltered: Boolean = false
    /**
     * Set by setDeleteMode and by update(items), so the following rebind slides the delete checks;
     * scrolling and update(item) clear it.
     */
    private var mNeedTranslateAnimation: Boolean = false

    /**
     * Reading any of these callbacks before it is assigned throws
     * UninitializedPropertyAccessException.
     */
    lateinit var onOpenerClicked: ((HeaderItem) -> Unit)
    lateinit var onDeleteClicked: ((HeaderItem) -> Unit)
    lateinit var onChirashiSearchClicked: (() -> Unit)
    lateinit var onRecipeItemClicked: ((ChildItem) -> Unit)

    /**
     * Recipe ids of the headers whose delete check is on; children never add to it.
     */
    val removeTargetRecipeIdList: List<String>
        get() = mItemList.flatMap {
            when (it) {
                is HeaderItem -> {
                    if (it.isDeleteChecked) listOf(it.recipeId)
                    else emptyList()
                }

                else -> emptyList()
            }
        }
    val hasRemoveCheck: Boolean
        get() = mItemList.any {
            it.isDeleteChecked
        }

    val hasShopCheck: Boolean
        get() = mItemList.any {
            when (it) {
                is ChildItem -> it.isShopChecked == true
                else -> false
            }
        }

    /**
     * Memo ids of the children whose shop check is on, in list order.
     */
    val shopCheckedMemoIds: List<String>
        get() = mItemList.filter {
            if (it is ChildItem) {
                it.isShopChecked == true
            } else {
                false
            }
        }.map {
            it.memoId
        }

    /**
     * Memo ids of the unchecked children of the given shop; headers and the rows of other shops
     * are skipped.
     */
    fun shopNotCheckedMemoIds(shopId: String): List<String> {
        return mItemList.filter {
            if (it is ChildItem) {
                it.isShopChecked == false && it.shopId == shopId
            } else {
                false
            }
        }.map {
            it.memoId
        }
    }

    /**
     * True only for a header that is not showing its delete check; children give false, and an
     * out-of-range position throws.
     */
    fun isRemoveEnabled(position: Int): Boolean {
        return when (val item = mItemList[position]) {
            is HeaderItem -> !item.visibleDeleteCheck
            else -> false
        }
    }

    /**
     * Clears every delete check, shows or hides the header check boxes and arms the slide, then
     * rebinds the whole list so each visible check slides in or out.
     */
    fun setDeleteMode(deleteMode: Boolean) {
        mNeedTranslateAnimation = true
        mItemList.forEach {
            it.isDeleteChecked = false
            if (it is HeaderItem) {
                it.visibleDeleteCheck = deleteMode
            }
        }

        notifyDataSetChanged()
    }

    /**
     * オープナーを閉じる.
     * @return true オープナーを閉じた場合 false 閉じなかった場合
     */
    fun closeHeaders(): Boolean {
        // Each open header is toggled on its own so that its children are rebound; the result
        // reports whether any header was open.
        var result = false

        mItemList.forEach {
            when (it) {
                is HeaderItem -> {
                    if (it.isOpened) {
                        toggleHeader(it)
                        result = true
                    }
                }
            }
        }
        return result
    }

    /**
     * Flips the header, then rebinds the header and as many following rows as it has children; for
     * example, a header at index 3 with 2 children refreshes rows 3 to 5. The rebind runs
     * getItemViewType again, so the children switch between blank and full rows.
     */
    fun toggleHeader(item: HeaderItem) {
        item.isOpened = !item.isOpened
        val headerIndex = mItemList.indexOf(item)
        val children = mItemList.filter {
            it.recipeId == item.recipeId && it is ChildItem
        }
        if (children.isEmpty()) {
            notifyItemRangeChanged(headerIndex, 1)
        } else {
            notifyItemRangeChanged(headerIndex, children.size + 1)
        }
    }

    /**
     * Replaces the whole list. If a list was already shown, each incoming header whose memoId
     * matches an existing header gets isOpened set to shopFiltered, so a filtered reload opens
     * them and an unfiltered one closes them; new headers and the first load keep their own
     * isOpened.
     */
    fun update(items: List<Item>, shopFiltered: Boolean = false, needTranslateAnimation: Boolean = false) {
        mNeedTranslateAnimation = needTranslateAnimation
        mShopFiltered = shopFiltered
        if (mItemList.isNotEmpty()) {
            items.forEach {
                when (it) {
                    is HeaderItem -> {
                        val oldItem: Item? = mItemList.firstOrNull { item ->
                            item is HeaderItem && item.memoId == it.memoId
                        }
                        if (oldItem != null) {
                            it.isOpened = mShopFiltered
                        }
                    }
                }
            }
        }
        // The matching above reads the old list, so it has to run before the clear.
        mItemList.clear()
        mItemList.addAll(items)
        notifyDataSetChanged()
    }

    /**
     * Rebinds one row without the slide; the row is found through data-class equality, so the
     * first equal item is the one refreshed.
     */
    fun update(item: Item) {
        mNeedTranslateAnimation = false
        notifyItemChanged(mItemList.indexOf(item))
    }

    fun clear() {
        mItemList.clear()
        notifyDataSetChanged()
    }

    /**
     * Also found with indexOf, so the child must equal an item that is still in the list.
     */
    fun notifyChild(item: ChildItem) {
        notifyItemChanged(mItemList.indexOf(item))
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        // Any scroll cancels the pending slide, so rows bound while scrolling jump to their final
        // place instead of animating.
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                mNeedTranslateAnimation = false
            }
        })
    }

    /**
     * The type of a ChildItem depends on its header's isOpened: a closed header gives the blank
     * EMPTY type and an open one gives -1. The header is found by recipeId and cast without a null
     * check, so every child needs a matching header in the list.
     */
    override fun getItemViewType(position: Int): Int {
        val item = mItemList[position]
        return when (item) {
            is HeaderItem -> HEADER_VIEW_TYPE_ID
            is ChildItem -> {
                val header = mItemList.firstOrNull {
                    it.recipeId == item.recipeId && it is HeaderItem
                } as HeaderItem

                if (!header.isOpened) {
                    EMPTY_VIEW_TYPE_ID
                } else {
                    -1
                }
            }

            else -> -1
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            HEADER_VIEW_TYPE_ID -> {
                val inflated = (mLayoutInflater.inflate(R.layout.freeword_recipe_memo_list_header_item, parent, false))
                HeaderViewHolder(inflated)
            }

            EMPTY_VIEW_TYPE_ID -> {
                // A bare View with no layout, so children of a closed header take up no visible
                // space; onBindViewHolder does nothing for it.
                EmptyViewHolder(View(mLayoutInflater.context))
            }

            else -> {
                val inflated = (mLayoutInflater.inflate(R.layout.freeword_recipe_memo_list_child_item, parent, false))
                ChildViewHolder(inflated)
            }
        }
    }

    /**
     * The layout type is set only through the constructor, so every row of one adapter uses the
     * same pair of bindings.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is HeaderViewHolder -> {
                if (mLayoutType == LAYOUT_TYPE_MEMO) {
                    onBindingHeaderMemoViewHolder(holder, position)
                } else {
                    onBindingHeaderShopConnectViewHolder(holder, position)
                }
            }

            is ChildViewHolder -> {
                if (mLayoutType == LAYOUT_TYPE_MEMO) {
                    onBindingChildMemoViewHolder(holder, position)
                } else {
                    onBindingChildShopConnectViewHolder(holder, position)
                }
            }
        }
    }

    /**
     * Shop-connect headers show only the icon and the name; the badge, opener, delete check and
     * search button are hidden and no click listener is set.
     */
    private fun onBindingHeaderShopConnectViewHolder(holder: HeaderViewHolder, position: Int) {
        val item = mItemList[position] as HeaderItem

        // A null url clears the icon, so a recycled holder keeps no image from another recipe.
        if (item.iconUrl == null) {
            holder.icon.setImageDrawable(null)
        } else {
            ImageUtil.loadImageCircleCropped(holder.icon, item.iconUrl)
        }
        holder.text.text = item.recipeName
        holder.badge.visibility = View.GONE
        holder.opener.visibility = View.GONE
        holder.deleteCheck.visibility = View.GONE
        holder.chirashSearch.visibility = View.GONE
    }

    private fun onBindingHeaderMemoViewHolder(holder: HeaderViewHolder, position: Int) {
        val item = mItemList[position] as HeaderItem
        if (item.iconUrl == null) {
            holder.icon.setImageDrawable(null)
        } else {
            ImageUtil.loadImageCircleCropped(holder.icon, item.iconUrl)
        }

        if (item.hasNotify) {
            holder.badge.visibility = View.VISIBLE
        } else {
            holder.badge.visibility = View.GONE
        }

        holder.text.text = item.recipeName
        // The delete check slides in or out only while mNeedTranslateAnimation is set; otherwise
        // it jumps to its final place.
        toggleTrailingAnimation(holder.deleteCheck, item.visibleDeleteCheck, mNeedTranslateAnimation)

        if (mShopFiltered || item.visibleDeleteCheck) {
            holder.chirashSearch.visibility = View.GONE
        } else {
            holder.chirashSearch.visibility = View.VISIBLE
        }

        if (item.isDeleteChecked) {
            holder.deleteCheck.setImageResource(R.drawable.icon_checkbox04)
        } else {
            holder.deleteCheck.setImageResource(R.drawable.icon_checkbox03)
        }

        holder.opener.startAnimation(createOpenerAnimation(item.isOpened))

        // The branch is read from the bound item at click time, so in delete mode the same row
        // goes to onDeleteClicked instead of the opener.
        holder.itemView.setOnClickListener {
            if (item.visibleDeleteCheck) {
                onDeleteClicked.invoke(item)
            } else {
                onOpenerClicked.invoke(item)
            }
        }

        holder.chirashSearch.setOnClickListener {
            onChirashiSearchClicked.invoke()
        }
    }

    private fun onBindingChildShopConnectViewHolder(holder: ChildViewHolder, position: Int) {
        val item = mItemList[position] as ChildItem
        holder.rootView.visibility = View.VISIBLE
        holder.check.visibility = View.GONE

        // divider
        val headerPosition = mItemList.indexOfFirst {
            it is ChildItem && it.recipeId == item.recipeId
        }

        (holder.divider.layoutParams as ViewGroup.MarginLayoutParams).apply {
            // headerPosition holds the index of the group's first ChildItem, so only the first
            // child gets a divider with no inset and later children are inset by getDp(10).
            if (position == headerPosition) {
                marginStart = 0
            } else {
                marginStart = getDp(10)
            }
        }

        // Shop-connect rows hide the check box, so the text area is pinned to the parent start;
        // the memo binding removes this rule.
        val mainArea = holder.mainTextArea.layoutParams as RelativeLayout.LayoutParams
        mainArea.addRule(RelativeLayout.ALIGN_PARENT_START, RelativeLayout.TRUE)

        holder.text.text = item.recipeItemName

        if (TextUtils.isEmpty(item.shopName)) {
            holder.shopName.visibility = View.GONE
        } else {
            holder.shopName.visibility = View.VISIBLE
        }
        holder.shopName.text = item.shopName

        // The shop check is shown at its resting place with no offset and reflects isShopChecked;
        // tapping it or the row both call onRecipeItemClicked.
        holder.shopCheck.visibility = View.VISIBLE
        holder.shopCheck.translationX = 0F
        if (item.isShopChecked == true) {
            holder.shopCheck.setImageResource(R.drawable.icon_checkbox04)
        } else {
            holder.shopCheck.setImageResource(R.drawable.icon_checkbox03)
        }
        holder.shopCheck.setOnClickListener {
            onRecipeItemClicked(item)
        }

        holder.unit.text = item.unit
        val unitLayoutParam = holder.unit.layoutParams as RelativeLayout.LayoutParams
        // Without ALIGN_PARENT_END the unit is placed by the row's other rules, unlike memo rows,
        // which pin it to the end.
        unitLayoutParam.removeRule(RelativeLayout.ALIGN_PARENT_END)

        holder.itemView.setOnClickListener {
            onRecipeItemClicked(item)
        }
    }

    @SuppressWarnings(value = ["LongMethod"])
    private fun onBindingChildMemoViewHolder(holder: ChildViewHolder, position: Int) {
        // Finds the header the same way as getItemViewType, with the same cast, and hides the row
        // root while that header is closed.
        val item = mItemList[position] as ChildItem
        val header = mItemList.firstOrNull {
            it.recipeId == item.recipeId && it is HeaderItem
        } as HeaderItem

        if (!header.isOpened) {
            holder.rootView.visibility = View.GONE
        } else {
            holder.rootView.visibility = View.VISIBLE
        }

        // divider
        val headerPosition = mItemList.indexOfFirst {
            it is ChildItem && it.recipeId == item.recipeId
        }

        (holder.divider.layoutParams as ViewGroup.MarginLayoutParams).apply {
            // As in the shop-connect binding, only the group's first child has no inset; later
            // children are inset by getDp(48).
            if (position == headerPosition) {
                marginStart = 0
            } else {
                marginStart = getDp(48)
            }
        }

        holder.check.visibility = View.VISIBLE
        val mainArea = holder.mainTextArea.layoutParams as RelativeLayout.LayoutParams
        mainArea.removeRule(RelativeLayout.ALIGN_PARENT_START)
        // Selected items show the on icon and color186 text; the others show the off icon and
        // mainTextColor.
        if (item.isSelected) {
            holder.check.setImageResource(R.drawable.icon_checkbox06_on)
            holder.text.setTextColor(ResourcesCompat.getColor(
                    holder.itemView.resources,
                    R.color.color186,
                    null)
            )
        } else {
            holder.check.setImageResource(R.drawable.icon_checkbox06_off)
            holder.text.setTextColor(ResourcesCompat.getColor(
                    holder.itemView.resources,
                    R.color.mainTextColor,
                    null)
            )
        }
        holder.text.text = item.recipeItemName

        // The shop name is hidden when it is empty or when the list is already filtered by shop.
        if (TextUtils.isEmpty(item.shopName) || mShopFiltered) {
            holder.shopName.visibility = View.GONE
        } else {
            holder.shopName.visibility = View.VISIBLE
        }
        holder.shopName.text = item.shopName

        holder.unit.text = item.unit
        val unitLayoutParam = holder.unit.layoutParams as RelativeLayout.LayoutParams
        unitLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_END)

        // Memo rows never show the shop check.
        holder.shopCheck.visibility = View.GONE

        holder.itemView.setOnClickListener {
            onRecipeItemClicked(item)
        }
    }

    override fun getItemCount(): Int {
        return mItemList.size
    }

    /**
     * Base of both row kinds; recipeId links a child to its header and memoId names the memo. The
     * delete-check flags are inherited from BaseItem.
     */
    open class Item(open val memoId: String, open val recipeId: String) : BaseMemoListAdapter.BaseItem(false, false)
    /**
     * Data class, so equality and indexOf compare all constructor fields, including the mutable
     * isOpened.
     */
    data class HeaderItem(
            override val recipeId: String,
            override val memoId: String,
            val recipeName: String,
            val iconUrl: String? = null,
            val hasNotify: Boolean,
            var isOpened: Boolean
    ) : Item(memoId, recipeId)

    /**
     * Holds the shop check state, and isSelected drives the memo check box.
     */
    data class ChildItem(
            override val recipeId: String,
            override val memoId: String,
            val recipeItemName: String,
            val shopId: String,
            val shopName: String,
            val unit: String? = null,
            var isSelected: Boolean = false,
            var isShopChecked: Boolean = false
    ) : Item(memoId, recipeId)

    /**
     * ヘッダーのViewHolderクラスです。
     *
     */
    @SuppressWarnings("ConstructorParameterNumber")
    class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val listItem: View = itemView.findViewById(R.id.listItem)
        val iconArea: View = itemView.findViewById(R.id.recipeIconArea)
        val icon: AppCompatImageView = itemView.findViewById(R.id.recipeIcon)
        val badge: AppCompatImageView = itemView.findViewById(R.id.recipeBadge)
        val text: AppCompatTextView = itemView.findViewById(R.id.text)
        val chirashSearch: View = itemView.findViewById(R.id.chirashSearch)
        val opener: View = itemView.findViewById(R.id.opener)
        /**
         * The header layout's shopCheck view serves as the delete check box.
         */
        val deleteCheck: AppCompatImageView = itemView.findViewById(R.id.shopCheck)
    }

    class EmptyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    /**
     * 子要素のViewHolderクラスです。
     *
     */
    @SuppressWarnings("ConstructorParameterNumber")
    class ChildViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * The memo binding hides this root while the header is closed.
         */
        val rootView: View = itemView.findViewById(R.id.root)
        val divider: View = itemView.findViewById(R.id.divider)
        val mainTextArea: View = itemView.findViewById(R.id.mainTextArea)
        val check: AppCompatImageView = itemView.findViewById(R.id.check)
        val text: AppCompatTextView = itemView.findViewById(R.id.text)
        val shopName: AppCompatTextView = itemView.findViewById(R.id.shopName)
        val unit: AppCompatTextView = itemView.findViewById(R.id.unit)
        val shopCheck: ImageView = itemView.findViewById(R.id.shopCheck)
    }
}
