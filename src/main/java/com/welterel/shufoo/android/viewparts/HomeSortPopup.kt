/*
 * Drives a sort-order popup of three rows, standard, new and distance, whose only selection state
 * is which row's check view is visible. newInstance inflates the layout into a PopupWindow, and
 * init must run next, since it assigns the lateinit callback that hideStandard and forceChange
 * invoke. Row taps move the check, dismiss the popup and report the type with true, while
 * forceChange and hideStandard report it with false, so the caller can tell a user's choice from a
 * programmatic one.
 */
package com.welterel.shufoo.android.viewparts

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow

import com.welterel.shufoo.android.R

class HomeSortPopup(
    private val mPopupContent: View,
    private val mPopupWindow: PopupWindow
) {
    enum class HomeSortType(private val label: Int, private val value: String) {
        Standard(R.string.home_sort_recommend, "standard"),
        New(R.string.home_sort_new, "new"),
        Distance(R.string.home_sort_distance, "distance");

        fun getLabel(): Int {
            return label
        }

        fun getValue(): String {
            return value
        }

        companion object {
            @JvmStatic
            fun fromString(value: String): HomeSortType {
                // Matching is exact and case-sensitive, with Standard as the fallback: "distance"
                // gives Distance, while "Distance" or "price" gives Standard.
                return values().firstOrNull() { it.value == value } ?: Standard
            }
        }
    }

    private val mSortStandardDivider: View = mPopupContent.findViewById(R.id.dividerStandard)
    private val mSortStandardRow: View = mPopupContent.findViewById(R.id.sortStandard)
    private val mSortNewRow: View = mPopupContent.findViewById(R.id.sortNew)
    private val mSortDistanceRow: View = mPopupContent.findViewById(R.id.sortDistance)

    private lateinit var mOnSortTypeChanged: (HomeSortType, Boolean) -> Unit

    val isShowing: Boolean
        get() = mPopupWindow.isShowing

    fun hideStandard() {
        mSortStandardRow.visibility = View.GONE
        mSortStandardDivider.visibility = View.GONE

        // Hiding the selected row would leave no visible choice, so the check moves to New and the
        // caller is told; otherwise no callback is made.
        if (isChecked(mSortStandardRow)) {
            changeCheck(
                mSortNewRow,
                mSortStandardRow,
                mSortDistanceRow
            )
            mOnSortTypeChanged.invoke(HomeSortType.New, false)
        }
    }

    /**
     * Only the row and its divider reappear; the check is not moved back to standard.
     */
    fun showStandard() {
        mSortStandardRow.visibility = View.VISIBLE
        mSortStandardDivider.visibility = View.VISIBLE
    }

    fun forceChange(homeSortType: HomeSortType) {
        changeCheck(homeSortType)
        mOnSortTypeChanged.invoke(homeSortType, false)
    }

    fun init(homeSortType: HomeSortType, onClickMenu: (HomeSortType, Boolean) -> Unit) {
        mOnSortTypeChanged = onClickMenu

        (mPopupContent.findViewById<View>(R.id.popupBack)).setOnClickListener {
            mPopupWindow.dismiss()
        }

        mSortStandardRow.setOnClickListener {
            changeCheck(
                mSortStandardRow,
                mSortNewRow,
                mSortDistanceRow
            )
            // popup を消す
            mPopupWindow.dismiss()
            mOnSortTypeChanged.invoke(HomeSortType.Standard, true)
        }

        mSortNewRow.setOnClickListener {
            changeCheck(
                mSortNewRow,
                mSortStandardRow,
                mSortDistanceRow
            )
            // popup を消す
            mPopupWindow.dismiss()
            mOnSortTypeChanged.invoke(HomeSortType.New, true)
        }

        mSortDistanceRow.setOnClickListener {
            changeCheck(
                mSortDistanceRow,
                mSortStandardRow,
                mSortNewRow
            )
            // popup を消す
            mPopupWindow.dismiss()

            mOnSortTypeChanged.invoke(HomeSortType.Distance, true)
        }

        // Sets the starting check without invoking the callback.
        changeCheck(homeSortType)
    }

    /**
     * A PopupWindow built from a view alone starts at 0 by 0, so a size must be given before show
     * for the popup to be visible.
     */
    fun setSize(width: Int, height: Int): HomeSortPopup {
        mPopupWindow.width = width
        mPopupWindow.height = height

        return this
    }

    fun show(anchorView: View) {
        mPopupWindow.showAsDropDown(anchorView)
    }

    fun dismiss() {
        mPopupWindow.dismiss()
    }

    private fun changeCheck(homeSortType: HomeSortType) {
        when (homeSortType) {
            HomeSortType.Standard -> changeCheck(
                mSortStandardRow,
                mSortNewRow,
                mSortDistanceRow
            )
            HomeSortType.New -> changeCheck(
                mSortNewRow,
                mSortStandardRow,
                mSortDistanceRow
            )
            HomeSortType.Distance -> changeCheck(
                mSortDistanceRow,
                mSortStandardRow,
                mSortNewRow
            )
        }
    }

    /**
     * Each row holds its own child with id check. onRow's check becomes VISIBLE and the check of
     * every other row passed becomes GONE, which is the state isChecked reads.
     */
    private fun changeCheck(onRow: View, vararg offRows: View) {
        onRow.findViewById<View>(
            R.id.check
        ).visibility = View.VISIBLE
        for (offRow in offRows) {
            offRow.findViewById<View>(
                R.id.check
            ).visibility = View.GONE
        }
    }

    private fun isChecked(row: View): Boolean {
        return row.findViewById<View>(R.id.check)
            .visibility == View.VISIBLE
    }

    companion object {
        @JvmStatic
        fun newInstance(inflater: LayoutInflater): HomeSortPopup {
            @SuppressLint("InflateParams") val popupContent =
                inflater.inflate(R.layout.home_sort_popup, null as ViewGroup?)
            val popupWindow = PopupWindow(popupContent)
            popupWindow.animationStyle = R.style.homeSortPopupAnimationStyle

            return HomeSortPopup(popupContent, popupWindow)
        }
    }
}
