/*
 * Feeds a RecyclerView with bookmarked entries of one kind at a time: coupon, pickup, recipe or
 * chirashi items, held in a mutable list. Callers fill the list with update(list), and
 * onCreateViewHolder picks the holder class from the first item. onBindViewHolder casts the item
 * to the subtype that matches its holder and fills the type-specific fields. It then fills the
 * shared shop header, thumbnail, delete checkbox and click listeners. Delete mode is adapter
 * state, while each item's deleteCheck flag is kept on the item itself and read back on every
 * bind.
 */
package com.welterel.shufoo.android.viewparts.adapter

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView
import com.welterel.shufoo.android.Common
import com.welterel.shufoo.android.R
import com.welterel.shufoo.android.extension.getDp
import com.welterel.shufoo.android.extension.topCrop
import com.welterel.shufoo.android.util.ImageUtil

/**
 * The delete callback also receives this adapter, so the caller can flip an item's deleteCheck and
 * then call update(item) to redraw that one row.
 */
class BookmarkMemoRecyclerAdapter(
    context: Context,
    private val mOnItemClicked: (item: Item) -> Unit,
    private val mOnDeleteCheckClicked: (BookmarkMemoRecyclerAdapter, item: Item) -> Unit
) : RecyclerView.Adapter<BookmarkMemoRecyclerAdapter.ViewHolder>() {

    /**
     * Owned by the adapter; update(list) copies the given items into it, so later changes to the
     * caller's list are not seen.
     */
    private val mItems: MutableList<Item> = mutableListOf()
    private val mLayoutInflater: LayoutInflater = LayoutInflater.from(context)
    private var mIsDeleteMode = false

    /**
     * True as soon as one item is checked; false for an empty list.
     */
    val hasDeleteCheck: Boolean
        get() {
            return mItems.any { it.deleteCheck }
        }

    /**
     * Clears every check both when entering and when leaving delete mode, so a new session always
     * starts with nothing selected.
     */
    fun setDeleteMode(deleteMode: Boolean) {
        mIsDeleteMode = deleteMode
        mItems.forEach { it.deleteCheck = false }
        notifyDataSetChanged()
    }

    /**
     * Replaces the whole list and redraws everything, because clear() on its own sends no change
     * notice.
     */
    fun update(items: List<Item>) {
        clear()
        mItems.addAll(items)
        notifyDataSetChanged()
    }

    /**
     * indexOf compares with equals, which for the data classes covers only their constructor
     * values; deleteCheck is not among them, so a toggled item still matches its row.
     */
    fun update(item: Item) {
        val pos = mItems.indexOf(item)
        notifyItemChanged(pos)
    }

    fun clear() {
        mItems.clear()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // The view holder type is decided by the first item; the list holds a single kind of item
        val item = mItems[0]
        // getItemViewType is not overridden, so every row has the same view type and this holder
        // serves the whole list.
        return when {
            item is CouponItem -> CouponViewHolder(
                mLayoutInflater.inflate(R.layout.bookmark_memo_coupon_list_item, parent, false)
            )
            item is PickupItem -> PickupViewHolder(
                mLayoutInflater.inflate(R.layout.bookmark_memo_pickup_list_item, parent, false)
            )
            item is RecipeItem -> RecipeViewHolder(
                mLayoutInflater.inflate(R.layout.bookmark_memo_recipe_list_item, parent, false)
            )
            else -> ChirashiViewHolder(
                mLayoutInflater.inflate(R.layout.bookmark_memo_chirashi_list_item, parent, false)
            )
        }
    }

    override fun getItemCount(): Int = mItems.size

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        val data = mItems[position]

        // Each cast relies on the holder kind matching the item kind, which onCreateViewHolder
        // ensures only while the list holds a single item kind.
        if (viewHolder is ChirashiViewHolder) {
            onBindChirashiViewHolder(viewHolder, data as ChirashiItem)
        } else if (viewHolder is CouponViewHolder) {
            onBindCouponViewHolder(viewHolder, data as CouponItem, position)
        } else if (viewHolder is PickupViewHolder) {
            onBindPickupViewHolder(viewHolder, data as PickupItem, position)
        } else if (viewHolder is RecipeViewHolder) {
            onBindRecipeViewHolder(viewHolder, data as RecipeItem, position)
        }

        // RecipeViewHolder and RecipeItem are not Basic types, so recipe rows skip the shop icon
        // and name.
        if (viewHolder is BasicViewHolder && data is BasicItem) {
            if (data.shopIcon == null) {
                viewHolder.shopIcon.setImageResource(R.drawable.memo_shop_icon_error_bg)
            } else {
                ImageUtil.loadMemoShopIcon(viewHolder.shopIcon, data.shopIcon!!, getDp(30))
            }
            viewHolder.shopName.text = data.shopName
        }

        // Without a URL, the error drawable is stretched to fill the thumbnail.
        if (data.thumb == null) {
            viewHolder.thumbnail.scaleType = ImageView.ScaleType.FIT_XY
            viewHolder.thumbnail.setImageResource(data.errorResId)
        } else {
            // MATRIX is set before loading so that topCrop can place the image by matrix once it
            // arrives; recipes switch to CENTER_CROP instead.
            viewHolder.thumbnail.scaleType = ImageView.ScaleType.MATRIX
            ImageUtil.loadDrawable(
                viewHolder.thumbnail,
                data.thumb!!,
                data.errorResId) { drawable ->

                if (drawable == null) {
                    viewHolder.thumbnail.scaleType = ImageView.ScaleType.FIT_XY
                } else {
                    if (viewHolder is RecipeViewHolder) {
                        viewHolder.thumbnail.scaleType = ImageView.ScaleType.CENTER_CROP
                    } else {
                        // Posted so the crop runs later on the UI thread, when the item and
                        // thumbnail sizes passed to topCrop have been measured.
                        viewHolder.thumbnail.post {
                            viewHolder.thumbnail.topCrop(
                                viewHolder.itemView.width,
                                drawable.intrinsicWidth,
                                viewHolder.thumbnail.height,
                                drawable.intrinsicHeight
                            )

                        }
                    }
                }
            }
        }

        // Redrawn on each bind because holders are recycled and may still show another item's
        // state.
        if (data.deleteCheck) {
            viewHolder.delecteCheck.setImageResource(R.drawable.icon_checkbox04)

        } else {
            viewHolder.delecteCheck.setImageResource(R.drawable.icon_checkbox03)
        }

        if (mIsDeleteMode) {
            viewHolder.deleteModeArea.visibility = View.VISIBLE
        } else {
            viewHolder.deleteModeArea.visibility = View.GONE
        }

        // Listeners are reset on each bind so that they capture the item now at this position
        // rather than one bound earlier.
        viewHolder.deleteModeArea.setOnClickListener { mOnDeleteCheckClicked(this, data) }

        viewHolder.itemView.setOnClickListener { mOnItemClicked(data) }
    }

    private fun onBindRecipeViewHolder(viewHolder: RecipeViewHolder, item: RecipeItem, position: Int) {
        viewHolder.title.text = item.title
        prepareGridItemMargin(viewHolder.itemView, position)
    }

    private fun onBindChirashiViewHolder(viewHolder: ChirashiViewHolder, item: ChirashiItem) {
        viewHolder.chirashiInfo.text = item.title
    }

    private fun onBindPickupViewHolder(viewHolder: PickupViewHolder, item: PickupItem, position: Int) {
        viewHolder.title.text = item.title
        viewHolder.limitedInfo.text = item.limitedInfo
        // Example: excludingTax "" and includingTax "" hides all four price views; the block at
        // the tax-label check below still runs and sets the 税込 label, but it stays hidden.
        if (TextUtils.isEmpty(item.excludingTax) && TextUtils.isEmpty(item.includingTax)) {
            // 税別も税込もない場合は領域を空にする
            viewHolder.includingOrExcludingTaxPrice.visibility = View.INVISIBLE
            viewHolder.includingTaxPrice.visibility = View.INVISIBLE
            viewHolder.taxLabel.visibility = View.INVISIBLE
            viewHolder.priceUnit.visibility = View.INVISIBLE
        } else {
            // 税別か税込があれば表示
            viewHolder.includingOrExcludingTaxPrice.visibility = View.VISIBLE
            viewHolder.includingTaxPrice.visibility = View.VISIBLE
            viewHolder.taxLabel.visibility = View.VISIBLE
            viewHolder.priceUnit.visibility = View.VISIBLE
        }

        if (TextUtils.isEmpty(item.limitedInfo)) {
            // ここは指定があれば必ず表示
            viewHolder.limitedInfo.visibility = View.GONE
        } else {
            viewHolder.limitedInfo.visibility = View.VISIBLE
        }

        // Example: excludingTax "" with includingTax "300" shows makePrice("300") under the 税込
        // label, and the second price line is hidden.
        if (TextUtils.isEmpty(item.excludingTax)) {
            // 税別の設定がなければ税込のみ
            viewHolder.taxLabel.text = "税込"
            viewHolder.includingOrExcludingTaxPrice.text = Common.makePrice(item.includingTax, "")
            viewHolder.includingTaxPrice.visibility = View.INVISIBLE
        } else {
            // 税別＋税込の設定があれば税別に表示
            viewHolder.taxLabel.text = "税別"
            viewHolder.includingOrExcludingTaxPrice.text = Common.makePrice(item.excludingTax, "")
            // Example: excludingTax "280" with includingTax "" shows 280 as the main price under
            // 税別; the second line gets text but is hidden by the check below.
            viewHolder.includingTaxPrice.text = viewHolder.itemView.resources.getString(
                R.string.bookmark_memo_pickup_including_price,
                Common.makePrice(item.includingTax, "")
            )
            if (item.includingTax.isEmpty()) {
                viewHolder.includingTaxPrice.visibility = View.INVISIBLE
            } else {
                viewHolder.includingTaxPrice.visibility = View.VISIBLE
            }
        }
        prepareGridItemMargin(viewHolder.itemView, position)
    }

    private fun onBindCouponViewHolder(viewHolder: CouponViewHolder, item: CouponItem, position: Int) {
        viewHolder.title.text = item.title
        viewHolder.expired.text = viewHolder.expired.resources.getString(
            R.string.bookmark_memo_coupon_expired,
            item.expired
        )
        prepareGridItemMargin(viewHolder.itemView, position)
    }

    /**
     * Alternates side margins by index parity for a two-across layout: position 2 gets 20 on the
     * left and 8 on the right, and position 3 gets 8 and 20. Top and bottom margins are kept. The
     * cast needs the parent to supply margin layout params. Chirashi rows never call this.
     */
    private fun prepareGridItemMargin(itemView: View, position: Int) {
        val params = itemView.layoutParams as ViewGroup.MarginLayoutParams
        if (position % 2 == 0) {
            params.setMargins(
                getDp(20),
                params.topMargin,
                getDp(8),
                params.bottomMargin
            )
        } else {
            params.setMargins(
                getDp(8),
                params.topMargin,
                getDp(20),
                params.bottomMargin
            )
        }
    }

    /**
     * Base of all row data. deleteCheck is the only mutable field; setDeleteMode and the delete
     * callback's caller change it in place.
     */
    abstract class Item(open val id: Int,
                        open val contentId: Long,
                        open val thumb: String?,
                        open val title:String,
                        var deleteCheck: Boolean = false,
                        @DrawableRes open val errorResId: Int
    )

    /**
     * Adds the shop header fields. errorResId defaults to bookmark_error_thumbnail unless a
     * subclass passes its own.
     */
    abstract class BasicItem(
        open val shopId: String,
        open val shopName: String,
        open val shopIcon: String?,
        override val id: Int,
        override val contentId: Long,
        override val thumb: String?,
        override val title: String,
        @DrawableRes override val errorResId: Int = R.drawable.bookmark_error_thumbnail) :
        Item(id, contentId, thumb, title, false, errorResId)

    /**
     * Passes -1 as errorResId; it is not overridden here, so bind uses that value whenever this
     * item's thumbnail falls back.
     */
    data class ChirashiItem(
        override val id: Int,
        override val contentId: Long,
        override val shopId: String,
        override val shopName: String,
        override val shopIcon: String?,
        override val thumb: String?,
        override val title: String
    ) : BasicItem(shopId, shopName, shopIcon, id, contentId, thumb, title, -1)

    /**
     * Has no shop fields, so it pairs with RecipeViewHolder, which also has no shop header.
     */
    data class RecipeItem(
        override val id: Int,
        override val contentId: Long,
        override val thumb: String?,
        override val title: String
    ) : Item(id, contentId, thumb, title, false, R.drawable.bookmark_error_thumbnail)


    /**
     * expired is inserted into the bookmark_memo_coupon_expired string when bound.
     */
    data class CouponItem(
        override val id: Int,
        override val contentId: Long,
        override val shopId: String,
        override val shopName: String,
        override val shopIcon: String?,
        override val thumb: String?,
        override val title: String,
        val expired: String
    ) : BasicItem(shopId, shopName, shopIcon, id, contentId, thumb, title)

    /**
     * Prices are strings; an empty string means no price, as the empty-string checks in
     * onBindPickupViewHolder test.
     */
    data class PickupItem(
        override val id: Int, override val contentId: Long, override val shopId: String, override val shopName: String,
        override val shopIcon: String?, override val thumb: String?, override val title: String,
        val excludingTax: String, val includingTax: String, val limitedInfo: String) : BasicItem(shopId, shopId, shopName, id, contentId, thumb, title)

    /**
     * Every row layout must contain the thumbnail, deleteModeArea and shopCheck ids, or
     * findViewById fails here when the holder is created.
     */
    open class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val thumbnail: ImageView = itemView.findViewById(R.id.thumbnail)

        val deleteModeArea: View = itemView.findViewById(R.id.deleteModeArea)
        val delecteCheck: AppCompatImageView = itemView.findViewById(R.id.shopCheck)
    }

    /**
     * Layouts for coupon, pickup and chirashi rows must also provide shopIcon and shopName.
     */
    open class BasicViewHolder(itemView: View) : ViewHolder(itemView) {
        val shopIcon: ImageView = itemView.findViewById(R.id.shopIcon)
        val shopName: TextView = itemView.findViewById(R.id.shopName)
    }

    class ChirashiViewHolder(itemView: View) : BasicViewHolder(itemView) {
        val chirashiInfo: TextView = itemView.findViewById(R.id.chirashiInfo)
    }

    class PickupViewHolder(itemView: View) : BasicViewHolder(itemView) {
        val title: TextView = itemView.findViewById(R.id.pickupInfo)
        val limitedInfo: TextView = itemView.findViewById(R.id.limitedInfo)
        val includingOrExcludingTaxPrice: TextView = itemView.findViewById(R.id.includingOrExcludingTaxPrice)
        val includingTaxPrice: TextView = itemView.findViewById(R.id.includingTaxPrice)
        val taxLabel: TextView = itemView.findViewById(R.id.taxLabel)
        /**
         * Bound to the metaUnit id and only shown or hidden together with the price views.
         */
        val priceUnit: TextView = itemView.findViewById(R.id.metaUnit)

    }

    class RecipeViewHolder(itemView: View) : ViewHolder(itemView) {
        val title: TextView = itemView.findViewById(R.id.title)
    }

    class CouponViewHolder(itemView: View) : BasicViewHolder(itemView) {
        val title: TextView = itemView.findViewById(R.id.title)
        val expired: TextView = itemView.findViewById(R.id.expired)
    }
}
