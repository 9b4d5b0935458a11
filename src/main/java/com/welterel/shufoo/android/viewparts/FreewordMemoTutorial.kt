/*
 * Full-screen overlay that, once shown, places its content panel just below a target rectangle and
 * cuts a rounded transparent hole over that rectangle. show stores the end callback and the
 * rectangle, draw erases the hole on each pass, and a click anywhere on the overlay hides it and
 * runs the callback.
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
import android.view.ViewGroup
import android.widget.RelativeLayout

import com.welterel.shufoo.android.R
import com.welterel.shufoo.android.extension.dp

// 自由記述メモタブ用選択促し画面
class FreewordMemoTutorial @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RelativeLayout(context, attrs, defStyleAttr), View.OnClickListener {
    private val mPaint = Paint()
    /**
     * Stays null until the posted block in show runs, and draw skips the hole while it is null.
     */
    private var mClipRect: Rect? = null
    private var mOnEnd: (() -> Unit)? = null
    private var mContent: ViewGroup? = null

    fun show(selectShopButtonPos: Rect,
             onEnd: () -> Unit
    ) {
        mOnEnd = onEnd

        visibility = View.VISIBLE
        mContent = findViewById(R.id.content)

        setOnClickListener(this)

        post {
            mContent?.y = selectShopButtonPos.bottom.toFloat() - 8.dp
            mContent?.x = selectShopButtonPos.left.toFloat() - 50.dp

            mClipRect = selectShopButtonPos
        }
    }

    override fun draw(canvas: Canvas) {
        super.draw(canvas)
        setLayerType(View.LAYER_TYPE_HARDWARE, null)
        // CLEAR wipes the pixels that super.draw has already drawn wherever the rounded rectangle
        // falls.
        mPaint.setXfermode(PorterDuffXfermode(PorterDuff.Mode.CLEAR))
        mPaint.isAntiAlias = true

        mClipRect?.let { clipRect ->
            canvas.drawRoundRect(RectF(clipRect), 100F, 100F, mPaint)
        }
    }

    override fun onClick(v: View?) {
        visibility = View.GONE

        mOnEnd?.invoke()
    }
}
