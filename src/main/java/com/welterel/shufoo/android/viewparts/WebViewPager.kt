/*
 * A ViewPager whose swiping can be switched off through setPagingEnabled. While paging is
 * disabled, touch handling, interception and canScroll all return false without calling
 * ViewPager's own logic. Interception catches any IllegalArgumentException that ViewPager throws,
 * prints it and reports no interception. ChangeStatusHandler declares a callback that passes a
 * paging on/off flag.
 */
package com.welterel.shufoo.android.viewparts

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

import androidx.viewpager.widget.ViewPager

class WebViewPager : ViewPager {

    private var isPagingEnabled = true

    constructor(context: Context): super(context) { }

    constructor(context: Context, attrs: AttributeSet): super(context, attrs) { }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // The && short-circuits, so while paging is off ViewPager never receives the event.
        return this.isPagingEnabled && super.onTouchEvent(event)
    }

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        try {
            return this.isPagingEnabled && super.onInterceptTouchEvent(event)

        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
        }

        return false
    }

    override fun canScroll(v: View, checkV: Boolean, dx: Int, x: Int, y: Int): Boolean {
        return this.isPagingEnabled && super.canScroll(v, checkV, dx, x, y)
    }

    /**
     * パラメータに対してページングの有効／無効をセットする.
     *
     * @param b True if the paging should be enabled, false otherwise
     */
    fun setPagingEnabled(b: Boolean) {
        isPagingEnabled = b
    }

    override fun removeView(view: View) {
        super.removeView(view)
    }

    interface ChangeStatusHandler {

        fun setViewPagerStatus(b: Boolean)

    }

}
