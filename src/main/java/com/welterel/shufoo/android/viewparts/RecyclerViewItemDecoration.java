/*
 * Draws a divider under each RecyclerView item using the theme's list divider drawable.
 * getItemOffsets reserves room below every item and tints the drawable from a ColorTag held in the
 * item view's tag. onDraw then paints the divider into that space, across the list's width inside
 * its padding.
 */
package com.welterel.shufoo.android.viewparts;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.welterel.shufoo.android.R;

/**
 * RecyclerViewのItemDecorationの実装
 */
public class RecyclerViewItemDecoration extends RecyclerView.ItemDecoration {

    // 背景色の種類を設定
    public enum ColorTag {
        /**
         * Each value holds a color resource id, which getItemOffsets resolves to a colour.
         */
        NONE(R.color.transparent),
        SEARCH_SHOP_BACKGROUND_COLOR(R.color.shopListBackGroundColor);

        public final int value;

        ColorTag(int val) {
            value = val;
        }
    }

    private static final int[] ATTRS = new int[]{android.R.attr.listDivider};

    private Context mContext;

    private Drawable mDivider;

    public RecyclerViewItemDecoration(Context ctx) {
        mContext = ctx;
        // Reads the listDivider drawable from the context's theme and recycles the TypedArray
        // right after.
        final TypedArray styledAttributes = ctx.obtainStyledAttributes(ATTRS);
        mDivider = styledAttributes.getDrawable(0);
        styledAttributes.recycle();
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        drawVertical(c, parent);
    }

    private void drawVertical(Canvas c, RecyclerView parent) {
        final int left = parent.getPaddingLeft();
        final int right = parent.getWidth() - parent.getPaddingRight();

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)
                    child.getLayoutParams();
            // Starts just below the child, including its bottom margin, to line up with the bottom
            // offset reserved in getItemOffsets.
            final int top = child.getBottom() + params.bottomMargin;
            final int bottom = top + mDivider.getIntrinsicHeight();
            mDivider.setBounds(left, top, right, bottom);
            mDivider.draw(c);
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

        //View に対して指定された背景色を適応
        Object tag = view.getTag(R.string.list_divider_color);
        // The tag is keyed by a resource id. A missing tag, or a tag of any other type, falls back
        // to NONE, which is transparent.
        ColorTag color = (tag != null && tag instanceof ColorTag) ? (ColorTag)tag : ColorTag.NONE;
        int currentColor = mContext.getResources().getColor(color.value);
        // SRC replaces the divider's pixels with this colour; the filter is set on the single
        // drawable that every item shares.
        mDivider.setColorFilter(currentColor, PorterDuff.Mode.SRC);

        /* 項目のレイアウト */
        outRect.set(
                0,                                  //left
                0,                                  //top
                0,                                  //right
                mDivider.getIntrinsicHeight());     //bottom
    }
}
