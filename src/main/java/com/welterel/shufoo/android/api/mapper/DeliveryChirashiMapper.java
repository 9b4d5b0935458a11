/*
 * Holds the JSON delivery-status response for flyers and pages the first shop ID of each flyer out
 * as comma-separated strings of at most 100 IDs. The page cursor mCurrentOffset is shared by the
 * two methods, so firstShopList starts or restarts paging. nextShopList then advances one page per
 * call until it returns null.
 */
package com.welterel.shufoo.android.api.mapper;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * チラシの配信状況を取得するAPIのMapper
 */

@JsonIgnoreProperties(ignoreUnknown = true)
public class DeliveryChirashiMapper extends MapperBase {

    /**
     * Page size for the shop-ID strings.
     */
    private final static int MAX = 100;

    /**
     * Zero-based index of the next page; Jackson leaves it alone because it is private with no
     * setter.
     */
    private int mCurrentOffset;

    public Data data;

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Info {
        public String date;
        public String zipcode;
        public String address;
        public int available;
        public int pageNumber;
        public int returned;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Data {
        public Info info;
        public ChirashiContents chirashiContents;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ChirashiContents {
        public List<ChirashiContent> chirashiContent;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ChirashiContent {
        public String contentId;
        public String priority;
        public String ticker;
        public String title;
        public String thumb;
        public Shops shops;
        public boolean timeShowPermit;
        public String publishStartTime;
        public String publishEndTime;
        public String publishDisplayTime;
        public String contentURI;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Shops {
        public List<Shop> shop;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Shop {
        public String id;
        public String name;
        public int categoryId;
        public double lat;
        public double lng;
        public int minichira;
        public int coupon;
        public boolean newShop;
        public String chirashiId;
        public String chirashiURL;
    }

    /**
     * 最初のショップ順のリストを取得（100以内）
     */
    public String firstShopList() {
        mCurrentOffset = 0;
        return nextShopList();
    }

    /**
     * 次のショップ順のリストを取得（100以内）
     */
    public String nextShopList() {
        StringBuilder result = new StringBuilder();
        int total = data.chirashiContents.chirashiContent.size();

        // Example with 250 contents: pages start at 0, 100 and 200, the third holds 50 IDs, and a
        // fourth call sees 300 >= 250 and returns null; with no contents the first call already
        // returns null.
        int current = mCurrentOffset * MAX;
        if (current >= total) {
            return null;
        }
        int max = 0;
        while (current < total && max < MAX) {
            // Only the first shop of each content is used, so every content must have a non-empty
            // shop list or get(0) throws.
            result.append(data.chirashiContents.chirashiContent.get(current).shops.shop.get(0).id);
            result.append(",");
            current++;
            max++;
        }
        // Drops the trailing comma; the loop ran at least once because current < total was checked
        // above.
        result.deleteCharAt(result.length() - 1);
        mCurrentOffset++;
        return result.toString();
    }
}
