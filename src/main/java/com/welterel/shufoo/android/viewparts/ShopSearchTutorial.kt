/*
 * Shows a two-step tutorial overlay that cuts highlight holes over parts of the screen below it.
 * show() stores the end callback, insets the two highlight rectangles, routes clicks on the step
 * views, the next label and the overlay itself to onClick, and reveals step one. draw() paints the
 * children, then clears a rounded hole at the rectangle of whichever step is visible. A click
 * while step one is visible moves to step two. Any other click hides everything and calls the end
 * callback. sendScreenLog reports whichever step is visible.
 */
package com.welterel.shufoo.android.viewparts

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.welterel.shufoo.android.R
import com.welterel.shufoo.android.extension.getDp
import com.welterel.shufoo.android.util.AnalyticsLogger

class ShopSearchTutorial @JvmOverloads
constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : LinearLayout(context, attrs, defStyleAttr), View.OnClickListener{

    private val paint = Paint()

    private var mT2: View? = null
    private var mT2Pos: Rect? = null

    private var mT3: View? = null
    private var mT3Pos: Rect? = null

    private var mNext: TextView? = null

    private var mOnEnd: (() -> Unit)? = null


    /**
     * 表示中のチュートリアルのスクリーンログを送信する
     */
    fun sendScreenLog(){
        if(mT2?.visibility == View.VISIBLE){
            AnalyticsLogger.sendShopSearchTutorial1ScreenLog(context)
        }else if(mT3?.visibility == View.VISIBLE){
            AnalyticsLogger.sendShopSearchTutorial2ScreenLog(context)
        }
    }


    /**
     * チュートリアルを表示する
     *
     * @param t2Pos t2の強調表示領域
     * @param t3Pos t3の強調表示領域
     * @param onEnd 終了通知
     */
    fun show(t2Pos: Rect, t3Pos: Rect, onEnd: () -> Unit) {

        // スクリーンログ送信
        AnalyticsLogger.sendShopSearchTutorial1ScreenLog(context)

        mOnEnd = onEnd

        // ショップサーチウィンドウのオーバーレイする。
        visibility = VISIBLE

        // 矩形の場所を計算する。
        mT2Pos = t2Pos.apply { set(left + getDp(5), top, right - getDp(5), bottom) }
        // apply changes the caller's Rect objects in place, so the Rects passed in keep the inset;
        // t2 loses getDp(5) on each side and t3 moves in getDp(5) on the left and getDp(2) on the
        // other sides.
        mT3Pos = t3Pos.apply { set(left + getDp(5), top + getDp(2), right - getDp(2), bottom - getDp(2)) }

        mT2 = findViewById<View>(R.id.t2)?.apply {
            setOnClickListener(this@ShopSearchTutorial)
        }
        mT3 = findViewById<View>(R.id.t3)?.apply {
            setOnClickListener(this@ShopSearchTutorial)
        }

        mNext = findViewById<TextView>(R.id.next)?.apply {
            setOnClickListener(this@ShopSearchTutorial)
        }

        mT2?.visibility = VISIBLE

        val arrow1 = findViewById<View>(R.id.arrow1)
        val text1 = findViewById<View>(R.id.text1)

        // Arrow and text sit getDp(40) below step one's highlight; the !! relies on mT2Pos being
        // set a few lines above.
        arrow1.y = mT2Pos!!.bottom.toFloat() + getDp(40)
        text1.y = mT2Pos!!.bottom.toFloat() + getDp(40)

        // エリア外をタップするとイベント終了
         setOnClickListener(this)
    }


    override fun draw(canvas: Canvas) {
        super.draw(canvas)
        // The CLEAR transfer mode wipes pixels in this view's own layer, so the rounded rectangles
        // become transparent holes instead of black shapes.
        setLayerType(View.LAYER_TYPE_HARDWARE, null) // caution : this scope

        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
        paint.setAntiAlias(true)

        // Corner radii are raw pixels, 100 for step one and 60 for step two.
        if(mT2 != null && mT2!!.visibility == View.VISIBLE && mT2Pos != null){
            canvas.drawRoundRect(RectF(mT2Pos), 100.0f, 100.0f, paint)
        }

        if(mT3 != null && mT3!!.visibility == View.VISIBLE && mT3Pos != null){
            canvas.drawRoundRect(RectF(mT3Pos), 60.0f, 60.0f, paint)
        }

    }


    override fun onClick(v: View?) {

        // Only step one being visible advances the tutorial; a click during step two, on the next
        // label or on the outer overlay falls through to closing.
        if(mT2 != null && mT2!!.visibility == View.VISIBLE){
            mT2?.visibility = View.GONE
            mT3?.visibility = View.VISIBLE

            AnalyticsLogger.sendShopSearchTutorial2ScreenLog(context)
            mNext?.text = "閉じる"
        }else{

            mT2?.visibility = View.GONE
            mT3?.visibility = View.GONE

            // The overlay is hidden before the callback runs, so the parent sees it already gone.
            visibility = View.GONE

            // 親ViewへTutorialの終了を通知
            mOnEnd?.let {
                it()
            }
        }
    }

}
