/*
 * Lists linked point-service entries, where each item's passbook index selects the row type and
 * only the T_SITE type has a holder. For a cooperating T-site item, the point balance is fetched
 * through TSiteManager.callTPoint and stored in mPoints under a fixed key string. Later binds copy
 * the stored value into the item instead of fetching again. The adapter's callback properties are
 * copied onto each holder as it is bound, and point errors go to onPointGetError.
 */
package com.welterel.shufoo.android.viewparts.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.welterel.shufoo.android.R
import com.welterel.shufoo.android.logic.TLoginStatus
import com.welterel.shufoo.android.util.Passbook
import com.welterel.shufoo.android.util.TSiteManager
import com.welterel.shufoo.android.viewparts.adapter.holder.BaseViewHolder
import com.welterel.shufoo.android.viewparts.adapter.holder.TSiteViewHolder

class PassbookListAdapter(private val context: Context?): RecyclerView.Adapter<BaseViewHolder>() {

    private val mLayoutInflater = LayoutInflater.from(context)
    private val mItems = mutableListOf<Item>()
    /**
     * The point cache is keyed by one constant string, so it holds at most one balance, shared by
     * every item; updateAll does not clear it.
     */
    private val mPoints = hashMapOf<String, String>()

    var onDetailClick: ((Item, String) -> Unit)? = null
    var onCooperateClick: ((item: Item) -> Unit)? = null
    var onTBarcodeClick: ((v: View, item: Item)-> Unit)? = null
    var onPointGetError: ((item: Item, errorCode: Any) -> Unit)? = null

    fun updateAll(list: List<Item>) {
        mItems.clear()
        mItems.addAll(list)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        // Any view type other than the T_SITE index throws, so every item given to updateAll must
        // carry that passbook.
        return if (viewType != Passbook.T_SITE.index) {
            val msg = "存在しない連携先です viewType: $viewType"
            throw IllegalArgumentException(msg)
        }
        else {
            TSiteViewHolder(mLayoutInflater.inflate(R.layout.t_passbook_item, parent, false))
        }
    }

    override fun getItemViewType(position: Int): Int = mItems[position].passbook.index

    override fun getItemCount(): Int = mItems.size

    override fun onBindViewHolder(holder: BaseViewHolder, @SuppressLint("RecyclerView") position: Int) {
        val current = position
        val item = mItems[current]
        // Binding happens only when the holder and the item are both T-site types; any other
        // pairing leaves the holder as it was.
        if (holder is TSiteViewHolder && item is TSiteItem) {
            bindTSite(holder, item)
        }
    }

    private fun bindTSite(holder: TSiteViewHolder, item: TSiteItem) {
        if (item.isCooperation) {
            if (mPoints.containsKey("https://points.example/t/app/tpoint/balance.php")) {
                item.point = mPoints["https://points.example/t/app/tpoint/balance.php"]
            }
            else {
                context?.let {
                    val tlsc = TLoginStatus.getInstance()
                            .getTlsc(it)
                    // The result arrives in a callback, which caches the point, pushes it straight
                    // into the holder that asked for it, and passes any error code other than null
                    // or "00" to onPointGetError with the item.
                    TSiteManager.callTPoint(tlsc) { point, errorCode ->
                        mPoints["https://points.example/t/app/tpoint/balance.php"] = point
                        mPoints["https://points.example/t/app/tpoint/balance.php"]?.let {
                            holder.updatePoint(it)
                        }
                        if (errorCode != null && errorCode != "00") {
                            onPointGetError?.invoke(item, errorCode)
                        }
                    }
                }
            }
        }
        // Callbacks are copied onto the holder on every bind, so values set on the adapter after a
        // holder was created reach it at its next bind.
        holder.apply {
            onDetailClick = this@PassbookListAdapter.onDetailClick
            onCooperateClick = this@PassbookListAdapter.onCooperateClick
            onBarcodeClick = this@PassbookListAdapter.onTBarcodeClick
            bind(item)
        }
    }
}
