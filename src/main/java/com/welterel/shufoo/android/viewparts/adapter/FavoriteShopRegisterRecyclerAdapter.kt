/*
 * Shows a list of shops in a RecyclerView, each row with its name, a distance and category line, a
 * favorite checkbox image and an icon. load replaces the backing list and forces a full rebind.
 * onBindViewHolder fills a row from mItems and passes the row's Item to the supplied callback when
 * the row is tapped. The icon is first set from the category resource and may then be replaced by
 * a logo loaded asynchronously, with the view's tag tying each load to the item it was started
 * for.
 */
package com.welterel.shufoo.android.viewparts.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.welterel.shufoo.android.R
import com.welterel.shufoo.android.extension.getDp
import com.welterel.shufoo.android.util.ImageUtil

class FavoriteShopRegisterRecyclerAdapter (context: Context, private val onItemClicked: (item: Item) -> Unit) : RecyclerView.Adapter<FavoriteShopRegisterRecyclerAdapter.ShopViewHolder>() {

    // -------------------------------------------------------------------------
    // DataItem
    // -------------------------------------------------------------------------
    data class Item(
        val shopId: String,
        val logoUrl: String,
        val shopName: String,
        val zipcode: String?,
        val address1: String?,
        val address2: String?,
        val address3: String?,
        val distance: Int,
        val categoryId: String,
        val categoryName: String,
        val categoryIconResId: Int?,
        var isFavorite: Boolean
    ) {
        /**
         * Example: distance 250 with categoryName "Food" gives "250m / Food".
         */
        val info: String get() { return "${distance}m / $categoryName" }
        /**
         * True only for an empty URL; logoUrl is non-null, so there is no null case.
         */
        val hasNotLogo: Boolean get() { return logoUrl.isEmpty() }
    }

    // -------------------------------------------------------------------------
    // ViewHolder
    // -------------------------------------------------------------------------
    class ShopViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val itemLayout: View = itemView.findViewById(R.id.itemLayout)
        val iconView: ImageView = itemView.findViewById(R.id.shopIcon)
        val shopName: TextView = itemView.findViewById(R.id.shopName)
        val favButton: ImageView = itemView.findViewById(R.id.favBtn)
        val shopInfo: TextView = itemView.findViewById(R.id.shopInfo)
    }

    // -------------------------------------------------------------------------
    // Fields
    // -------------------------------------------------------------------------
    private val mLayoutInflater = LayoutInflater.from(context)
    /**
     * Holds the caller's Item objects, so a changed isFavorite on them shows once the row is bound
     * again.
     */
    private val mItems = ArrayList<Item>()

    //--------------------------------------------------------------------------
    // public function
    //--------------------------------------------------------------------------
    fun load(items: List<Item>) {
        // Clearing first keeps old rows from surviving a reload, and notifyDataSetChanged makes
        // every visible row rebind.
        this.mItems.clear()
        this.mItems.addAll(items)
        this.notifyDataSetChanged()
    }

    // -------------------------------------------------------------------------
    // override function
    // -------------------------------------------------------------------------
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ShopViewHolder {
        val view = mLayoutInflater.inflate(R.layout.favorite_shop_register_shop_list_item, parent, false)
        return ShopViewHolder(view)
    }

    override fun onBindViewHolder(holder: ShopViewHolder, position: Int) {
        val item = mItems[position]
        holder.shopName.text = item.shopName
        holder.shopInfo.text = item.info

        // The filled or empty checkbox drawable follows the item's current isFavorite value.
        if (item.isFavorite) {
            holder.favButton.setImageResource(R.drawable.icon_checkbox04)
        } else {
            holder.favButton.setImageResource(R.drawable.icon_checkbox03)
        }

        setCategoryIcon(holder.iconView, item)
        // A recycled holder gets a new tag, so a logo finishing later for the previous item fails
        // the identity check below and is dropped.
        holder.iconView.tag = item

        // The load is skipped only when there is neither a logo URL nor a category icon.
        if (item.hasNotLogo && item.categoryIconResId == null) {
            holder.iconView.setImageBitmap(null)
        } else {
            ImageUtil.loadBitmap(holder.iconView.context, item.logoUrl) { bitmap ->
                if (bitmap != null && holder.iconView.tag === item) {
                    // The logo replaces the category icon, so the 6dp padding used for that icon
                    // is reset.
                    holder.iconView.setImageBitmap(ImageUtil.createLogoBitmap(bitmap, getDp(35)))
                    holder.iconView.setPadding(0, 0, 0, 0)
                }
            }
        }

        // The listener is set again on each bind so a recycled row reports its current item.
        holder.itemLayout.setOnClickListener {
            onItemClicked(item)
        }
    }

    override fun getItemCount(): Int {
        return mItems.size
    }

    // -------------------------------------------------------------------------
    // local function
    // -------------------------------------------------------------------------
    private fun setCategoryIcon(iconView: ImageView, item: Item) {
        val id = item.categoryIconResId
        // A category icon is drawn with 6dp padding on every side; without one, the image and
        // padding are cleared so a recycled view does not keep the previous row's icon.
        if (id != null) {
            iconView.setImageResource(id)
            iconView.setPadding(getDp(6), getDp(6), getDp(6), getDp(6))
        } else {
            iconView.setImageBitmap(null)
            iconView.setPadding(0, 0, 0, 0)
        }
    }
}
