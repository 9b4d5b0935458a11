/*
 * Maps the JSON detail response for flyer-linked meta contents such as products, events and
 * coupons. Data holds info entries and a list of MetaContent, each with its shops. getMetaType
 * reduces the type and url of a content to one of the four TYPE constants, and shopByShopId looks
 * up one shop within a content.
 */
package com.welterel.shufoo.android.api.mapper;

import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.List;

/**
 * チラシや商品詳細を取得するAPIのMapper
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MetaDetailMapper extends MapperBase {
    public Data data;

    /**
     * Values compared against MetaContent.type and returned by getMetaType.
     */
    public static final String TYPE_EVENT = "event";
    public static final String TYPE_NETSUPER = "netSuper";
    public static final String TYPE_PRODUCT = "product";
    public static final String TYPE_COUPON = "coupon";


    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Data {
        public List<Info> info;
        public MetaContents metaContents;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Info {
        public String metaContentId;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class MetaContents {
        public List<MetaContent> metaContent;
    }

    /**
     * Serializable; its Shop entries implement Serializable as well.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class MetaContent implements Serializable {

        //region constants constructor
        private static final long serialVersionUID = 7405529757301833553L;
        //endregion

        public String id;
        public String type;
        public String locality;
        public String status;
        public String publishStartTime;
        public String publishEndTime;
        public String priority;
        public String name;
        public String price;
        public String taxIncluded;
        public String amount;
        public String chirashiContentId;
        public String imageUrl;
        public String imageUrl2;
        public String memo1;
        public String memo2;
        public String memo3;
        public String categoryId;
        public String categoryName;
        public String endFlag;
        public String limitedInfo;
        public String validityStartTime;
        public String validityEndTime;
        public String category1;
        public String category2;
        public List<Shop> shop;
        public String url;
        public String distributionManagementId;
        public String janCode;

        /**
         * metaTypeを取得する
         * コンテンツタイプを判断
         * イベントの場合 "event"
         * 商品の場合 かつurlがない場合 "product"
         * クーポンの場合 "coupon"
         * それ以外の場合 "netSuper"
         * @param item メタコンテンツ
         * @return　metaType
         */
        public static String getMetaType(MetaContent item) {
            // Checks run in order, so only the first match counts. Examples: "event" gives event;
            // "product" with a null or empty url gives product, but "product" with a url falls
            // through to netSuper; "coupon" gives coupon; a null or any other type also gives
            // netSuper.
            String metaType;
            if (MetaDetailMapper.TYPE_EVENT.equals(item.type)) {
                metaType = MetaDetailMapper.TYPE_EVENT;
            } else if (MetaDetailMapper.TYPE_PRODUCT.equals(item.type) && TextUtils.isEmpty(item.url)) {
                metaType = MetaDetailMapper.TYPE_PRODUCT;
            } else if (MetaDetailMapper.TYPE_COUPON.equals(item.type)) {
                metaType = MetaDetailMapper.TYPE_COUPON;
            } else {
                metaType = MetaDetailMapper.TYPE_NETSUPER;
            }

            return metaType;
        }

    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Shop implements Serializable {

        //region constants constructor
        private static final long serialVersionUID = 6400728950048075426L;
        //endregion

        public String id;
        public String name;
    }


    /**
     * Linear scan returning the first shop whose id equals shopId, or null when none matches.
     * metaContent.shop and each shop id must be non-null, since the loop and equals dereference
     * them; a null shopId never matches.
     */
    public static Shop shopByShopId(MetaContent metaContent, String shopId) {
        for (Shop item : metaContent.shop) {
            if (item.id.equals(shopId)) {
                return item;
            }
        }
        return null;
    }

}
