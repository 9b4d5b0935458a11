/*
 * Jackson target for one shop in a search reply, ignoring unknown keys: publisher and category
 * ids, timeline, coupon, pickup, event and chirashi lists that each carry images, and address,
 * position and distance fields. Getters turn the raw fields into the forms callers use: ids become
 * strings, coordinates become doubles, and the three address parts become one string.
 */
package com.welterel.shufoo.android.api.mapper;

import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ShopsSearchMapper extends MapperBase {
    // 店舗ID
    public int publisher_id;
    // カテゴリID
    public Integer category_id;
    // タイムライン一覧
    public List<TimelineContent> timeline_contents;
    // クーポン一覧
    public List<CouponContent> coupon_contents;
    // ピックアップ一覧
    public List<PickupContent> pickup_contents;
    // イベント一覧
    public List<EventContent> event_contents;
    // チラシ一覧
    public List<ChirashiContent> chirashi_contents;
    // 店舗画像
    public String logo_path;
    // 店舗画像サムネイル
    public String logo;
    // 店舗名
    public String name;
    // 緯度
    public String map_latitude;
    // 経度
    public String map_longitude;
    // 郵便番号
    public String zipcode;
    // 住所①
    public String address1;
    // 住所②
    public String address2;
    // 住所③
    public String address3;
    // 距離
    public Integer distance;

    /**
     * publisher_id is a primitive int, so a reply without it yields "0" rather than null.
     */
    public String getShopId() {
        return Integer.toString(publisher_id);
    }

    /**
     * Returns the category id as text, with an empty string when it is absent; for example null
     * gives "" and 12 gives "12".
     */
    public String getContentId() {
        return (category_id == null) ? "" : category_id.toString();
    }

    /**
     * A missing latitude yields 0.0, but an empty or non-numeric string makes Double.parseDouble
     * throw NumberFormatException; the longitude getter below follows the same rule.
     */
    public double getLatitude() {
        return (null == map_latitude) ? 0.0 : Double.parseDouble(map_latitude);
    }

    public double getLongitude() {
        return (map_longitude == null) ? 0.0 : Double.parseDouble(map_longitude);
    }

    /**
     * Same joining rule as the area-range Shop: non-empty parts are concatenated in order with no
     * separator.
     */
    public String getConnectedAddress() {
        String all = "";
        if (!TextUtils.isEmpty(address1)) {
            all = all + address1;
        }
        if (!TextUtils.isEmpty(address2)) {
            all = all + address2;
        }
        if (!TextUtils.isEmpty(address3)) {
            all = all + address3;
        }
        return all;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class TimelineContent {
        /**
         * ticker is a primitive int, so it reads 0 when the key is absent; EventContent has no
         * ticker at all.
         */
        public int ticker;
        public List<Image> images;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class CouponContent {
        public int ticker;
        public List<Image> images;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class PickupContent {
        public int ticker;
        public List<Image> images;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class EventContent {
        public List<Image> images;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ChirashiContent {
        public int ticker;
        public List<Image> images;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Image {
        public String thumbnail;
        public String coupon;
        public String timeline;
        public String pickup;
        public String event;
    }
}
