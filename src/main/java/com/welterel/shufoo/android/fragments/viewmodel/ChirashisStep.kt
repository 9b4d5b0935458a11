/*
 * Starts one link in a chain of content requests. Each link keeps the shop lists still to query
 * and every result gathered so far. When a link is invoked, it passes those lists and results to
 * the next link as constructor arguments, so the last link can report them all together. Here, the
 * list this link receives is carried forward as the second result.
 */
package com.welterel.shufoo.android.fragments.viewmodel

import com.welterel.shufoo.android.api.APIShopContentsType
import com.welterel.shufoo.android.api.mapper.ShopContentsMapper
import com.welterel.shufoo.android.api.mapper.ShopsMapper

internal class ChirashisStep(
    private val model: MemoViewModel,
    private val clipShops: List<String>,
    private val couponShops: List<String>,
    private val pickupShops: List<String>,
    private val onEnd: (List<ShopsMapper>?,
                        List<ShopContentsMapper>?,
                        List<ShopContentsMapper>?,
                        List<ShopContentsMapper>?,
                        List<ShopContentsMapper>?) -> Unit,
    private val shopMapper: List<ShopsMapper>)
        : ShopContentsMapperListResult {

    override fun invoke(chirashisMapper: List<ShopContentsMapper>) {
        // The Chirashis request covers clipShops, and CouponsStep is handed to runApi as the
        // callback for its result.
        model.runApi(
            APIShopContentsType.Chirashis,
            clipShops,
            CouponsStep(
                model,
                couponShops,
                pickupShops,
                onEnd,
                shopMapper,
                chirashisMapper
            ))
    }
}
