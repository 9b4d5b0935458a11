/*
 * Adapts a two-argument API completion callback into a one-argument handler that takes only the
 * result list.
 */
package com.welterel.shufoo.android.fragments.viewmodel

import com.welterel.shufoo.android.api.mapper.ShopContentsMapper

// APIの完了コールバック（エラーは無視して結果のリストのみ渡す）
internal class RunApiCallback(private val onEnd: (List<ShopContentsMapper>?) -> Unit): (List<ShopContentsMapper>?, Exception?) -> Unit {
    override fun invoke(list: List<ShopContentsMapper>?, error: Exception?) {
        // The error is discarded, so a failure reaches onEnd only as whatever list was passed,
        // possibly null.
        onEnd(list)
    }
}
