/*
 * Moves the selection back to the first tab, returning false when that tab or no tab is selected.
 */
package com.welterel.shufoo.android.extension

import com.google.android.material.tabs.TabLayout

fun TabLayout.back(): Boolean {
    if (this.selectedTabPosition < 1) {
        return false
    }

    this.selectTab(this.getTabAt(0))
    return true
}
