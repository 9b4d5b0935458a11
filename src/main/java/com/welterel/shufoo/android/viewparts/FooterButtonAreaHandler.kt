/*
 * Contract for a host that exposes a FooterButtonArea and can enable, show or hide it.
 */
package com.welterel.shufoo.android.viewparts

interface FooterButtonAreaHandler {
    val footerButtonArea: FooterButtonArea

    fun setFooterButtonAreaCompleteButtonEnabled(isEnabled: Boolean)

    fun hideFooterButtonArea()

    fun showFooterButtonArea()
}
