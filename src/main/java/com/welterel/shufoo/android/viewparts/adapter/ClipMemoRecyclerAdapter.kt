/*
 * Shows clipped flyer memos as list rows, each built from a saved MetaMemo joined with its shop's
 * contents and a trimmed image file on disk. Item.create performs this join and returns null when
 * any piece is missing, so callers can drop such memos before handing items over. The base adapter
 * supplies the inflater and the item list. Binding fills the thumbnail, shop icon and name, and
 * sets the delete check box and delete area from each item's flags. Taps on the row and on the
 * delete area report the bound item through the two constructor callbacks.
 */
package com.welterel.shufoo.android.viewparts.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView
import com.welterel.shufoo.android.R
import com.welterel.shufoo.android.api.mapper.ShopContentsMapper
import com.welterel.shufoo.android.entities.MetaMemo
import com.welterel.shufoo.android.extension.getDp
import com.welterel.shufoo.android.extension.topCrop
import com.welterel.shufoo.android.util.ImageUtil
import com.welterel.shufoo.android.viewer.helper.TrimMemoHelper
import java.io.File

/**
 * クリッピングメモリストアダプター
 */
class ClipMemoRecyclerAdapter(
    context: Context,
    private val mOnItemClicked: (Item) -> Unit,
    private val mOnDeleteCheckClicked: (Item) -> Unit)
    : BaseMemoListAdapter<ClipMemoRecyclerAdapter.Item, ClipMemoRecyclerAdapter.ViewHolder>(context, true) {

    /**
     * ビューホルダ
     */
    class ViewHolder (itemView : View) : RecyclerView.ViewHolder(itemView) {
        val thumbnail       :   ImageView           = itemView.findViewById(R.id.thumbnail)         //サムネイル画像
        val shopIcon        :   ImageView           = itemView.findViewById(R.id.shopIcon)          //ショップアイコン
        val shopName        :   TextView            = itemView.findViewById(R.id.shopName)          //ショップ名
        val deleteModeArea  :   View                = itemView.findViewById(R.id.deleteModeArea)    //削除モードエリア
        val delecteCheck    :   AppCompatImageView  = itemView.findViewById(R.id.shopCheck)         //削除チェック
    }

    /**
     * クリッピングメモリストアイテム
     */
    data class Item(
        val thumbnail           :   File,               //サムネイル
        val metaMemo               :   MetaMemo,           //メモデータ
        val shopIcon            :   String?,            //ショップアイコン
        val shopName            :   String,             //ショップ名
        val title               :   String,             //チラシタイトル
    ) : BaseItem(false, false) {
        companion object {
            /**
             * アイテム生成
             */
            fun create(context: Context, chirashiMapper: List<ShopContentsMapper>, clipMemo: MetaMemo): Item? {
                //対象のショップチラシを取得する
                val chirashi = chirashiMapper.firstOrNull { it.shopId == clipMemo.shopId } ?: return null
                // Gives up with null if no trimmed memo files can be listed for the shop.
                val trimMemos = TrimMemoHelper.listTrimMemoByShopId(context, chirashi.shopId) ?: return null
                // Matches on the file name before its first dot: contentId "123" with trimIndex 2
                // matches "123_2.png" but not "123_20.png".
                val trimMemo  = trimMemos.firstOrNull { it.name.split(".")[0] == "${clipMemo.contentId}_${clipMemo.trimIndex}" } ?: return null
                // The flyer's contentId is turned into a string before comparing, because the memo
                // holds it as text. A shop whose chirashis is null also yields null.
                val target = chirashi.chirashis?.firstOrNull { it.contentId.toString() ==  clipMemo.contentId } ?: return null
                return Item(
                    thumbnail = trimMemo,
                    metaMemo = clipMemo,
                    shopIcon = chirashi.shopIcon,
                    shopName = chirashi.shopName,
                    title = target.title)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = mLayoutInflater.inflate(R.layout.clip_memo_list_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)

        //データを取得
        val item = mItems[position]

        //サムネイル
        ImageUtil.loadDrawable(holder.thumbnail, item.thumbnail) {
            it?.let { drawable ->
                holder.thumbnail.post {
                    // Posted so the crop reads the sizes of the laid-out row rather than those at
                    // bind time.
                    holder.thumbnail.topCrop(holder.itemView.width, drawable.intrinsicWidth, holder.thumbnail.height, drawable.intrinsicHeight)
                }
            }
        }

        //ショプアイコン
        if (item.shopIcon == null) {
            // Without an icon URL a fixed error background is shown, which also replaces any icon
            // left from a recycled row.
            holder.shopIcon.setImageResource(R.drawable.memo_shop_icon_error_bg)
        } else {
            ImageUtil.loadMemoShopIcon(holder.shopIcon, item.shopIcon, 30.getDp())
        }

        //ショップ名
        holder.shopName.text = item.shopName

        //編集モード
        //チェック
        item.let { item ->
            if (item.isDeleteChecked) {
                // Box 04 marks a checked row and 03 an unchecked one. Both branches set an image,
                // so a recycled row never keeps its old state.
                holder.delecteCheck.setImageResource(R.drawable.icon_checkbox04)
            } else {
                holder.delecteCheck.setImageResource(R.drawable.icon_checkbox03)
            }
            if (item.visibleDeleteCheck) {
                holder.deleteModeArea.visibility = View.VISIBLE
            } else {
                // GONE rather than INVISIBLE, so outside delete mode the row lays out without the
                // delete area.
                holder.deleteModeArea.visibility = View.GONE
            }
        }
        //削除チェック
        holder.deleteModeArea.setOnClickListener {
            // Listeners are set on every bind, so they hold the item now at this position rather
            // than one from an earlier use of the holder.
            mOnDeleteCheckClicked( item )
        }

        holder.itemView.setOnClickListener {
            mOnItemClicked(item)
        }
    }
}
