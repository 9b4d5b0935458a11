/*
 * Serializable holder for one favorite tied to a shopping memo: a favorite id, a memo id, the
 * favorite's data as a string and a section number, each with a plain getter and setter.
 */
package com.welterel.shufoo.android.entities;

import java.io.Serializable;

public class ShoppingMemoFavoriteEntity implements Serializable {
    
    /**
     * Java serialization checks this value, so changing it makes previously serialized instances
     * fail to load.
     */
    private static final long serialVersionUID = -4119629513855526799L;
    /** お気に入りID */
    private String favoriteId;
    /** 買い物メモID */
    private String memoId;
    /** お気に入りデータ */
    private String favoriteData;
    /** セクションID */
    private int sectionId;

    public String getFavoriteId() {
        return favoriteId;
    }

    public void setFavoriteId(String favoriteId) {
        this.favoriteId = favoriteId;
    }
    
    public String getMemoId() {
        return memoId;
    }

    public void setMemoId(String memoId) {
        this.memoId = memoId;
    }

    public String getFavoriteData() {
        return favoriteData;
    }

    public void setFavoriteData(String favoriteData) {
        this.favoriteData = favoriteData;
    }

    /**
     * 0 until set, since it is a primitive int.
     */
    public int getSectionId() {
        return sectionId;
    }

    public void setSectionId(int sectionId) {
        this.sectionId = sectionId;
    }

}
