/*
 * The next-to-last link of the request chain. It receives the coupon result and queries pickups
 * for pickupShops. It then hands the shop list and all four content lists gathered so far to
 * FinishStep, keeping them in the order onEnd expects.
 */
package com.welterel.shufoo.android.fragments.viewmodel

import com.welterel.shufoo.android.api.APIShopContentsType
import com.welterel.shufoo.android.api.mapper.ShopContentsMapper
import com.welterel.shufoo.android.api.mapper.ShopsMapper

internal class PickupsStep(
    private val model: MemoViewModel,
    private val pickupShops: List<String>,
    private val onEnd: (List<ShopsMapper>?,
                        List<ShopContentsMapper>?,
                        List<ShopContentsMapper>?,
                        List<ShopContentsMapper>?,
                        List<ShopContentsMapper>?) -> Unit,
    private val shopMapper: List<ShopsMapper>,
    private val chirashiMapper: List<ShopContentsMapper>,
    private val clipMapper: List<ShopContentsMapper>)
        : ShopContentsMapperListResult {

    override fun invoke(couponsMapper: List<ShopContentsMapper>) {
        // The coupon list goes to FinishStep as the fourth argument, ahead of the pickup result
        // that FinishStep itself will receive.
        model.runApi(
            APIShopContentsType.Pickups,
            pickupShops,
            FinishStep(onEnd, shopMapper, chirashiMapper, clipMapper, couponsMapper))
    }
}
