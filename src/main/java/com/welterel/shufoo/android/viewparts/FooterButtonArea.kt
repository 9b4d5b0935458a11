/*
 * Wraps a complete and a cancel button, which every method looks up by id among this layout's
 * children, so both must already be inflated inside it. Setters for labels, cancel visibility and
 * click handlers return this same instance so calls can be chained, while clear makes the cancel
 * button visible again and swaps both handlers for empty ones.
 */
package com.welterel.shufoo.android.viewparts

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatButton

import com.welterel.shufoo.android.R

class FooterButtonArea @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    LinearLayout(context, attrs, defStyleAttr) {

    fun setCompleteButtonEnabled(isEnabled: Boolean) {
        findViewById<AppCompatButton>(R.id.complete).isEnabled = isEnabled
    }

    fun cancelButtonLabel(label: Int): FooterButtonArea {
        findViewById<AppCompatButton>(R.id.cancel).setText(label)
        return this
    }

    fun showFooterButtonArea() {
        visibility = View.VISIBLE
    }

    fun hideFooterButtonArea() {
        visibility = View.GONE
    }

    fun cancelButtonVisibility(visible: Boolean): FooterButtonArea {
        findViewById<AppCompatButton>(R.id.cancel).visibility = if (visible) View.VISIBLE else View.GONE
        return this
    }

    fun completeButtonLabel(label: Int): FooterButtonArea {
        findViewById<AppCompatButton>(R.id.complete).setText(label)
        return this
    }

    /**
     * Each call replaces the button's previous listener, so only the latest handler runs.
     */
    fun onPositiveClick(onPositiveClick: () -> Unit): FooterButtonArea {
        (findViewById<AppCompatButton>(R.id.complete)).setOnClickListener {
            onPositiveClick()
        }

        return this
    }

    fun onNegativeClick(onNegativeClick: () -> Unit): FooterButtonArea {
        (findViewById<AppCompatButton>(R.id.cancel)).setOnClickListener {
            onNegativeClick()
        }
        return this
    }

    /**
     * Labels, the complete button's enabled state and the area's own visibility are left as they
     * are.
     */
    fun clear() {
        cancelButtonVisibility(true)
        onPositiveClick {}
        onNegativeClick {}
    }
}
