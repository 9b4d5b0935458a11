/*
 * Draws outlined text by rendering the view twice. The first pass draws a white, rounded stroke of
 * the configured width, and the second draws the text in its own colour on top. The width is read
 * from the OutlineTextView styleable when the view is constructed.
 */
package com.welterel.shufoo.android.viewparts

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import com.welterel.shufoo.android.R

class OutlineTextView @JvmOverloads constructor(
    context: Context,
    val attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatTextView(context, attrs, defStyleAttr) {
    private var outlineWidth = 0f

    init {
        // XMLに指定された枠線の幅を取得
        val a = context.obtainStyledAttributes(attrs, R.styleable.OutlineTextView)
        // Index 0 of the styleable holds the outline width, and a missing attribute gives 4
        // pixels.
        outlineWidth = a.getDimensionPixelOffset(0, 4).toFloat()
        a.recycle()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // 枠線の幅をオフセットとして補正
        super.onMeasure(widthMeasureSpec - (outlineWidth.toInt() / 2), heightMeasureSpec)
    }


    override fun onDraw(canvas: Canvas) {
        // 現在のテキストカラーを取得
        val defaultColor: Int = currentTextColor

        // 描画設定を作成
        val outlinePaint = Paint(paint as Paint)

        // テキストの塗り設定を更新
        setTextColor(Color.WHITE)
        // 線のみ
        paint.style = Paint.Style.STROKE
        // 結合部を丸くする
        paint.strokeJoin = Paint.Join.ROUND
        // 先端を丸くする
        paint.strokeCap = Paint.Cap.ROUND
        // 線の幅
        paint.strokeWidth = outlineWidth
        paint.isAntiAlias = true
        super.onDraw(canvas)

        // テキストを描画
        setTextColor(defaultColor)
        // テキストの塗り設定を元に戻す
        paint.style = outlinePaint.style
        paint.strokeJoin = outlinePaint.strokeJoin
        paint.strokeMiter = outlinePaint.strokeMiter
        paint.strokeWidth = outlinePaint.strokeWidth
        paint.isAntiAlias = outlinePaint.isAntiAlias
        // The fill pass runs second, so the text sits above the white outline.
        super.onDraw(canvas)
    }
}
