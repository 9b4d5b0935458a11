/*
 * Abstract holder adding nothing to RecyclerView.ViewHolder; TSiteViewHolder extends it.
 */
package com.welterel.shufoo.android.viewparts.adapter.holder

import android.view.View

import androidx.recyclerview.widget.RecyclerView

abstract class BaseViewHolder(view: View) : RecyclerView.ViewHolder(view) {
}
