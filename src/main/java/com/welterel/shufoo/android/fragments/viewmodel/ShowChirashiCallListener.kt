/*
 * A listener that opens the flyer viewer through TransitionHelper and clears the view model's
 * mChirashiShowing flag.
 */
package com.welterel.shufoo.android.fragments.viewmodel

import android.app.Activity
import androidx.fragment.app.Fragment
import com.welterel.shufoo.android.api.APIContents
import com.welterel.shufoo.android.helper.TransitionHelper

/**
 * チラシ詳細画面への遷移イベントリスナー
 */
class ShowChirashiCallListener(
    private val fragment: Fragment,
    private val activity: Activity,
    private val model: MemoViewModel
) : TransitionHelper.ViewerCallListener2 {

    override fun willCallViewer(apiContents: APIContents) {
        TransitionHelper.callViewer(fragment, activity, apiContents)

        // The flag is reset on both the open path and the cancel path, so it is false once either
        // callback has run.
        model.mChirashiShowing = false
    }

    override fun onCancel() {
        model.mChirashiShowing = false
    }
}
