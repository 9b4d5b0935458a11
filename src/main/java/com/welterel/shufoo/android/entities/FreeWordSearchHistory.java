package com.welterel.shufoo.android.entities;

/**
 * キーワード検索履歴. The stored history is read as two arrays paired by position (index 0 the ids,
 * index 1 the addresses); one new entry is written through androidId and address.
 */
public class FreeWordSearchHistory {

    private String[][] addressArrays;
    private String androidId;
    private String address;

    public String[][] getAddressArrays() {
        return addressArrays;
    }

    public void setAddressArrays(String[][] addressArrays) {
        this.addressArrays = addressArrays;
    }

    public String getAndroidId() {
        return androidId;
    }

    public void setAndroidId(String androidId) {
        this.androidId = androidId;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }
}
