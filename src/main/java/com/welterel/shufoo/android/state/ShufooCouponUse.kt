/*
 * Shows the coupon confirmation sheet with the data parsed from the URL.
 */
package com.welterel.shufoo.android.state

import androidx.fragment.app.FragmentManager
import com.welterel.shufoo.android.fragments.CouponConfirmSheetDialogFragment
import com.welterel.shufoo.android.helper.SchemeParser

/**
 * クーポン利用確認シートを表示する
 */
class ShufooCouponUse(
        private val mFm: FragmentManager,
        private val mUrl: String
): SchemeRunner {

    override fun run() {
        // An unparsable URL shows nothing. The existence check below keeps repeated runs from
        // stacking a second sheet.
        val param = SchemeParser.shufooCouponUse(mUrl) ?: return
        if (CouponConfirmSheetDialogFragment.isExists(mFm)) return
        CouponConfirmSheetDialogFragment.show(mFm, param)
    }

    override fun isEnd(): Boolean {
        return true
    }
}
