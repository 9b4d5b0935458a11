/*
 * A ListView that measures itself at the full height of all its rows instead of a bounded,
 * scrolling height.
 */
package com.welterel.shufoo.android.viewparts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ListView;

public class NonScrollListView extends ListView {

    public NonScrollListView(Context context) {
        super(context);
    }

    public NonScrollListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NonScrollListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    /**
     * Listviewサイズの再設定
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The shift by 2 keeps the size within the bits a MeasureSpec leaves for size, since the
        // top two bits hold the mode. AT_MOST with that large bound lets every row be measured.
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);

        ViewGroup.LayoutParams params = getLayoutParams();
        // Needs layout params, so the view must already be in a parent; the full measured height
        // is written into them.
        params.height = getMeasuredHeight();
    }
}
