/*
 * Implements a bottom panel listing searched shops whose height the user can drag, tap or fling
 * between minHeight, a normal height (38% of screen height) and a maximum (80%). Touches on the
 * up/down handle and touches forwarded from the list both go to one UpDownListener. It resizes the
 * panel live during a drag and snaps it on release through the animated changeHeight. changeHeight
 * serializes animations with mHeightChanging and, when an animation ends, decides whether the
 * list's touches are used for resizing. init must run before any other method, since it sets the
 * lateinit views and adapter.
 */
package com.welterel.shufoo.android.viewparts

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.content.res.Resources
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.widget.RelativeLayout
import com.welterel.shufoo.android.R
import com.welterel.shufoo.android.entities.SearchShop
import com.welterel.shufoo.android.extension.getDp
import com.welterel.shufoo.android.util.Logger
import com.welterel.shufoo.android.viewparts.adapter.ShopSearchShopRecyclerAdapter

/**
 * お店検索専用の店舗一覧
 */
class ShopSearchShopList @JvmOverloads constructor(context: Context,
                                                   attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : RelativeLayout(context, attrs, defStyleAttr) {


    companion object {
        /**
         * Any non-zero vertical distance passes, so only the velocity limit filters flings.
         */
        private val SWIPE_DISTANCE_THRESHOLD = 0
        private val SWIPE_VELOCITY_THRESHOLD = 100
    }

    private lateinit var mAdapter: ShopSearchShopRecyclerAdapter
    private var mHeightChanging = false
    /**
     * Set during a drag so that the item callback built in init drops the click; it is cleared on
     * release, or after the snap animation ends.
     */
    internal var mIgnoreItemClick = false
    /**
     * スクロール可能かの判断用
     */
    private var mScrollable = false
    internal lateinit var mShopList: ShopSearchShopListRecyclerView
    private lateinit var mUpDownButton: View
    private lateinit var mZeroView: View

    var onHeightChanged: ((Int) -> Unit)? = null

    /**
     * 最小高さ
     */
    internal val minHeight = 30.getDp()

    /**
     * Raw Y of the last drag event; -1f means no drag is in progress, so the next event only
     * records its position.
     */
    internal var mDY = -1f

    private val mUpDownListener = UpDownListener(context)

    /**
     * With a 2000 px screen this gives 760 px; getMaxHeight gives 1600 px.
     */
    internal fun getNormalHeight(): Int {
        val height = Resources.getSystem().displayMetrics.heightPixels
        return (height * 0.38).toInt()
    }

    fun getMaxHeight(): Int {
        val height = Resources.getSystem().displayMetrics.heightPixels
        return (height * 0.8).toInt()
    }

    fun init(onFavoriteChanged: (SearchShop, Boolean) -> Unit, onItemSelected: (SearchShop) -> Unit) {
        val adapter = ShopSearchShopRecyclerAdapter(context, onFavoriteChanged) {
            if (!mIgnoreItemClick) {
                onItemSelected(it)
            }
        }
        mShopList = findViewById(R.id.registerShopList)
        // Passes this panel, not the handle, as the view, so onTouch routes these events to the
        // list fling detector.
        mShopList.onTopToBottomScroll = {
            mUpDownListener.onTouch(this, it)

        }
        mUpDownButton = findViewById(R.id.upDownButton)
        mShopList.adapter = adapter
        mAdapter = adapter
        mUpDownButton.setOnTouchListener(mUpDownListener)
        mZeroView = findViewById(R.id.zeroView)
    }

    fun updateData(shopList: List<SearchShop>) {
        // Only the first 20 shops are shown; an empty list loads nothing and switches to the zero
        // view.
        mAdapter.load(shopList.subList(0, if (shopList.size <= 20) shopList.size else 20))

        if (shopList.isEmpty()) {
            mUpDownButton.visibility = View.GONE
            mShopList.visibility = View.GONE
            mZeroView.visibility = View.VISIBLE
        } else {
            mUpDownButton.visibility = View.VISIBLE
            mShopList.visibility = View.VISIBLE
            mZeroView.visibility = View.GONE
        }
    }

    fun startLoading() {
        // Not forced, so it is skipped while another height animation is running.
        changeHeight(measuredHeight, 100.getDp(), false, null)
        mAdapter.clear()
        mUpDownButton.visibility = View.VISIBLE
        mShopList.visibility = View.VISIBLE
        mZeroView.visibility = View.GONE
    }

    /**
     * 閉じる
     */
    fun close() {
        // A hidden panel or the zero-result state is left at its current height.
        if (visibility != View.VISIBLE || mZeroView.visibility == View.VISIBLE) {
            Logger.debug("ignore close")
            return
        }
        changeHeight(measuredHeight, minHeight)
    }

    /**
     * 高さを変える
     * @param height 変える後の高さ
     * @param onEnd アニメーションが終わった後、call backを呼ぶ
     */
    fun changeHeight(height: Int, onEnd: (() -> Unit)? = null) {
        changeHeight(measuredHeight, height, true, onEnd)
    }

    /**
     * 現在状態の高さで固定する
     */
    fun fixHeight(onEnd: (() -> Unit)? = null) {
        if (mZeroView.visibility == View.VISIBLE) {
            changeHeight(measuredHeight, 100.getDp(), true, onEnd)
        } else {
            changeHeight(measuredHeight, getNormalHeight(), true, onEnd)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // Reports the current laid-out height after each measure pass, so listeners also see each
        // animation frame.
        onHeightChanged?.invoke(height)
    }

    /**
     * 高さを変えるアニメーション
     * @param currentHeight 現在に高さ
     * @param changedHeight 変える後の高さ
     * @param onEnd アニメーションが終わった後、call backを呼ぶ
     * @param force 変える中に強制的に高さを変えるかの判断用
     */
    private fun changeHeight(currentHeight: Int, changedHeight: Int, force: Boolean = false,
                             onEnd: (() -> Unit)? = null) {
        // Non-forced requests are dropped while an animation runs; forced ones start another
        // animator while the first still runs.
        if (mHeightChanging && !force) {
            return
        }
        mHeightChanging = true
        // The start value is clamped into minHeight..getMaxHeight, so a panel measured below
        // minHeight animates from minHeight.
        val begin = when {
            currentHeight < minHeight -> minHeight
            currentHeight > getMaxHeight() -> getMaxHeight()
            else -> currentHeight
        }

        val heightValue = ValueAnimator.ofInt(begin, changedHeight)
        heightValue.addUpdateListener {
            val res = it.animatedValue as Int
            val rl = layoutParams as RelativeLayout.LayoutParams
            rl.height = res
            layoutParams = rl
        }
        heightValue.duration = 300
        heightValue.start()
        heightValue.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator) {
            }

            override fun onAnimationEnd(animation: Animator) {
                mHeightChanging = false
                // Below maximum height the list forwards its touches to UpDownListener so drags
                // and flings on it can resize the panel; at maximum the interceptor is removed and
                // the list only scrolls.
                mScrollable = changedHeight != getMaxHeight()
                if (mScrollable) {
                    // 最大高さの場合以外では、スクロールの場合を処理します
                    mShopList.interceptTouchEvent = mInterceptListTouchEvent
                } else {
                    mShopList.interceptTouchEvent = null
                }
                onEnd?.invoke()
            }

            override fun onAnimationCancel(animation: Animator) {
            }

            override fun onAnimationStart(animation: Animator) {
            }

        })
    }

    /**
     * Listviewがスクロールする場合インターセプトの処理
     */
    private val mInterceptListTouchEvent = { motionEvent: MotionEvent? ->
        mUpDownListener.onTouch(this, motionEvent)
        false
    }

    /**
     * Shared by the handle and the list; its drag state lives in the outer view's mDY and
     * mIgnoreItemClick.
     */
    private inner class UpDownListener(context: Context) : View.OnTouchListener {

        private val mGestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
            override fun onSingleTapUp(e: MotionEvent): Boolean {
                val lp = layoutParams as RelativeLayout.LayoutParams
                layoutParams = lp

                // Toggles the panel. At normal height or below, but not at minHeight, it collapses
                // to minHeight. At minHeight or above normal height it returns to normal.
                val tempSize = if (height <= getNormalHeight() && height != minHeight) minHeight else getNormalHeight()

                changeHeight(height, tempSize, true)
                return super.onSingleTapUp(e)
            }

            override fun onDown(e: MotionEvent): Boolean {
                // Returning true keeps the detector receiving the rest of the gesture so
                // onSingleTapUp can fire.
                return true
            }
        })

        private val mListGestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
            override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {

                // Flings only resize the panel while the list is near its top, within 120 px of
                // scroll offset.
                if (mShopList.computeVerticalScrollOffset() > 120) {
                    return false
                }

                // e1 may be null. The direction is then taken from the vertical velocity.
                val distanceY = if (e1 != null) e2.y - e1.y else velocityY
                if (Math.abs(distanceY) > SWIPE_DISTANCE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
                    // A positive distance is a downward fling: below normal height it closes,
                    // otherwise it returns to normal height. Upward flings expand to maximum only
                    // from normal height or above.
                    if (distanceY > 0) {
                        if (height < getNormalHeight()) {
                            close()
                        } else {
                            fixHeight()
                        }
                    } else {
                        if (height < getNormalHeight()) {
                            return false
                        }
                        changeHeight(getMaxHeight())
                    }
                }

                return false
            }
        })

        override fun onTouch(v: View?, event: MotionEvent?): Boolean {

            // A null event is consumed without resizing.
            if (event == null) {
                return true
            }

            if (getMaxHeight() < getNormalHeight()) {
                // 拡大と縮小の操作は無効です。
                return true
            }

            val currentDY = mDY
            val rl = layoutParams as RelativeLayout.LayoutParams
            // Moving the finger up lowers rawY and grows the panel: height 500, last Y 800 and new
            // Y 760 give 540.
            var newH = (rl.height - (event.rawY - currentDY)).toInt()
            val minHeight = this@ShopSearchShopList.minHeight
            val action = event.action
            if (action == MotionEvent.ACTION_UP) {
                // Snaps only after a real drag that did not already end on one of the three stop
                // heights. With normal height 760, anything above 1368 goes to maximum, below 532
                // goes to minHeight, and the rest goes to normal.
                if (currentDY != -1f && newH != getNormalHeight() && newH != getMaxHeight() && newH != minHeight) {
                    val destination = when {
                        newH > getNormalHeight() * 1.8 -> getMaxHeight()
                        newH < getNormalHeight() * 0.7 -> minHeight
                        else -> getNormalHeight()
                    }
                    changeHeight(newH, destination, false) { mIgnoreItemClick = false }
                } else {
                    mIgnoreItemClick = false
                }
                mDY = -1f
                performClick()
            } else if (action == MotionEvent.ACTION_MOVE) {
                mIgnoreItemClick = true
                if (currentDY != -1f) {
                    // An out-of-range height ends handling without updating mDY, so the next move
                    // is measured from the last accepted position.
                    if (newH < minHeight || newH > getMaxHeight()) {
                        return false
                    }
                    rl.height = newH
                    layoutParams = rl
                }
                mDY = event.rawY
            }

            // Events from the handle go to the tap detector; those forwarded from the list, with
            // this panel as the view, go to the fling detector.
            return if (v != null && v.id == R.id.upDownButton) {
                mGestureDetector.onTouchEvent(event)
            } else {
                mListGestureDetector.onTouchEvent(event)
            }
        }
    }
}
