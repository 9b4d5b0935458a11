package com.welterel.shufoo.android.viewparts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * The WebView of every web screen. It tells its listener whether a parent pager may take the
 * horizontal swipe: false while the page itself can still scroll sideways, true once it has reached
 * its horizontal edge.
 */
public class MyCustomWebView extends WebView {

    private OnCanScrollStateChangedListener listener;

    public MyCustomWebView(Context context) {
        super(context);
    }

    public MyCustomWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(OnCanScrollStateChangedListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (listener != null && event.getAction() == MotionEvent.ACTION_DOWN) {
            listener.onCanScrollStateChanged(!(canScrollHorizontally(1) || canScrollHorizontally(-1)));
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
        if (listener != null && clampedX) {
            listener.onCanScrollStateChanged(true);
        }
    }
}
