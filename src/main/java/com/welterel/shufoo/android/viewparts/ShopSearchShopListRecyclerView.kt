/*
 * A RecyclerView that lets a caller take over touch interception and, once a drag reaches the
 * list's top, hands every later touch event of that gesture to onTopToBottomScroll before normal
 * scrolling runs. onTouchEvent sets isTopToBottomScrollRunning on ACTION_MOVE at vertical offset
 * zero and clears it on ACTION_UP, so the callback fires from the next event until the finger
 * lifts.
 */
package com.welterel.shufoo.android.viewparts

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent

import androidx.recyclerview.widget.RecyclerView

/**
 *
 * [onTouchEvent]メソッドで先にページ切替イベントを実行するようにする
 *
 */
class ShopSearchShopListRecyclerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0)
    : RecyclerView(context, attrs, defStyle) {

    var onTopToBottomScroll: ((MotionEvent?) -> Unit)? = null

    var isTopToBottomScrollRunning = false

    var interceptTouchEvent: ((MotionEvent?) -> Boolean)? = null

    /**
     * When interceptTouchEvent is set, its result replaces the default interception entirely.
     */
    override fun onInterceptTouchEvent(e: MotionEvent?): Boolean {
        // ページング処理を実行
        return interceptTouchEvent?.invoke(e) ?: super.onInterceptTouchEvent(e)
    }

    override fun onTouchEvent(e: MotionEvent?): Boolean {

        if(isTopToBottomScrollRunning){
            // ページング判定を強制的に実行する
            onTopToBottomScroll?.invoke(e)
        }

        // スクロールの状態遷移を監視
        when(e?.action){

            MotionEvent.ACTION_DOWN -> {

            }

            // Scrolling 状態 開始
            MotionEvent.ACTION_MOVE -> {
                // Zero offset means the first row is flush with the top; once set, the flag stays
                // true even if the list scrolls down again, until ACTION_UP.
                if(computeVerticalScrollOffset() == 0){
                    // todo Verticalスクロールの判定
                    // todo → RecyclerViewの先頭に到達している場合 オフセットをチェックする (完璧ではないが..)
                    isTopToBottomScrollRunning = true
                }
            }

            // Idle 状態へ遷移
            MotionEvent.ACTION_UP -> {
                isTopToBottomScrollRunning = false
            }
        }

        return super.onTouchEvent(e)
    }

}
