/*
 * The last link of the request chain. It takes the list from the pickups request as the fifth
 * result and delivers all five results to onEnd in a single call. Unlike the failure path in
 * ApiCallback, none of these values is null here.
 */
package com.welterel.shufoo.android.fragments.viewmodel

import com.welterel.shufoo.android.api.mapper.ShopContentsMapper
import com.welterel.shufoo.android.api.mapper.ShopsMapper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class FinishStep(
    private val onEnd: (List<ShopsMapper>?,
                        List<ShopContentsMapper>?,
                        List<ShopContentsMapper>?,
                        List<ShopContentsMapper>?,
                        List<ShopContentsMapper>?) -> Unit,
    private val shopMapper: List<ShopsMapper>,
    private val chirashiMapper: List<ShopContentsMapper>,
    private val clipMapper: List<ShopContentsMapper>,
    private val couponMapper: List<ShopContentsMapper>)
        : ShopContentsMapperListResult {

    override fun invoke(pickupMapper: List<ShopContentsMapper>) {
        // onEnd runs on the main dispatcher; the scope is created for this call only and is not
        // kept, so nothing here can cancel it.
        CoroutineScope(Dispatchers.Main).launch {
            onEnd(shopMapper, chirashiMapper, clipMapper, couponMapper, pickupMapper)
        }
    }
}
