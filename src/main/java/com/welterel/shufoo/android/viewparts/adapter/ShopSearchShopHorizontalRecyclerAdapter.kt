/*
 * Shows search-result shops as cards in a horizontal RecyclerView, each with name, address,
 * favorite star, category icon or logo, and up to three preview images. Callers replace the data
 * through load and may set the parent width and item margin, and both values are read again on
 * every bind. Binding takes the shop from mShopList by position and fills a recycled
 * ShopViewHolder, first resetting every image area it might have shown before. Clicks report the
 * holder's current adapterPosition and the shop captured at bind time to the two constructor
 * callbacks. Image loads finish later, and the view tag lets a late logo for an earlier shop be
 * dropped.
 */
package com.welterel.shufoo.android.viewparts.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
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
 * onFavBtnClicked receives the position, the shop and the favorite state being requested, not the
 * current one.
 */
class ShopSearchShopHorizontalRecyclerAdapter(
    context: Context,
    private val onFavBtnClicked: (Int, SearchShop, Boolean) -> Unit,
    private val onItemClicked: (Int, SearchShop) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val mShopList = mutableListOf<SearchShop>()
    private val mLayoutInflater = LayoutInflater.from(context)
    /**
     * Starts at -1 from init until setParentWidth is called, and splits into image slot widths in
     * onShopsViewHolder.
     */
    private var width: Int
    /**
     * Total gap per card, split evenly by integer division, so a margin of 15 px gives 7 px on
     * each side.
     */
    private var mItemHorizontalMargin: Int

    //アイテムの左右マージン
    fun setItemHorizontalMargin(margin: Int) {
        // No notify follows, so rows already on screen keep their old margins until they are
        // rebound.
        mItemHorizontalMargin = margin
    }

    //親Viewのwidth
    fun setParentWidth(width: Int) {
        this.width = width
    }

    fun clear() {
        // No notify is sent here, so the RecyclerView learns of the change only from a later
        // notify, such as the one load sends.
        mShopList.clear()
    }

    fun load(shopList: List<SearchShop>) {
        // Size is taken before the clear so the old and new counts can be compared.
        val beforeSize = mShopList.size
        mShopList.clear()
        mShopList.addAll(shopList)
        // Equal counts rebind every row in place, for example 5 to 5 gives range (0, 5), while 5
        // to 3 needs notifyDataSetChanged because a change range cannot add or remove rows.
        if (beforeSize == shopList.size) {
            this.notifyItemRangeChanged(0, shopList.size)
        } else {
            notifyDataSetChanged()
        }
    }

    init {
        width = -1
        mItemHorizontalMargin = getDp(15)
    }

    override fun getItemId(position: Int): Long {
        // Returns the default id for an empty list; otherwise the shop's hashCode widened to Long
        // is the id.
        if (mShopList.isEmpty()) return super.getItemId(position)
        return mShopList[position].hashCode().toLong()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = mLayoutInflater.inflate(
            R.layout.shop_search_horizontal_shop_list_item,
            parent,
            false
        )
        // viewType is ignored, and every row uses the same layout and holder.
        return ShopViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is LoadingViewHolder) return
        onShopsViewHolder(holder as ShopViewHolder, position)
    }

    private fun onShopsViewHolder(holder: ShopViewHolder, position: Int) {
        // The shop is read by the position argument, which is valid at bind time.
        val shop: SearchShop = mShopList[position]
        // Inflating with the parent gives the item the parent's layout params. Margins are set on
        // every bind because holders are recycled.
        val lp = holder.itemView.layoutParams as ViewGroup.MarginLayoutParams
        lp.leftMargin = mItemHorizontalMargin / 2
        lp.rightMargin = mItemHorizontalMargin / 2
        holder.shopName.text = shop.name
        holder.address.text = shop.connectedAddress
        holder.itemView.setOnClickListener {
            // adapterPosition is read at click time, so it follows moves made after binding, while
            // the shop stays the one captured when bound.
            onItemClicked(holder.adapterPosition, shop)
        }
        //お気に入り
        if (shop.isFavorite) {
            holder.favButton.setImageResource(R.drawable.shop_search_star_on)
        } else {
            holder.favButton.setImageResource(R.drawable.shop_search_star_off)
        }
        holder.favButton.setOnClickListener {
            // The star image does not change here; it changes only when the row is bound again
            // with updated data.
            onFavBtnClicked(holder.adapterPosition, shop, !shop.isFavorite)
        }

        // カテゴリーアイコン設定
        setCategoryIcon(holder.iconView, shop)

        // 有効判定
        val isUnuse = shop.hasNotLogo && shop.categoryIconResId == null
        // The shop is kept as the tag so the bitmap callback can check by identity that the holder
        // still shows this shop.
        holder.iconView.tag = shop
        // With no logo and no category icon the icon is cleared. Otherwise the logo URL is loaded,
        // and a bitmap that arrives replaces any category icon and removes its padding.
        if (isUnuse) {
            // 無効の場合
            holder.iconView.setImageBitmap(null)
        } else {
            val context = holder.iconView.context
            ImageUtil.loadBitmap(context, shop.logoUrl) { bitmap ->
                if (bitmap != null && holder.iconView.tag === shop) {
                    holder.iconView.setImageBitmap(ImageUtil.createLogoBitmap(bitmap, getDp(35)))
                    holder.iconView.setPadding(0, 0, 0, 0)
                }
            }
        }

        //画像状態リサイクル
        val images = shop.images
        // A recycled holder keeps its last visibilities, so each area is hidden first and then
        // shown again only when it applies.
        holder.noImageHasAnyContentTicker.visibility = View.GONE
        holder.noImageHasAnyContent.visibility = View.GONE
        holder.imageArea.visibility = View.GONE
        // The no-image content panel wins over images here, and the ticker is shown only if the
        // shop also has something new.
        if (shop.hasAnyContentButNoImage) {
            holder.noImageHasAnyContent.visibility = View.VISIBLE
            if (shop.hasNew) {
                holder.noImageHasAnyContentTicker.visibility = View.VISIBLE
            }
        } else if (images.isNotEmpty()) {
            holder.imageArea.visibility = View.VISIBLE
        }
        holder.imageLeftArea.visibility = View.GONE
        holder.imageCenterArea.visibility = View.GONE
        holder.imageRightArea.visibility = View.GONE
        holder.imageLeftTicker.visibility = View.GONE
        holder.imageCenterTicker.visibility = View.GONE
        holder.imageRightTicker.visibility = View.GONE
        // Example: width 900 with 3 images gives 300, minus getDp(2). One image, or more than
        // three, keeps the full width before that subtraction.
        var imageAreaWidth = width
        when (images.size) {
            2 -> {
                imageAreaWidth /= 2
            }
            3 -> {
                imageAreaWidth /= 3
            }
        }
        imageAreaWidth -= getDp(2) //mergin分引く
        //画像表示
        if (images.isNotEmpty()) {
            //left
            holder.imageArea.visibility = View.VISIBLE
            holder.noImage.visibility = View.GONE
            holder.imageLeftArea.visibility = View.VISIBLE
            // Drawable sizes are nullable, so a failed load passes null intrinsic sizes to
            // topCrop. The crop height comes from the shared image area dimension.
            ImageUtil.loadDrawable(holder.imageLeft, images[0].imageUrl) { drawable ->

                holder.imageLeft.topCrop(
                    imageAreaWidth,
                    drawable?.intrinsicWidth,
                    holder.imageLeft.resources.getDimensionPixelOffset(R.dimen.shop_search_list_image_area_height),
                    drawable?.intrinsicHeight
                )
            }
            // tickerVisibility is used directly as a View visibility value.
            holder.imageLeftTicker.visibility = images[0].tickerVisibility
        } else {
            holder.imageArea.visibility = View.GONE
            holder.noImage.visibility = View.VISIBLE
        }
        // Only the first three images are shown; any later entries are ignored.
        if (images.size > 1) {
            //center
            holder.imageCenterArea.visibility = View.VISIBLE
            ImageUtil.loadDrawable(holder.imageCenter, images[1].imageUrl) { drawable ->
                holder.imageCenter.topCrop(
                    imageAreaWidth,
                    drawable?.intrinsicWidth,
                    holder.imageCenter.resources.getDimensionPixelOffset(R.dimen.shop_search_list_image_area_height),
                    drawable?.intrinsicHeight
                )
            }
            holder.imageCenterTicker.visibility = images[1].tickerVisibility
        }
        if (images.size > 2) {
            //right
            holder.imageRightArea.visibility = View.VISIBLE
            ImageUtil.loadDrawable(holder.imageRight, images[2].imageUrl) { drawable ->
                holder.imageRight.topCrop(
                    imageAreaWidth,
                    drawable?.intrinsicWidth,
                    holder.imageRight.resources.getDimensionPixelOffset(R.dimen.shop_search_list_image_area_height),
                    drawable?.intrinsicHeight
                )
            }
            holder.imageRightTicker.visibility = images[2].tickerVisibility
        }
    }

    /** 要素数を返す  */
    override fun getItemCount(): Int {
        return mShopList.size
    }

    /**
     * Views are looked up once per holder. The three slots reuse one sub-layout, so image and
     * ticker are found inside each slot by the same ids.
     */
    class ShopViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val noImage: View
        val noImageHasAnyContentTicker: View
        val noImageHasAnyContent: View
        val imageArea: View
        val iconView: ImageView
        val shopName: TextView
        val favButton: AppCompatImageButton
        val address: TextView
        val imageLeftArea: View
        val imageLeft: AppCompatImageView
        val imageLeftTicker: View
        val imageCenterArea: View
        val imageCenter: AppCompatImageView
        val imageCenterTicker: View
        val imageRightArea: View
        val imageRight: AppCompatImageView
        val imageRightTicker: View

        init {
            noImage = itemView.findViewById(R.id.noImage)
            noImageHasAnyContentTicker = itemView.findViewById(R.id.noImageHasAnyContentTicker)
            noImageHasAnyContent = itemView.findViewById(R.id.noImageHasAnyContent)
            imageArea = itemView.findViewById(R.id.imageArea)
            iconView = itemView.findViewById(R.id.shopIcon)
            shopName = itemView.findViewById(R.id.shopName)
            favButton = itemView.findViewById(R.id.favBtn)
            address = itemView.findViewById(R.id.shopAddress)
            imageLeftArea = itemView.findViewById(R.id.imageLeft)
            imageLeft = imageLeftArea.findViewById(R.id.image)
            imageLeftTicker = imageLeftArea.findViewById(R.id.ticker)
            imageCenterArea = itemView.findViewById(R.id.imageCenter)
            imageCenter = imageCenterArea.findViewById(R.id.image)
            imageCenterTicker = imageCenterArea.findViewById(R.id.ticker)
            imageRightArea = itemView.findViewById(R.id.imageRight)
            imageRight = imageRightArea.findViewById(R.id.image)
            imageRightTicker = imageRightArea.findViewById(R.id.ticker)
        }
    }

    /**
     * Runs before the logo load, so the padded category icon shows until a logo bitmap arrives.
     * With no icon id, the bitmap and padding are cleared so nothing carries over from recycling.
     */
    private fun setCategoryIcon(iconView: ImageView, item: SearchShop) {
        item.categoryIconResId?.let {
            iconView.setImageResource(it)
            iconView.setPadding(
                getDp(6),
                getDp(6),
                getDp(6),
                getDp(6)
            )
        } ?: run {
            iconView.setImageBitmap(null)
            iconView.setPadding(0, 0, 0, 0)
        }
    }
}
