/*
 * Runs a three-step overlay tutorial over a screen's tabs. show stores the end callback, passes
 * the tab rectangles and the three images to the TutorialBg child, then places the images after
 * layout and shows the first one. Each tap hides the visible image and shows the next, and
 * TutorialBg redraws so its hole follows the visible step. After the third tap the overlay hides
 * and the callback runs.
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
import android.widget.ImageView
import android.widget.RelativeLayout
import com.welterel.shufoo.android.R
import com.welterel.shufoo.android.extension.getDp
import com.welterel.shufoo.android.util.AnalyticsLogger

class MainTutorial @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : RelativeLayout(context, attrs, defStyleAttr), View.OnClickListener {

    /**
     * Resolved lazily on first use, so these must not be read before the layout's children exist,
     * or findViewById yields null for a non-null type.
     */
    private val mTutorialImage1 : ImageView by lazy { findViewById<ImageView>(R.id.tutorial1) }
    private val mTutorialImage2 : ImageView by lazy { findViewById<ImageView>(R.id.tutorial2) }
    private val mTutorialImage3 : ImageView by lazy { findViewById<ImageView>(R.id.tutorial3) }
    private val mBg : TutorialBg by lazy { findViewById<TutorialBg>(R.id.bg) }

    fun sendScreenLogIfShowing() {
        if (visibility != View.VISIBLE) return
        // Images are checked in order 1, 2, 3, so at most one step log is sent per call.
        if (mTutorialImage1.visibility == View.VISIBLE) AnalyticsLogger.sendHomeTutorial1ScreenLog(context)
        else if (mTutorialImage2.visibility == View.VISIBLE) AnalyticsLogger.sendHomeTutorial2ScreenLog(context)
        else if (mTutorialImage3.visibility == View.VISIBLE) AnalyticsLogger.sendHomeTutorial3ScreenLog(context)
    }

    /**
     * Set by show and invoked only when the third step is tapped away.
     */
    private var mOnEnd : (() -> Unit)? = null

    /**
     * チュートリアル表示開始
     *
     * @param onEnd チュートリアル終了時に実行するコールバック
     */
    fun show(contentTabPos: Rect, searchTabPos: Rect, favoriteTabPos: Rect, onEnd : () -> Unit) {
        mOnEnd = onEnd
        // Must come before the overlay becomes visible, because TutorialBg.draw reads lateinit
        // views that throw if unset.
        mBg.setTutorialItems(mTutorialImage1, mTutorialImage2, mTutorialImage3, contentTabPos, searchTabPos, favoriteTabPos)
        visibility = View.VISIBLE
        setOnClickListener(this)
        // Deferred until after layout so the measured image heights are available for placing
        // images 2 and 3 above their tabs; e.g. tab top 1800 and image height 300 give y 1500
        // minus the 4-dp gap.
        post { // 各タブ位置を元にチュートリアル画像の表示位置を決定する
            mTutorialImage1.y = contentTabPos.bottom.toFloat() - 10.getDp()
            mTutorialImage2.y = searchTabPos.top.toFloat() - mTutorialImage2.height - 4.getDp()
            mTutorialImage3.y = favoriteTabPos.top.toFloat() - mTutorialImage3.height - 4.getDp()
            // Aligns to the tab's horizontal midpoint, then shifts left; e.g. right 1000 and width
            // 200 give 900 minus 78 dp.
            mTutorialImage3.x = favoriteTabPos.right.toFloat() - (favoriteTabPos.width() /2) - 78.getDp()
            mTutorialImage1.visibility = View.VISIBLE
            sendScreenLogIfShowing()
        }
    }

    /**
     * クリック処理
     */
    override fun onClick(v: View) {
        if (mTutorialImage1.visibility == View.VISIBLE) {
            mTutorialImage1.visibility = View.GONE
            mTutorialImage2.visibility = View.VISIBLE
            // Redraw so the hole moves to the newly visible step's tab.
            mBg.invalidate()
        } else if (mTutorialImage2.visibility == View.VISIBLE) {
            mTutorialImage2.visibility = View.GONE
            mTutorialImage3.visibility = View.VISIBLE
            mBg.invalidate()
        } else if (mTutorialImage3.visibility == View.VISIBLE) {
            mTutorialImage3.visibility = View.GONE
            // Hiding the overlay makes the log call below return without sending anything.
            visibility = View.GONE
            mOnEnd?.invoke()
        }
        // Runs after the branch, so it logs the step that just became visible.
        sendScreenLogIfShowing()
    }

    class TutorialBg @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
        : View(context, attrs, defStyleAttr) {

        private lateinit var mTutorialImage1 : View
        private lateinit var mTutorialImage2 : View
        private lateinit var mTutorialImage3 : View

        /**
         * A null rectangle skips that step's hole.
         */
        private var mContentTabPos : Rect? = null
        private var mSearchTabPos : Rect? = null
        private var mFavoriteTabPos : Rect? = null

        private val mPaint = Paint()

        fun setTutorialItems(tutorialImage1: View, tutorialImage2: View, tutorialImage3: View,
                             contentTabPos : Rect, searchTabPos: Rect, favoriteTabPos: Rect) {
            this.mTutorialImage1 = tutorialImage1
            this.mTutorialImage2 = tutorialImage2
            this.mTutorialImage3 = tutorialImage3
            this.mContentTabPos = contentTabPos
            this.mSearchTabPos = searchTabPos
            this.mFavoriteTabPos = favoriteTabPos
        }
        override fun draw(canvas: Canvas) {
            super.draw(canvas)
            // 透過したとき用
            setLayerType(View.LAYER_TYPE_HARDWARE, null)

            // CLEAR zeroes every pixel under each shape, cutting a see-through hole in the
            // background.
            mPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
            mPaint.isAntiAlias = true
            // 各タブ位置を元に穴あける位置を決定して描画する
            if (mTutorialImage1.visibility == View.VISIBLE) {
                // Step 1 cuts a rectangle; steps 2 and 3 cut circles.
                mContentTabPos?.let { canvas.drawRect(RectF(it), mPaint) }
            }
            if (mTutorialImage2.visibility == View.VISIBLE) {
                mSearchTabPos?.let {drawCircleOnFooterTab(canvas, it, mPaint)}
            }
            if (mTutorialImage3.visibility == View.VISIBLE) {
                mFavoriteTabPos?.let {drawCircleOnFooterTab(canvas, it, mPaint)}
            }
        }

        private fun drawCircleOnFooterTab(canvas: Canvas, rect: Rect, paint: Paint) {
            // Centre of the rectangle; e.g. left 100, right 300, top 1800, bottom 1960 gives (200,
            // 1880) with radius 80.
            val x1 = (rect.right - (rect.right - rect.left) / 2)
            val y1 = (rect.bottom - (rect.bottom - rect.top) / 2)
            canvas.drawCircle(x1.toFloat(), y1.toFloat(), rect.height() / 2F, paint)
        }
    }
}
