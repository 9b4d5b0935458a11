/*
 * Plain holder with a getter and setter per field and no validation. Every field is a String, the
 * sort position index included, and each stays null until it is set.
 */
package com.welterel.shufoo.android.entities;

/**
 * One row of FavoriteTable as the favourite editing list shows it.
 */
public class FavoriteTableBean {

    /** SQLite更新用ID */
    private String androidId;
    private String shopId;
    private String shopName;
    private String address;
    /** 並び順 */
    private String index;

    public String getAndroidId() {
        return androidId;
    }

    public void setAndroidId(String androidId) {
        this.androidId = androidId;
    }

    public String getShopId() {
        return shopId;
    }

    public void setShopId(String shopId) {
        this.shopId = shopId;
    }

    public String getShopName() {
        return shopName;
    }

    public void setShopName(String shopName) {
        this.shopName = shopName;
    }

    /**
     * address has a setter but no getter, so nothing reads it back through this class.
     */
    public void setAddress(String address) {
        this.address = address;
    }

    public String getIndex() {
        return index;
    }

    public void setIndex(String index) {
        this.index = index;
    }
}
