package com.welterel.shufoo.android.api;

import java.io.Serializable;

/**
 * The latest kokochira (location notification) data of one geo point, as getLatestKokochiraData
 * returns it, plus the geo point it was hit at and the time it was delivered. Every field is a
 * String; times are "yyyy/MM/dd HH:mm:ss". Serializable because it travels in Intents.
 */
public class LatestKokochiraDataBean implements Serializable {

	private static final long serialVersionUID = 3175608843052962318L;
	private String geoPointId;
	private String kokoId;
	private String shopId;
	private String shopName;
	private String logo;
	private String title;
	private String pushBody;
	private String termStart;
	private String termEnd;
	private String target;
	private String deliveryDate;

	public String getGeoPointId() {
		return geoPointId;
	}
	public void setGeoPointId(String geoPointId) {
		this.geoPointId = geoPointId;
	}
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
	public String getLogo() {
		return logo;
	}
	public void setLogo(String logo) {
		this.logo = logo;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getPushBody() {
		return pushBody;
	}
	public void setPushBody(String pushBody) {
		this.pushBody = pushBody;
	}
	public String getTermStart() {
		return termStart;
	}
	public void setTermStart(String termStart) {
		this.termStart = termStart;
	}
	public String getTermEnd() {
		return termEnd;
	}
	public void setTermEnd(String termEnd) {
		this.termEnd = termEnd;
	}
	public String getTarget() {
		return target;
	}
	public void setTarget(String target) {
		this.target = target;
	}
	public String getDeliveryDate() {
		return deliveryDate;
	}
	public void setDeliveryDate(String deliveryDate) {
		this.deliveryDate = deliveryDate;
	}
}
