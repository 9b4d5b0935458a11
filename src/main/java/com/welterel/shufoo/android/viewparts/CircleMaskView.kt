/*
 * Paints the whole view white, then erases a circle centred on the view. Only the area inside the
 * circle shows whatever lies behind the view.
 */
package com.welterel.shufoo.android.viewparts

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.widget.AppCompatImageView

/**
 * カメラ撮影操作領域外を白く塗りつぶす
 */
class CircleMaskView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {

    companion object {
        private const val BG_COLOR = Color.WHITE
        private const val FG_COLOR = Color.TRANSPARENT
    }

    init {
        // A software layer gives the view its own bitmap, so the CLEAR drawing below erases only
        // this view's pixels.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null)
    }

    private val backgroundP = Paint(Paint.ANTI_ALIAS_FLAG)
    private val backgroundF = RectF()
    private val foregroundP = Paint(Paint.ANTI_ALIAS_FLAG)
    private val xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
    private val circlePath = Path()

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // 画像の中心を中心とした円を描く
        val centerX = width / 2
        val centerY = height / 2
        // The radius is half the longer side, so the circle touches the long edges and runs past
        // the short ones. For a 200 by 100 view the radius is 100, which leaves white only in the
        // four corners.
        val radius = Math.max(centerX, centerY)
        backgroundF.set(0F, 0F, width.toFloat(), height.toFloat())
        circlePath.reset()
        circlePath.addCircle(
            centerX.toFloat(),
            centerY.toFloat(),
            radius.toFloat(),
            Path.Direction.CCW
        )
        backgroundP.color = BG_COLOR
        foregroundP.color = FG_COLOR
        foregroundP.xfermode = xfermode
        canvas.drawRect(backgroundF, backgroundP)
        // With CLEAR the paint's transparent colour has no effect; every pixel inside the circle
        // is set to fully transparent.
        canvas.drawPath(circlePath, foregroundP)
    }
}
