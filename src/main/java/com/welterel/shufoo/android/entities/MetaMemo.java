/*
 * Serializable bean holding an item's name, price and tax text, its shop, content id, trim index,
 * start and end times, and sort, delete and net-shop flags. Values come in through the full
 * constructor or the setters and are stored as given, with no checks or conversion.
 */
package com.welterel.shufoo.android.entities;

import java.io.Serializable;

public class MetaMemo implements Serializable {

    /**
     * A fixed serial version keeps previously serialized objects readable after compatible field
     * changes.
     */
    private static final long serialVersionUID = 8771670921043409087L;

    /**
     * Row id, reached only through getAndroidId and setAndroidId; the full constructor leaves it
     * at 0.
     */
    private int _id;

    private int sortIndex;

    private String metaId;

    private String shopId;

    /**
     * Only the value 1 counts as deleted in isDeleted; 0 or any other value reads as not deleted.
     */
    private int deleteFlg;

    private String name;

    /**
     * Price and taxIncluded are plain strings; nothing here parses them as numbers.
     */
    private String price;

    private String taxIncluded;

    private String shopName;

    private String contentId;

    private String trimIndex;

    private String startTime;

    private String endTime;

    /**
     * Only the value 1 makes isNetShop true.
     */
    private int netShopFlg;

    public MetaMemo() {
        super();
    }

    /**
     * The parameters run in a different order from the fields, with ten String parameters in a
     * row, so swapping two still compiles; check the order at every call.
     */
    public MetaMemo(int sortIndex, int deleteFlg, String metaId,
			String shopId, String name, String price, String taxIncluded,
			String shopName,String contentId,String trimIndex,String startTime,String endTime,int netShopFlg) {
		super();
		this.sortIndex = sortIndex;
        this.deleteFlg = deleteFlg;
        this.metaId = metaId;
        this.shopId = shopId;
        this.name = name;
        this.price = price;
        this.taxIncluded = taxIncluded;
        this.shopName = shopName;
        this.contentId = contentId;
        this.trimIndex = trimIndex;
		this.startTime = startTime;
		this.endTime = endTime;
		this.netShopFlg = netShopFlg;
	}

	public int getSortIndex() {
		return sortIndex;
	}

	public void setSortIndex(int sortIndex) {
		this.sortIndex = sortIndex;
	}

	public String getMetaId() {
		return metaId;
	}
	public void setMetaId(String metaId) {
		this.metaId = metaId;
	}
	public String getShopId() {
		return shopId;
	}
	public void setShopId(String shopId) {
		this.shopId = shopId;
	}
	public int getDeleteFlg() {
		return deleteFlg;
	}

	/**
	 * Compares with 1 rather than testing for non-zero, so a flag of 2 is not deleted.
	 */
	public boolean isDeleted () {
		return this.deleteFlg == 1;
	}

	public void setDeleteFlg(int deleteFlg) {
		this.deleteFlg = deleteFlg;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getPrice() {
		return price;
	}
	public void setPrice(String price) {
		this.price = price;
	}
	public String getTaxIncluded() {
		return taxIncluded;
	}
	public void setTaxIncluded(String taxIncluded) {
		this.taxIncluded = taxIncluded;
	}
	public String getShopName() {
		return shopName;
	}
	public void setShopName(String shopName) {
		this.shopName = shopName;
	}
	public String getContentId() {
		return contentId;
	}
	public void setContentId(String contentId) {
		this.contentId = contentId;
	}

	public String getTrimIndex() {
		return trimIndex;
	}

	public void setTrimIndex(String trimIndex) {
		this.trimIndex = trimIndex;
	}

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public String getEndTime() {
		return endTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

    public int getAndroidId() {
        return _id;
    }

    public void setAndroidId(int androidId) {
        this._id = androidId;
    }

    public int getNetShopFlg() {
        return netShopFlg;
    }

    public boolean isNetShop () {
        return this.netShopFlg == 1;
    }
	public void setNetShopFlg(int netShopFlg) {
		this.netShopFlg = netShopFlg;
	}

    /**
     * Starts with Object's class-name-and-hash text, lists the fields on a second line, and leaves
     * out _id.
     */
    @Override
    public String toString() {

        final StringBuilder sb = new StringBuilder();
        sb.append(super.toString());
        sb.append("\n");
        sb.append("sortIndex="); sb.append(sortIndex); sb.append(", ");
        sb.append("deleteFlg="); sb.append(deleteFlg); sb.append(", ");
        sb.append("metaId="); sb.append(metaId); sb.append(", ");
        sb.append("shopId="); sb.append(shopId); sb.append(", ");
        sb.append("name="); sb.append(name); sb.append(", ");
        sb.append("price="); sb.append(price); sb.append(", ");
        sb.append("taxIncluded="); sb.append(taxIncluded); sb.append(", ");
        sb.append("trimIndex="); sb.append(trimIndex); sb.append(", ");
        sb.append("shopName="); sb.append(shopName); sb.append(", ");
        sb.append("contentId="); sb.append(contentId); sb.append(", ");
        sb.append("startTime="); sb.append(startTime); sb.append(", ");
        sb.append("endTime="); sb.append(endTime); sb.append(", ");
        sb.append("netShopFlg="); sb.append(netShopFlg);

		return sb.toString();
	}
}
