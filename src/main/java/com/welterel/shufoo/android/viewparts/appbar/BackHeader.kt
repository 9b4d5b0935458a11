/*
 * Title bar with a single back button. createHeaderMenu must run after the layout is inflated: it
 * finds the title and button, sets the title and attaches a listener that pops one back-stack
 * entry. Before that call the setters do nothing, because the widget fields are still null.
 */
package com.welterel.shufoo.android.viewparts.appbar

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageButton
import androidx.fragment.app.FragmentActivity
import com.welterel.shufoo.android.R

class BackHeader @JvmOverloads constructor(context: Context,
                                           attrs: AttributeSet? = null,
                                           defStyleAttr: Int = 0)
    : RelativeLayout(context, attrs, defStyleAttr) {

    /* Widgets */
    private var mHeaderTitle: TextView? = null
    private var mBack: AppCompatImageButton? = null

    private var mHeaderMenuListener: DefaultBackListener? = null

    fun setTitle(title: String) {
        mHeaderTitle?.text = title
    }

    /**
     * Has no effect until createHeaderMenu has found the button.
     */
    fun setBackButtonVisibility(visibility: Int) {
        mBack?.run {
            this.visibility = visibility
        }
    }

    /**
     * Replaces DefaultBackListener, so the default pop no longer runs.
     */
    fun updateOnBackButtonClick(onClick: View.OnClickListener?) {
        mBack?.setOnClickListener(onClick)
    }

    /**
     * Called whenever the user clicks a menu item in the header/app bar.
     */
    private inner class DefaultBackListener(private val activity: FragmentActivity?) : View.OnClickListener {

        override fun onClick(v: View) {
            if (activity == null) {
                return
            }
            // The id check ignores clicks from any other view this listener might be attached to.
            if (mBack != null && v.id == mBack?.id) {
                activity.supportFragmentManager.popBackStack()
            }
        }
    }

    /**
     * Does nothing when the activity is null, which leaves the title unset and no listener
     * attached.
     */
    fun createHeaderMenu(activity: FragmentActivity?, title: String) {
        if (activity == null) {
            return
        }
        mBack = findViewById(R.id.back)
        mHeaderTitle = findViewById(R.id.title)
        mHeaderTitle?.run {
            text = title
        }

        mHeaderMenuListener = DefaultBackListener(activity)
        (findViewById<ImageView>(R.id.back)).setOnClickListener(mHeaderMenuListener)
    }
}
