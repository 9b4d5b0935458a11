package com.welterel.shufoo.android.fragments

import com.google.android.material.tabs.TabLayout

/**
 * Forwards only selection events. Unselect and reselect are dropped, and the tab may be null.
 */
internal class VisibleAreaTabListener(private val onTabSelectedCallback: (tab: TabLayout.Tab?) -> Unit) : TabLayout.OnTabSelectedListener {
    /** Called when a tab enters the selected state. */
    override fun onTabSelected(tab: TabLayout.Tab?) {
        onTabSelectedCallback.invoke(tab)
    }

    /** Called when a tab exits the selected state. */
    override fun onTabUnselected(tab: TabLayout.Tab?) {
    }

    /** Called when a tab that is already selected is chosen again by the user. */
    override fun onTabReselected(tab: TabLayout.Tab?) {
    }
}
