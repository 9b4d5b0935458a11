/*
 * Builds the body that lists shop ids for a shops request.
 */
package com.welterel.shufoo.android.api.mapper;

import java.util.ArrayList;
import java.util.List;

/**
 *店舗ID一覧取得Mapper
 *店舗一覧取得のリクエストボディ用
 */
public class ShopsRequestMapper {
    public List<String> shop_ids;  //送信する店舗ID
    /**
     * Creates the list on first use, then appends in order; duplicates are kept, and a null
     * argument makes addAll throw.
     */
    public void addShopIds(List<String> shopIds){
        if (this.shop_ids == null)
            this.shop_ids = new ArrayList<>();
        this.shop_ids.addAll(shopIds);
    }
}
