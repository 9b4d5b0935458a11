/*
 * Holds a range-based shop-list reply: data carries an info block of location and count strings
 * and a shopList of Shop records. Shop is Serializable and can join its three address parts into
 * one display string.
 */
package com.welterel.shufoo.android.api.mapper;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.List;

public class ShopListByAreaRangeMapper extends MapperBase {
    public Data data;

    public static class Data {
        public ShopListByAreaRangeMapper.Info info;
        public ShopListByAreaRangeMapper.ShopList shopList;

        public Data() {
        }
    }

    public static class Info {
        public String zipcode;
        public String address;
        public String available;
        public String returned;

        public Info() {
        }
    }

    public static class ShopList {
        public List<ShopListByAreaRangeMapper.Shop> shop;

        public ShopList() {
        }
    }

    public static class Shop implements Serializable {
        /**
         * Fixed version id keeps previously serialized Shop objects readable after compatible
         * field edits.
         */
        private static final long serialVersionUID = -2612505940692366774L;
        public String id;
        public String name;
        public String address1;
        public String address2;
        public String address3;
        public String zipcode;
        public String latitude;
        public String longitude;
        /**
         * Distance arrives as text with no unit or parsing in this class.
         */
        public String distance;
        public String categoryId;
        public String prefectureId;
        public String prefectureName;

        public Shop() {
        }

        /**
         * Appends address1, address2 and address3 in that order, skipping any null or empty part,
         * with no separator; for example "Tokyo", null, "1-2" gives "Tokyo1-2", and three empty
         * parts give an empty string, never null.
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
    }
}
