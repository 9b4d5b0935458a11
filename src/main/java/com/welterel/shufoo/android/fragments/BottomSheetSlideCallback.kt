/*
 * On every slide of the bottom sheet, moves ShopContentNarrowDialogFragment's bottom area so its
 * bottom edge sits at heightRatio of the content view's height.
 */
package com.welterel.shufoo.android.fragments

import android.view.View
import com.google.android.material.bottomsheet.BottomSheetBehavior

internal class BottomSheetSlideCallback(private val view: View, private val heightRatio: Float,
                                        private val fragment: ShopContentNarrowDialogFragment) : BottomSheetBehavior.BottomSheetCallback() {

    override fun onStateChanged(bottomSheet: View, newState: Int) {
    }

    override fun onSlide(bottomSheet: View, slideOffset: Float) {
        val heightOfTransition = view.height * heightRatio
        // slideOffset is not used. For example, a view height of 1000, a ratio of 0.9 and an area
        // height of 100 give y = 900 - 100 = 800.
        val bottomAreaY = heightOfTransition - fragment.mBottomArea.height
        fragment.mBottomArea.y = bottomAreaY
    }

}
