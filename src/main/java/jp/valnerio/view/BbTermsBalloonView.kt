/*
 * Draws a semi-transparent speech balloon behind an inflated text layout. init builds the balloon
 * outline once as a Path in pixels, and onDraw fills it with fillPaint, whose color comes from
 * bgColor.
 */
package jp.valnerio.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.TextView
import com.welterel.shufoo.android.R

/**
 * 吹き出しをイメージした View
 *
 */
class BbTermsBalloonView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    val textView: TextView

    /**
     * 吹き出しの背景色
     */
    var bgColor: Int = 0
        set(bgColor) {
            field = bgColor
            fillPaint.color = bgColor
            // Forces alpha to 178 (255 × 0.7, truncated), overriding any alpha in the given color.
            fillPaint.alpha = (255 * 0.7).toInt()
        }

    /** 吹き出しを塗りつぶす Paint */
    private val fillPaint = Paint()

    /** 吹き出しの形をあらわすパス */
    private val balloonPath = Path()

    private var enabled = false

    /**
     * This block must stay below fillPaint's declaration, because the bgColor setter it calls
     * needs that Paint.
     */
    init {
        //inflate
        LayoutInflater.from(context).inflate(R.layout.bb_terms_balloon_view, this)
        textView = findViewById<TextView>(R.id.text)!!

        //吹き出しのカンバス初期設定
        fillPaint.isAntiAlias = true
        fillPaint.style = Paint.Style.FILL
        bgColor = Color.parseColor("#000000")

        //吹き出し形状を構築
        balloonPath.moveTo(dpToPx(0), dpToPx(10))
        //左上角丸
        balloonPath.arcTo(
            rectAround(10, 10),
            -180f, 90f, false
        )
        balloonPath.lineTo(dpToPx(290), dpToPx(0))
        //右上角丸
        balloonPath.arcTo(
            rectAround(290, 10),
            -90f, 90f, false
        )
        balloonPath.lineTo(dpToPx(300), dpToPx(70))
        //右下角丸
        balloonPath.arcTo(
            rectAround(290, 70),
            0f, 90f, false
        )
        // The tail has a 30 dp stem (x 135–165) reaching down to y 92, then a 70 dp head that
        // points to (150, 122), the horizontal center of the 300 dp body.
        balloonPath.lineTo(dpToPx(165), dpToPx(80))
        balloonPath.lineTo(dpToPx(165), dpToPx(92))
        balloonPath.lineTo(dpToPx(185), dpToPx(92))
        balloonPath.lineTo(dpToPx(150), dpToPx(122)) //吹き出し部分
        balloonPath.lineTo(dpToPx(115), dpToPx(92))
        balloonPath.lineTo(dpToPx(135), dpToPx(92))
        balloonPath.lineTo(dpToPx(135), dpToPx(80))
        balloonPath.lineTo(dpToPx(10), dpToPx(80))
        //左下角丸
        balloonPath.arcTo(
            rectAround(10, 70),
            90f, 90f, false
        )
        balloonPath.close()
        // A ViewGroup skips onDraw by default, so without this call the balloon would not be
        // drawn.
        setWillNotDraw(false)
    }

    /**
     * Returns a 20 dp square centered on the point, which bounds a 10 dp corner arc; for example,
     * rectAround(10, 10) spans 0–20 dp on both axes.
     */
    private fun rectAround(centerX: Int, centerY: Int): RectF {
        return RectF(
            dpToPx(centerX - 10),
            dpToPx(centerY - 10),
            dpToPx(centerX + 10),
            dpToPx(centerY + 10)
        )
    }

    private fun dpToPx(dpValue: Int): Float {
        val metrics = resources.displayMetrics
        return dpValue * metrics.density
    }

    protected override fun onDraw(canvas: Canvas) {
        // Children such as the text are drawn after onDraw, so they sit on top of the balloon.
        super.onDraw(canvas)
        canvas.drawPath(balloonPath, fillPaint)
    }

}
