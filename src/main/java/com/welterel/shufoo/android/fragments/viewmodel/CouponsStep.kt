/*
 * A middle link of the request chain. It takes the list produced by the Chirashis request on
 * clipShops and carries it as the third result. It then queries coupons and passes the shop list,
 * the earlier results and the remaining pickup shops on to PickupsStep.
 */
package com.welterel.shufoo.android.fragments.viewmodel

import com.welterel.shufoo.android.api.APIShopContentsType
import com.welterel.shufoo.android.api.mapper.ShopContentsMapper
import com.welterel.shufoo.android.api.mapper.ShopsMapper

internal class CouponsStep(
    private val model: MemoViewModel,
    private val couponShops: List<String>,
    private val pickupShops: List<String>,
    private val onEnd: (List<ShopsMapper>?,
                        List<ShopContentsMapper>?,
                        List<ShopContentsMapper>?,
                        List<ShopContentsMapper>?,
                        List<ShopContentsMapper>?) -> Unit,
    private val shopMapper: List<ShopsMapper>,
    private val chirashiMapper: List<ShopContentsMapper>)
        : ShopContentsMapperListResult {

    override fun invoke(clipsMapper: List<ShopContentsMapper>) {
        // couponShops is used now, so only pickupShops still needs to go forward; the coupon
        // result comes back to PickupsStep.
        model.runApi(
            APIShopContentsType.Coupons,
            couponShops,
            PickupsStep(
                model,
                pickupShops,
                onEnd,
                shopMapper,
                chirashiMapper,
                clipsMapper
            ))
    }
}
