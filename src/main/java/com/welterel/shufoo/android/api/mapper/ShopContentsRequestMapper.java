/*
 * Request body for the shop contents API; NON_NULL omits shop_ids until addShopIds creates the
 * list, and later calls append, keeping duplicates.
 */
package com.welterel.shufoo.android.api.mapper;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.List;

/**
 * shopcontentsApi
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ShopContentsRequestMapper {

    public List<String> shop_ids;

    public void addShopIds(List<String> shopIds) {
        if (shop_ids == null) {
            shop_ids = new ArrayList<>();
        }
        shop_ids.addAll(shopIds);
    }
}
