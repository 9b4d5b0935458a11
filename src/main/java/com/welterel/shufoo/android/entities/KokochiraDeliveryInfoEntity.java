/*
 * Plain mutable row holder with one getter and setter per column and no checks. All values are
 * Strings, the dates included, and each stays null until set.
 */
package com.welterel.shufoo.android.entities;

import java.io.Serializable;

/**
 * ここチラ配信情報: one row of t_kokochira_delivery_info.
 */
public class KokochiraDeliveryInfoEntity implements Serializable {

    /**
     * The id stays 1 when fields are added, so an instance serialized before such a change still
     * deserializes, with the new fields left null.
     */
    private static final long serialVersionUID = 1L;

    private String kokoId;
    private String shopId;
    private String shopName;
    private String deliveryTitle;
    private String deliveryMessage;
    /**
     * startDate, endDate and deliveryDate are kept as text. Comparing them as points in time needs
     * parsing by the caller, because nothing here checks their format.
     */
    private String startDate;
    private String endDate;
    private String shopLogoUrl;
    private String deliveryDate;

    public String getKokoId() {
        return kokoId;
    }

    public void setKokoId(String kokoId) {
        this.kokoId = kokoId;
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

    public String getDeliveryTitle() {
        return deliveryTitle;
    }

    public void setDeliveryTitle(String deliveryTitle) {
        this.deliveryTitle = deliveryTitle;
    }

    public String getDeliveryMessage() {
        return deliveryMessage;
    }

    public void setDeliveryMessage(String deliveryMessage) {
        this.deliveryMessage = deliveryMessage;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public String getShopLogoUrl() {
        return shopLogoUrl;
    }

    public void setShopLogoUrl(String shopLogoUrl) {
        this.shopLogoUrl = shopLogoUrl;
    }

    public String getDeliveryDate() {
        return deliveryDate;
    }

    public void setDeliveryDate(String deliveryDate) {
        this.deliveryDate = deliveryDate;
    }
}
