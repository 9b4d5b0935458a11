/*
 * Passes a loaded shop list on to runApis, which starts the content requests; if the shop request
 * failed, it ends the whole fetch here instead.
 */
package com.welterel.shufoo.android.fragments.viewmodel

import com.welterel.shufoo.android.api.mapper.ShopContentsMapper
import com.welterel.shufoo.android.api.mapper.ShopsMapper

internal class ApiCallback(
    private val onEnd: (List<ShopsMapper>?, List<ShopContentsMapper>?, List<ShopContentsMapper>?, List<ShopContentsMapper>?, List<ShopContentsMapper>?) -> Unit,
    private val runApis: List<ShopsMapper>.() -> Unit)
        : ShopMapperListResult {

    override fun invoke(e: Exception?, shops: List<ShopsMapper>?) {
        // Either an error or a missing list stops the chain at once, and onEnd gets null for all
        // five results.
        if (e != null || shops == null) {
            onEnd(null, null, null, null, null)
            return
        }

        runApis(shops)
    }
}
