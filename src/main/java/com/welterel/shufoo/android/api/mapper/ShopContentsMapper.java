/*
 * Maps the JSON shop contents response: shop identity fields plus lists of flyers, coupons and
 * pickups, with snake_case keys bound through JsonProperty.
 */
package com.welterel.shufoo.android.api.mapper;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * ShopContentsのレスポンスMapper
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ShopContentsMapper extends MapperBase {
    /**
     * Boxed, so it is null rather than 0 when the JSON omits status. The message field below has
     * the same name as MapperBase.message and hides it inside this class.
     */
    public Integer status;
    public String message;

    @JsonProperty("shop_id")
    public String shopId;

    @JsonProperty("shop_icon")
    public String shopIcon;

    @JsonProperty("shop_name")
    public String shopName;

    public List<Chirashi> chirashis;
    public List<Coupon> coupons;
    public List<Pickup> pickups;


    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Chirashi {

        /**
         * Long, so a missing content_id stays null.
         */
        @JsonProperty("content_id")
        public Long contentId;

        public String title;
        public String thumbnail;

    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Coupon {

        @JsonProperty("content_id")
        public Long contentId;

        public String title;
        public String thumbnail;

        @JsonProperty("validity_time")
        public String validityTime;

    }

    /**
     * Has no ignoreUnknown annotation, so with Jackson's defaults an unknown key inside a pickup
     * entry fails parsing.
     */
    public static class Pickup {

        @JsonProperty("content_id")
        public Long contentId;

        public String title;
        public String thumbnail;

        @JsonProperty("excluding_tax")
        public String excludingTax;

        @JsonProperty("including_tax")
        public String includingTax;

        @JsonProperty("limited_info")
        public String limitedInfo;
    }
}
