/*
 * Fills a bottom-sheet list view. init looks up the child views, shows a title from the argument
 * bundle, attaches the given adapter and wires the close button to the caller's callback. It then
 * hands the height ratio to BottomSheetDialogUtil.adjustHeight. init must run before
 * visibleZeroView or isEmpty, since both read lateinit fields that only init assigns.
 */
package com.welterel.shufoo.android.viewparts

import android.content.Context
import android.os.Bundle
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.welterel.shufoo.android.R
import com.welterel.shufoo.android.util.BottomSheetDialogUtil
import com.welterel.shufoo.android.viewparts.adapter.NarrowItemRecyclerAdapter

class BottomSheetItemList @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RelativeLayout(context, attrs, defStyleAttr) {
    companion object {
        @JvmField
        val LAYOUT = R.layout.fragment_bottom_sheet_list_dialog
        const val ARG_TITLE = "ARG_TITLE"
        const val ARG_HEIGHT_RATIO = "ARG_HEIGHT_RATIO"
    }

    private lateinit var mTitleArea: View
    private lateinit var mTitle: TextView
    private lateinit var mCloseBtn: ImageButton
    private lateinit var mItemList: RecyclerView
    private lateinit var mZeroText: TextView
    private lateinit var mAdapter: NarrowItemRecyclerAdapter

    fun init(
        arguments: Bundle?,
        behavior: BottomSheetBehavior<FrameLayout>,
        adapter: NarrowItemRecyclerAdapter,
        onClose: () -> Unit
    ) {
        mTitleArea = findViewById(R.id.titleArea)
        mTitle = findViewById(R.id.title)
        // A missing bundle or a missing title key both fall back to the fixed placeholder text.
        val title = arguments?.getString(ARG_TITLE) ?: "NO TITLE"
        mTitle.text = title
        mCloseBtn = findViewById(R.id.close)
        mItemList = findViewById(R.id.narrowItemList)
        mZeroText = findViewById(R.id.zeroText)
        mItemList.adapter = adapter
        mAdapter = adapter
        // Nested scrolling is turned off so scrolls of the list are not reported to the bottom
        // sheet as nested scrolls.
        mItemList.isNestedScrollingEnabled = false
        mCloseBtn.setOnClickListener {
            onClose()
        }
        // The -1.0F fallback applies only when the bundle itself is null; a bundle without the key
        // yields Bundle's default of 0.0F instead.
        val ratio = arguments?.getFloat(ARG_HEIGHT_RATIO) ?: -1.0F
        BottomSheetDialogUtil.adjustHeight(this, mTitleArea, ratio, behavior, mItemList)
    }

    fun visibleZeroView(message: String) {
        mZeroText.text = message
        mZeroText.visibility = View.VISIBLE
        // GONE hides the list and also frees its layout space for the message.
        mItemList.visibility = View.GONE
    }

    /**
     * Reads the adapter's current count, so it reflects items added or removed after init.
     */
    fun isEmpty(): Boolean = mAdapter.itemCount == 0

}
