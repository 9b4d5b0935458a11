/*
 * A two-tab material TabLayout where selecting the first tab runs a shop callback and selecting
 * any other tab runs an address callback. init must be called once before use: it adds both tabs,
 * stores the callbacks and registers the listener that dispatches them. The select methods work by
 * selecting a tab, so the same listener fires the callback.
 */
package com.welterel.shufoo.android.viewparts

import android.content.Context
import android.util.AttributeSet
import com.google.android.material.tabs.TabLayout
import com.welterel.shufoo.android.R

class SearchShopTabLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) :
    TabLayout(context, attrs, defStyleAttr) {

    private var onSelectShopTab: (() -> Unit)? = null
    private var onSelectAddressTab: (() -> Unit)? = null

    fun init(onSelectShopTab: (() -> Unit)?, onSelectAddressTab: (() -> Unit)?) {
        addTab(this.newTab().setText(R.string.tab_search_shop))
        addTab(this.newTab().setText(R.string.tab_search_non_shop))
        this.onSelectShopTab = onSelectShopTab
        this.onSelectAddressTab = onSelectAddressTab
        this.addOnTabSelectedListener(object : OnTabSelectedListener {
            override fun onTabSelected(tab: Tab?) {
                // Any position other than 0, including a null tab, is treated as the address tab.
                if (tab?.position == 0) {
                    onSelectShopTab?.invoke()
                } else {
                    onSelectAddressTab?.invoke()
                }
            }

            override fun onTabUnselected(tab: Tab?) {
            }

            override fun onTabReselected(tab: Tab?) {
            }
        })
    }

    /**
     * If no tab is selected, the position is -1, so this is false and isShopTabSelecting reports
     * true.
     */
    fun isAddressTabSelecting() = selectedTabPosition == 1

    fun isShopTabSelecting() = !isAddressTabSelecting()

    fun selectShopTab() {
        // The early return skips the select call for a tab that is already selected, so no
        // callback runs again.
        if (selectedTabPosition == 0) {
            return
        }
        // select returns Unit, so the stored callback is called directly only when tab 0 does not
        // exist, as before init.
        getTabAt(0)?.select() ?: onSelectShopTab?.invoke()
    }

    fun selectAddressTab() {
        if (selectedTabPosition == 1) {
            return
        }
        getTabAt(1)?.select() ?: onSelectAddressTab?.invoke()
    }

}
