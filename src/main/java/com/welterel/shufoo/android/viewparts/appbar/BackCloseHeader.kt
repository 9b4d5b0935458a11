/*
 * Title bar view with back and close buttons. createHeaderMenu wires it up after its layout is
 * inflated, and until then the widget fields are null and the setters do nothing. createHeaderMenu
 * finds the widgets, sets the title, puts one shared click listener on both buttons and shows the
 * back button only when the back stack has more than one entry. The listener runs
 * onBackButtonClicked or onCloseButtonClicked when set. Otherwise close returns to an
 * ABTourWebFragment or to the fragment root, and back pops one entry.
 */
package com.welterel.shufoo.android.viewparts.appbar

import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageButton
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import android.content.Context
import com.welterel.shufoo.android.R
import com.welterel.shufoo.android.fragments.ABTourWebFragment
import com.welterel.shufoo.android.helper.TransitionHelper

class BackCloseHeader @JvmOverloads constructor(context: Context,
                                                attrs: AttributeSet? = null,
                                                defStyleAttr: Int = 0)
    : RelativeLayout(context, attrs, defStyleAttr) {

    /* Widgets */
    private var mHeaderTitle: TextView? = null
    private var mSettingCloseButton: AppCompatImageButton? = null
    private var mSettingBackButton: AppCompatImageButton? = null
    /**
     * Both callbacks are read at click time, so setting them before or after createHeaderMenu
     * works the same.
     */
    var onBackButtonClicked: (() -> Unit)? = null
    var onCloseButtonClicked: (() -> Unit)? = null

    private var mHeaderMenuListener: HeaderMenuListener? = null
    /**
     * Both buttons share one listener, which tells them apart by view id.
     */
    private val mHeaderMenuIds: IntArray = intArrayOf(R.id.settingCloseButton, R.id.settingBackButton)

    /**
     * With no activity or no fragment manager, the back button keeps the visibility its layout
     * gives it.
     */
    private fun handleBackButtonVisibility(activity: FragmentActivity?) {
        if (activity == null) {
            return
        }
        if (activity.supportFragmentManager == null) {
            return
        }
        if (shouldShowBackButton(activity.supportFragmentManager)) {
            setBackButtonVisibility(View.VISIBLE)
        } else {
            setBackButtonVisibility(View.INVISIBLE)
        }
    }

    /**
     * Returns View.NO_ID until createHeaderMenu has found the button.
     */
    fun getBackButtonId(): Int =
            mSettingBackButton?.id ?: View.NO_ID

    fun setTitle(title: String) {
        mHeaderTitle?.text = title
    }

    /**
     * Replaces HeaderMenuListener on the back button, so neither onBackButtonClicked nor the
     * default pop runs for back clicks after this.
     */
    fun updateOnBackButtonClick(onClickListener: View.OnClickListener?) {
        mSettingBackButton?.setOnClickListener(onClickListener)
    }

    fun setBackButtonVisibility(visibility: Int) {
        mSettingBackButton?.run {
            this.visibility = visibility
        }
    }

    /**
     * Hide back and close buttons.
     */
    fun setBackCloseButtonInvisible() {
        // INVISIBLE rather than GONE keeps the buttons' space in the layout.
        mSettingBackButton?.run {
            visibility = View.INVISIBLE
        }
        mSettingCloseButton?.run {
            visibility = View.INVISIBLE
        }
    }


    /**
     * Called whenever the user clicks a menu item in the header/app bar.
     */
    private inner class HeaderMenuListener(private val activity: FragmentActivity?) : View.OnClickListener {

        override fun onClick(v: View) {
            if (activity == null) {
                return
            }
            // Clicks are matched by id against the button found in createHeaderMenu.
            if (mSettingCloseButton != null && v.id == mSettingCloseButton?.id) {
                // Close button
                if (onCloseButtonClicked != null) {
                    onCloseButtonClicked?.invoke()
                } else {
                    // The scan covers the fragments currently added to the manager, not the
                    // back-stack entry names.
                    var isAbTouWebFragmentOnBackStack = false
                    activity.supportFragmentManager?.fragments?.forEach { f ->
                        if (f is ABTourWebFragment) {
                            isAbTouWebFragmentOnBackStack = true
                        }
                    }
                    if (!isAbTouWebFragmentOnBackStack) {
                        //If ABTourWeb is not present, then clear back stack.
                        TransitionHelper.backToFragmentRoot(activity.supportFragmentManager)
                    } else {
                        //Back to ABTourWeb.
                        activity.supportFragmentManager?.popBackStack(ABTourWebFragment::class.java.name, 0)
                    }
                }
            } else if (mSettingBackButton != null && v.id == mSettingBackButton?.id) {
                // Back button
                if (onBackButtonClicked != null) {
                    onBackButtonClicked?.invoke()
                } else {
                    // The default back action pops exactly one entry.
                    activity.supportFragmentManager?.popBackStack()
                }
            }
        }
    }

    fun createHeaderMenu(activity: FragmentActivity?, title: String) {
        if (activity == null) {
            return
        }
        mSettingCloseButton = findViewById(R.id.settingCloseButton)
        mSettingBackButton = findViewById(R.id.settingBackButton)
        mHeaderTitle = findViewById(R.id.settingMainHeaderTitle)
        mHeaderTitle?.run {
            text = title
        }

        // A new listener is made on each call, holding this call's activity.
        mHeaderMenuListener = HeaderMenuListener(activity)
        for (menuId in mHeaderMenuIds) {
            (findViewById<ImageView>(menuId)).setOnClickListener(mHeaderMenuListener)
        }
        // This runs last, because it changes mSettingBackButton, which is only found above.
        handleBackButtonVisibility(activity)
    }

    /**
     * Should we show the back button for this activity?
     * @return true if we should show the back button.
     */
    private fun shouldShowBackButton(fm: FragmentManager?): Boolean = fm != null && fm.backStackEntryCount > 1
}
