/*
 * Binds a TSiteItem to a card that shows points, detail and barcode buttons when the account is
 * linked, or only a link button otherwise. Taps go to nullable callbacks that are read at click
 * time, so the owner may assign them before or after bind. A callback left unset makes its tap do
 * nothing.
 */
package com.welterel.shufoo.android.viewparts.adapter.holder

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import com.welterel.shufoo.android.R
import com.welterel.shufoo.android.viewparts.adapter.Item
import com.welterel.shufoo.android.viewparts.adapter.TSiteItem

class TSiteViewHolder(view: View) : BaseViewHolder(view) {
    val logo = view.findViewById<TextView>(R.id.logo)
    var tMobile: Button = view.findViewById(R.id.t_mobile)
    var pointLayout: ViewGroup = view.findViewById(R.id.point_layout)
    var point: TextView = view.findViewById(R.id.point)
    var detail: Button = view.findViewById(R.id.detail)
    var cooperate: Button = view.findViewById(R.id.cooperate)

    var onDetailClick : ((Item, String) -> Unit)? = null
    var onCooperateClick : ((Item) -> Unit)? = null
    var onBarcodeClick : ((View, Item) -> Unit)? = null

    fun bind(item: TSiteItem) {
        logo.text = "Vポイント"
        if (item.isCooperation) {
            pointLayout.visibility = View.VISIBLE
            detail.visibility = View.VISIBLE
            cooperate.visibility = View.GONE
            tMobile.visibility = View.VISIBLE
            tMobile.setOnClickListener {onBarcodeClick?.invoke(it, item)}

            point.text = item.point
        } else {
            pointLayout.visibility = View.GONE
            detail.visibility = View.GONE
            cooperate.visibility = View.VISIBLE
            tMobile.visibility = View.INVISIBLE
            // INVISIBLE keeps the button's space, and clearing the listener stops a recycled
            // holder from firing a previous item's barcode callback.
            tMobile.setOnClickListener(null)
        }
        // Passes the point text shown at click time, which updatePoint may have changed after
        // bind, or an empty string if there is none.
        detail.setOnClickListener { onDetailClick?.invoke(item, point.text?.toString() ?: "") }
        cooperate.setOnClickListener { onCooperateClick?.invoke(item) }
    }

    fun updatePoint(tPoint: String) {
        point.text = tPoint
    }
}
