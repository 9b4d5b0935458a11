/*
 * Holds the views of the empty-result row, the message text and a layout, as public fields so an
 * adapter can fill them while binding.
 */
package com.welterel.shufoo.android.viewparts.adapter.holder;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.welterel.shufoo.android.R;

public class ZeroViewHolder extends RecyclerView.ViewHolder {
    public RelativeLayout itemLayout;
    public TextView msgZero;

    public ZeroViewHolder(@NonNull View itemView) {
        super(itemView);
        // findViewById returns null when the inflated layout lacks that id.
        itemLayout = itemView.findViewById(R.id.searchResultZeroImage);
        msgZero = itemView.findViewById(R.id.msgZero);
    }
}
