/*
 * Shows a bottom sheet with bookmark and clip entries. Tapping either entry dismisses the sheet
 * and then forwards the tap to the host context, if it implements
 * ViewerMemoListDialogFragmentListener. Each resume logs a screen view. A sheet restored from
 * saved state closes itself at once, and isExists lets callers check the fragment manager before
 * calling show, so they can avoid showing a second sheet.
 */
package com.welterel.shufoo.android.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.FragmentManager

import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.welterel.shufoo.android.R
import com.welterel.shufoo.android.util.AnalyticsLogger

class ViewerMemoListDialogFragment : BottomSheetDialogFragment() {

    private var mViewerMemoListDialogFragmentListener: ViewerMemoListDialogFragmentListener? = null

    override fun onResume() {
        super.onResume()
        AnalyticsLogger.sendViewerMemoMenuScreenLog(context)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // savedInstanceState is non-null only on recreation, so a restored sheet is dismissed
        // rather than shown again.
        savedInstanceState?.let {
            // 再生成時はダイアログを閉じる
            dismiss()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is ViewerMemoListDialogFragmentListener) {
            mViewerMemoListDialogFragmentListener = context
        }
    }

    override fun onDetach() {
        super.onDetach()
        mViewerMemoListDialogFragmentListener = null
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_viewer_memo_list_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<View>(R.id.bookMark).setOnClickListener {
            // Dismissing before the callback closes the sheet even when no listener is attached.
            dismiss()
            mViewerMemoListDialogFragmentListener?.onViewerMemoListClickBookmark()
        }
        view.findViewById<View>(R.id.clip).setOnClickListener {
            dismiss()
            mViewerMemoListDialogFragmentListener?.onViewerMemoListClickClip()
        }
    }

    companion object {
        @JvmStatic
        fun isExists(fm: FragmentManager): Boolean {
            fm.fragments.forEach {
                if (it is ViewerMemoListDialogFragment) {
                    return true
                }
            }
            return false
        }

        @JvmStatic
        fun show(fragmentManager: FragmentManager) {
            // Shown with a null tag, so it cannot be looked up by tag; isExists finds it by type
            // instead.
            ViewerMemoListDialogFragment().show(fragmentManager, null)
        }
    }
}
