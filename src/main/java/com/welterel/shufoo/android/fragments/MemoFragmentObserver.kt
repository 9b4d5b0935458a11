/*
 * Events a host sends to registered observers: delete mode changes, resume, page selection, memo
 * deletion and view model creation.
 */
package com.welterel.shufoo.android.fragments

import com.welterel.shufoo.android.fragments.viewmodel.MemoViewModel

interface MemoFragmentObserver {
    fun onStartDeleteMode()
    fun onStopDeleteMode()
    fun onResumeMemoFragment()

    fun onPageSelected(position: Int)

    fun onClickDeleteMemo(position: Int)
    fun onMemoViewModelCreated(vm: MemoViewModel)
}
