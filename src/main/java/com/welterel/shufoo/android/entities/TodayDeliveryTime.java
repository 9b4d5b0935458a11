/*
 * Serializable holder for today's delivery hour and minute, plus three notification flags.
 */
package com.welterel.shufoo.android.entities;

import java.io.Serializable;

public class TodayDeliveryTime implements Serializable {
    
    private static final long serialVersionUID = 8096709991201173841L;
                
    /** 配布時間（当日） */
    private Integer deliveryTime;
    /** 配布分（当日） */
    private Integer deliveryMinute;
    
    /** 配布前通知　非通知フラグ */
    private Boolean notNoticeFlag = false;
    
    /** 配布確認値　留守フラグ */
    private Boolean leaveFlag = false;
    
    /** 配布時通知フラグ */
    private Boolean deliveryNoticeFlag = false;
    
    /**
     * A boxed Integer, null until set, so an unset time can be told apart from 0; no range check
     * is applied to the hour or the minute.
     */
    public Integer getDeliveryTime() {
        return deliveryTime;
    }
    public void setDeliveryTime(Integer deliveryTime) {
        this.deliveryTime = deliveryTime;
    }
    
    public Integer getDeliveryMinute() {
        return deliveryMinute;
    }
    public void setDeliveryMinute(Integer deliveryMinute) {
        this.deliveryMinute = deliveryMinute;
    }
    /**
     * The three flags are boxed Booleans that start false, but their setters accept null. After a
     * null is set, the getters return null, and unboxing that value throws NullPointerException.
     */
    public Boolean getNotNoticeFlag() {
        return notNoticeFlag;
    }
    public void setNotNoticeFlag(Boolean notNoticeFlag) {
        this.notNoticeFlag = notNoticeFlag;
    }
    public Boolean getLeaveFlag() {
        return leaveFlag;
    }
    public void setLeaveFlag(Boolean leaveFlag) {
        this.leaveFlag = leaveFlag;
    }
    public Boolean getDeliveryNoticeFlag() {
        return deliveryNoticeFlag;
    }
    public void setDeliveryNoticeFlag(Boolean deliveryNoticeFlag) {
        this.deliveryNoticeFlag = deliveryNoticeFlag;
    }
}
