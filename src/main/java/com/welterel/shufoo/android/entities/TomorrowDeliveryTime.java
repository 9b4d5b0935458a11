/*
 * Serializable holder for tomorrow's delivery hour and minute and two notification flags. Unlike
 * TodayDeliveryTime it has no delivery-notice flag, and its members carry a Tm suffix.
 */
package com.welterel.shufoo.android.entities;

import java.io.Serializable;

public class TomorrowDeliveryTime implements Serializable {

    private static final long serialVersionUID = 9051327829643170745L;

    /** 配布時間（あした） */
    private Integer deliveryTimeTm = null;
    /** 配布分（あした） */
    private Integer deliveryMinuteTm = null;

    /** 配布前通知　非通知フラグ */
    private Boolean notNoticeFlagTm = false;

    /** 配布確認値　留守フラグ */
    private Boolean leaveFlagTm = false;

    /**
     * Starts null, as the field declaration states explicitly, so an unset time is distinguishable
     * from 0.
     */
    public Integer getDeliveryTimeTm() {
        return deliveryTimeTm;
    }
    public void setDeliveryTimeTm(Integer deliveryTimeTm) {
        this.deliveryTimeTm = deliveryTimeTm;
    }
    public Integer getDeliveryMinuteTm() {
        return deliveryMinuteTm;
    }
    public void setDeliveryMinuteTm(Integer deliveryMinuteTm) {
        this.deliveryMinuteTm = deliveryMinuteTm;
    }
    /**
     * Starts false; a null passed to the setter is stored and returned as it is.
     */
    public Boolean getNotNoticeFlagTm() {
        return notNoticeFlagTm;
    }
    public void setNotNoticeFlagTm(Boolean notNoticeFlagTm) {
        this.notNoticeFlagTm = notNoticeFlagTm;
    }
    public Boolean getLeaveFlagTm() {
        return leaveFlagTm;
    }
    public void setLeaveFlagTm(Boolean leaveFlagTm) {
        this.leaveFlagTm = leaveFlagTm;
    }

}
