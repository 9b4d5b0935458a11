/*
 * Adapts a list of SearchShop results to a RecyclerView, and shows a single loading row while the
 * list is empty. load and clear replace the backing list and send change notifications. Binding
 * fills in the name, the address, the favorite star, the logo or category icon, and up to three
 * preview images. The preview images are sized from the RecyclerView width, which is captured
 * asynchronously after attach. Taps are handed back through the two constructor callbacks.
 */
package com.welterel.shufoo.android.viewparts.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView
import com.welterel.shufoo.android.R
import com.welterel.shufoo.android.entities.SearchShop
import com.welterel.shufoo.android.extension.getDp
import com.welterel.shufoo.android.extension.topCrop
import com.welterel.shufoo.android.util.ImageUtil
import com.welterel.shufoo.android.viewparts.adapter.holder.LoadingViewHolder

/**
 * The favorite callback gets the shop and the desired new state, which is the inverse of the state
 * captured when the row was bound.
 */
class ShopSearchShopRecyclerAdapter(
        context: Context,
        private val onFavBtnClicked: (SearchShop, Boolean) -> Unit,
        private val onItemClicked: (SearchShop) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        private const val VIEW_TYPE_LOADING = 0
        private const val VIEW_TYPE_SHOP = 1
    }

    class ShopViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val itemLayout: LinearLayout = itemView.findViewById(R.id.itemLayout)
        val noImageHasAnyContentTicker: View = itemView.findViewById(R.id.noImageHasAnyContentTicker)
        val noImageHasAnyContent: View = itemView.findViewById(R.id.noImageHasAnyContent)
        val imageArea: View = itemView.findViewById(R.id.imageArea)
        val iconView: ImageView = itemView.findViewById(R.id.shopIcon)
        val shopName: TextView = itemView.findViewById(R.id.shopName)
        val favButton: AppCompatImageButton = itemView.findViewById(R.id.favBtn)
        val address: TextView = itemView.findViewById(R.id.shopAddress)
        val imageLeftArea: View = itemView.findViewById(R.id.imageLeft)
        val imageLeft: AppCompatImageView = imageLeftArea.findViewById(R.id.image)
        val imageLeftTicker: View = imageLeftArea.findViewById(R.id.ticker)
        val imageCenterArea: View = itemView.findViewById(R.id.imageCenter)
        val imageCenter: AppCompatImageView = imageCenterArea.findViewById(R.id.image)
        val imageCenterTicker: View = imageCenterArea.findViewById(R.id.ticker)
        val imageRightArea: View = itemView.findViewById(R.id.imageRight)
        val imageRight: AppCompatImageView = imageRightArea.findViewById(R.id.image)
        val imageRightTicker: View = imageRightArea.findViewById(R.id.ticker)
    }

    private val items = ArrayList<SearchShop>()
    /**
     * A read-only view over the same backing list, so it reflects every later load or clear.
     */
    val shopList: List<SearchShop> = items
    private val layoutInflater: LayoutInflater = LayoutInflater.from(context)
    /**
     * Holds -1 until the runnable posted in onAttachedToRecyclerView runs, so rows bound before
     * then compute image widths from -1.
     */
    private var width = -1


    fun clear() {
        items.clear()
        notifyDataSetChanged()
    }

    /**
     * The new list's contents are copied into the backing list. If the count is unchanged, for
     * example 10 shops replaced by 10, only positions 0 to 9 are rebound. Any change in count
     * triggers a full refresh.
     */
    fun load(shopList: List<SearchShop>) {
        val itemCount = items.size
        items.clear()
        items.addAll(shopList)
        if (itemCount == shopList.size) {
            notifyItemRangeChanged(0, shopList.size)
        } else {
            notifyDataSetChanged()
        }
    }

    /**
     * With no shops, only the loading row exists, and it gets the default id from super. Shop rows
     * use the hash of their SearchShop.
     */
    override fun getItemId(position: Int): Long {
        return if (items.isEmpty()) {
            super.getItemId(position)
        } else {
            items[position].hashCode().toLong()
        }
    }

    /**
     * The view type depends on emptiness rather than on position, because an empty list has
     * exactly one row, the loading row at position 0.
     */
    override fun getItemViewType(position: Int): Int {
        return if (items.isEmpty()) {
            VIEW_TYPE_LOADING
        } else {
            VIEW_TYPE_SHOP
        }
    }

    /**
     * Posting defers reading the width until the RecyclerView has been laid out, since its width
     * is not yet known at attach time.
     */
    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        recyclerView.post {
            width = recyclerView.width
        }
        super.onAttachedToRecyclerView(recyclerView)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == VIEW_TYPE_LOADING) {
            LoadingViewHolder(layoutInflater.inflate(R.layout.loading_shop_search_shop_list_item, parent, false))
        } else {
            ShopViewHolder(layoutInflater.inflate(R.layout.shop_search_shop_list_item, parent, false))
        }
    }

    /**
     * The loading row shows static content and needs no binding.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is LoadingViewHolder) {
            return
        } else {
            onShopsViewHolder(holder as ShopViewHolder, position)
        }
    }

    /**
     * Each step below first resets the views it touches, because holders are recycled between
     * shops.
     */
    private fun onShopsViewHolder(holder: ShopViewHolder, position: Int) {
        // The shop is read by the position argument, which is valid at bind time.
        val item = items[position]

        holder.let {
            it.shopName.text = item.name
            it.address.text = item.connectedAddress

            val isFavorite = item.isFavorite
            if (isFavorite) {
                it.favButton.setImageResource(R.drawable.shop_search_star_on)
            } else {
                it.favButton.setImageResource(R.drawable.shop_search_star_off)
            }
            it.itemLayout.setOnClickListener {
                onItemClicked(item)
            }
            // The star image is not switched here; it only changes when the row is bound again
            // with updated data.
            it.favButton.setOnClickListener {
                onFavBtnClicked(item, !isFavorite)
            }
            this@ShopSearchShopRecyclerAdapter.setCategoryIcon(it.iconView, item)
            // The tag records which shop this holder currently shows. The bitmap callback checks
            // it by identity, so a holder recycled for another shop before the download finishes
            // keeps the newer shop's icon.
            it.iconView.tag = item
            // A logo download is attempted when the shop has a logo or a category icon. A bitmap
            // that arrives replaces the category icon and drops its padding; otherwise the icon is
            // cleared.
            if (!item.hasNotLogo || item.categoryIconResId != null) {
                val context = it.iconView.context
                ImageUtil.loadBitmap(context, item.logoUrl) { bitmap ->
                    if (bitmap != null && it.iconView.tag === item) {
                        it.iconView.setImageBitmap(ImageUtil.createLogoBitmap(bitmap, getDp(35)))
                        it.iconView.setPadding(0, 0, 0, 0)
                    }
                }
            } else {
                it.iconView.setImageBitmap(null)
            }
            val images = item.images

            // All three states start hidden, so a recycled row never keeps the previous shop's
            // content block.
            it.noImageHasAnyContentTicker.visibility = View.GONE
            it.noImageHasAnyContent.visibility = View.GONE
            it.imageArea.visibility = View.GONE
            // Content without images shows the placeholder block, plus its ticker if there is
            // something new. Any images show the image area. Otherwise both stay hidden.
            when {
                item.hasAnyContentButNoImage -> {
                    it.noImageHasAnyContent.visibility = View.VISIBLE
                    if (item.hasNew) {
                        it.noImageHasAnyContentTicker.visibility = View.VISIBLE
                    }
                }
                images.isNotEmpty() -> {
                    it.imageArea.visibility = View.VISIBLE
                }
            }

            // The slots and tickers start hidden, and the image-count checks below reveal only as
            // many as there are images.
            it.imageLeftArea.visibility = View.GONE
            it.imageCenterArea.visibility = View.GONE
            it.imageRightArea.visibility = View.GONE
            it.imageLeftTicker.visibility = View.GONE
            it.imageCenterTicker.visibility = View.GONE
            it.imageRightTicker.visibility = View.GONE

            // 横方向の幅を画像枚数分で割る。
            var imageItemWidth = width - getDp(20)
            // One image, or any count other than 2 or 3, keeps the full width. For example, if
            // width is 1080 and getDp(20) and getDp(2) give 60 and 6, three images each get (1080
            // - 60) / 3 - 6 = 334.
            when(images.size) {
                2 -> {
                    imageItemWidth = imageItemWidth / 2
                }

                3 -> {
                    imageItemWidth = imageItemWidth / 3
                }
            }

            // 各画像の幅から余白分を差し引く
            imageItemWidth = imageItemWidth - getDp(2)

            // Each slot crops its drawable to the computed width and the fixed image-area height.
            // If loading fails, the drawable is null and null intrinsic sizes are passed to
            // topCrop.
            if (images.isNotEmpty()) {
                it.imageLeftArea.visibility = View.VISIBLE
                ImageUtil.loadDrawable(it.imageLeft, images[0].imageUrl) { drawable ->
                    it.imageLeft.topCrop(imageItemWidth, drawable?.intrinsicWidth,
                            it.imageLeft.resources.getDimensionPixelOffset(R.dimen.shop_search_list_image_area_height),
                            drawable?.intrinsicHeight)
                }
                it.imageLeftTicker.visibility = images[0].tickerVisibility
            }

            if (images.size > 1) {
                it.imageCenterArea.visibility = View.VISIBLE
                ImageUtil.loadDrawable(it.imageCenter, images[1].imageUrl) { drawable ->
                    it.imageCenter.topCrop(imageItemWidth, drawable?.intrinsicWidth,
                            it.imageCenter.resources.getDimensionPixelOffset(R.dimen.shop_search_list_image_area_height),
                            drawable?.intrinsicHeight)
                }
                it.imageCenterTicker.visibility = images[1].tickerVisibility
            }

            // Only the first three images are shown; any further entries in images are ignored.
            if (images.size > 2) {
                it.imageRightArea.visibility = View.VISIBLE
                ImageUtil.loadDrawable(it.imageRight, images[2].imageUrl) { drawable ->
                    it.imageRight.topCrop(imageItemWidth, drawable?.intrinsicWidth,
                            it.imageRight.resources.getDimensionPixelOffset(R.dimen.shop_search_list_image_area_height),
                            drawable?.intrinsicHeight)
                }
                it.imageRightTicker.visibility = images[2].tickerVisibility
            }
        }
    }

    /**
     * Returns 1 for an empty list so that the loading row has a position.
     */
    override fun getItemCount(): Int {
        return if (items.isEmpty()) 1 else items.size
    }

    /**
     * A category icon is drawn inset by 6dp on each side. Without one, the view is cleared and its
     * padding reset, so a recycled holder loses the previous shop's icon.
     */
    private fun setCategoryIcon(iconView: ImageView, item: SearchShop) {
        item.categoryIconResId?.let {
            iconView.setImageResource(it)
            iconView.setPadding(getDp(6), getDp(6), getDp(6), getDp(6))
        } ?: run {
            iconView.setImageBitmap(null)
            iconView.setPadding(0, 0, 0, 0)
        }
    }
}
