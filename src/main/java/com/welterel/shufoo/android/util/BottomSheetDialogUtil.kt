/*
 * Computes layout values for Material bottom sheets after their views have been measured, so each
 * step runs inside a post block. One helper returns a slide callback that pins a footer at a fixed
 * fraction of the parent height. The other helpers set peekHeight, either from a ratio or from the
 * visible row count, and add bottom padding to the list when it has more items than it currently
 * shows. adjustHeight also turns off dragging before it delegates to adjustHeightOnly.
 */
package com.welterel.shufoo.android.util

import android.view.View
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.welterel.shufoo.android.extension.getDp

class BottomSheetDialogUtil {

    companion object {

        fun createFixFooterBottomSheetCallback(
            parentView: View,
            footerView: View,
            rootView: View,
            heightRatio: Float
        ): BottomSheetBehavior.BottomSheetCallback {

            val bottomSheetCallback = object : BottomSheetBehavior.BottomSheetCallback() {
                override fun onStateChanged(bottomSheet: View, newState: Int) {
                }

                // slideOffset is ignored, so the footer stays at the same y at every offset; with
                // parent 2000px, ratio 0.8 and footer 150px it sits at y=1450.
                override fun onSlide(bottomSheet: View, slideOffset: Float) {
                    val parentViewHeight = parentView.height
                    val posY = ((parentViewHeight * heightRatio) - footerView.height).toFloat()
                    footerView.y = posY
                }
            }

            // Runs onSlide once after layout so the footer is placed before any slide happens;
            // before layout the heights would read 0.
            rootView.post {
                bottomSheetCallback.onSlide(
                    rootView.parent as View,
                    0f
                )
            }

            return bottomSheetCallback
        }

        /**
         * BottomSheetを表示する初期Viewの高さ(総エリアに対しての比率)を動的計算で補正する
         *
         * @param view 全体のBottomSheets
         * @param heightRatio 縦幅の比率 - -1を指定すると表示中のアイテム数とタイトルの高さから算出する
         */
        fun adjustHeight(
            view: View,
            titleArea: View,
            heightRatio: Float,
            behavior: BottomSheetBehavior<FrameLayout>,
            itemList: RecyclerView
        ) {
            //下スライド無効
            behavior.peekHeight = 0
            // peekHeight is set to 0 here and then replaced with its real value inside the posted
            // block in adjustHeightOnly.
            behavior.isDraggable = false
            adjustHeightOnly(view, titleArea, heightRatio, behavior, itemList)
        }

        /**
         * 下余白を常に付ける版
         */
        fun adjustHeightOnlyForceBottomPadding(
            view: View,
            titleArea: View,
            heightRatio: Float,
            behavior: BottomSheetBehavior<FrameLayout>,
            itemList: RecyclerView
        ) {
            adjustHeightOnly(view, titleArea, heightRatio, behavior, itemList, true)
        }

        fun adjustHeightOnly(
            view: View,
            titleArea: View,
            heightRatio: Float,
            behavior: BottomSheetBehavior<FrameLayout>,
            itemList: RecyclerView,
            forceBottomPadding: Boolean = false
        ) {
            // Posting waits for layout, so view.height and itemList.childCount hold measured
            // values.
            view.post {
                // -1 is the sentinel that selects the row-count formula: 5 visible rows give 300dp
                // plus the title height plus 6dp.
                if (heightRatio != -1f) {
                    //ぺークビューは比率を掛ける
                    behavior.peekHeight = (view.height * heightRatio).toInt()
                } else {
                    //表示中のアイテム数とタイトルの高さから算出
                    behavior.peekHeight =
                        (60.getDp() * itemList.childCount) + titleArea.height + 6.getDp()
                }

                // childCount counts only the attached row views, not the adapter's items, so fewer
                // children means some items are off screen.
                val listCount = itemList.childCount
                val adapter = itemList.adapter
                // When the adapter is null its count falls back to 0, so padding is added only if
                // forced. Otherwise, for example, peekHeight 1000 with halfExpandedRatio 0.5 gives
                // 250px of bottom padding.
                if (!forceBottomPadding && listCount >= (adapter?.itemCount ?: 0)) {
                    //下余白調整不要
                } else {
                    //下余白を付ける
                    itemList.setPadding(
                        0,
                        0,
                        0,
                        ((behavior.peekHeight * behavior.halfExpandedRatio) / 2f).toInt()
                    )
                }
            }
        }
    }
}
