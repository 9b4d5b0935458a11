/*
 * Holds what is shown for one flyer content: its id, title, publish period, URIs, priority and
 * ticker. It also holds the shops that carry the content, as ContentShop entries in shopList, and
 * the one currently displayed, in currentShop. Content and ContentShop are both Serializable, so a
 * Content can be serialized together with its shop list. getTermText builds the period text from
 * the two publish times. The other methods get and set fields, with ContentShop's isFavorite and
 * hasMini treating an unset flag as false.
 */
package com.welterel.shufoo.android.entities;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * お店単位でのチラシ表示に必要な情報を格納する。 お店に「どんなコンテンツがあるか」を格納したインスタンス。
 */
public class Content implements Serializable {

	private static final long serialVersionUID = -6039863030785633951L;

	/** コンテンツID */
	private String contentId;

	/** チラシタイトル */
	private String title;

	/** 公開期間（開始日時） */
	private String publishStartTime;

	/** 公開期間（終了日時） */
	private String publishEndTime;

	/** 公開表示日時 */
	private String publishDisplayTime;

	/** 公開期間の有効有無 */
	private Boolean timeShowPermit;

	/** サムネイルURI */
	private String thumbnailURI;

	/** コンテンツURI */
	private String contentURI;

	/** 優先順 */
	private Integer priority;
	
	/**
	 * ticker is a primitive, so it is 0 until set, unlike the boxed fields, which start as null.
	 */
	private int ticker;
	
	public int getTicker() {
		return ticker;
	}

	public void setTicker(int ticker) {
		this.ticker = ticker;
	}

	/** コンテンツが表示されている店舗 */
	private ContentShop currentShop;

	/** コンテンツが表示される店舗リスト */
	private ArrayList<ContentShop> shopList = new ArrayList<ContentShop>();

	/**
	 * コンテンツが存在する店舗リストを格納する。 
	 */
	public static class ContentShop implements Serializable {

		private static final long serialVersionUID = -1001105926646042186L;

		public String getChirashiId() {
			return chirashiId;
		}

		public void setChirashiId(String chirashiId) {
			this.chirashiId = chirashiId;
		}

		/** チラシID */
		private String chirashiId;

		/** 店 ID */
		private String id;

		/** 店 名 */
		private String name;

		/** カテゴリID */
		private String categoryId;

		/** チラシURL */	
		private String chirashiURL;

		/** 新店フラグ */
		private Boolean newShopFlag;

		/** 緯度 */
		private Double latitude;

		/** 経度 */
		private Double longitude;

		/** クーポン数 */
		private Integer coupon;

		/** お気に入り登録されているか */
		private Boolean isFavorite;

		/** みにちらがあるか */
		private Boolean hasMini;

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getCategoryId() {
			return categoryId;
		}

		public void setCategoryId(String categoryId) {
			this.categoryId = categoryId;
		}

		public void setChirashiURL(String chirashiURL) {
			this.chirashiURL = chirashiURL;
		}
		public String getChirashiURL(){
			return chirashiURL;
		}

		public Boolean getNewShopFlag() {
			return newShopFlag;
		}

		public void setNewShopFlag(Boolean newShopFlag) {
			this.newShopFlag = newShopFlag;
		}

		public Double getLatitude() {
			return latitude;
		}

		public void setLatitude(Double latitude) {
			this.latitude = latitude;
		}

		public Double getLongitude() {
			return longitude;
		}

		/**
		 * setLng is the setter for the field that getLongitude returns.
		 */
		public void setLng(Double longitude) {
			this.longitude = longitude;
		}

		/**
		 * coupon is a boxed Integer and is returned as an int, so calling this before setCoupon
		 * unboxes null and throws NullPointerException.
		 */
		public int getCoupon() {
			return coupon;
		}

		public void setCoupon(int coupon) {
			this.coupon = coupon;
		}

		/**
		 * Maps an unset flag to false, so callers get the same answer for null and Boolean.FALSE;
		 * hasMini works the same way.
		 */
		public Boolean isFavorite() {
			if (isFavorite == null) {
				return false;
			} else {
				return isFavorite.booleanValue();
			}
		}
		public void setIsFavorite(Boolean isFavorite) {
			this.isFavorite = isFavorite;
		}
		
		public Boolean hasMini() {
			if (hasMini == null) {
				return false;
			} else {
				return hasMini.booleanValue();
			}
		}		
		public void setHasMini(Boolean hasMini) {
			this.hasMini = hasMini;
		}			
	}

	public String getContentId() {
		return contentId;
	}

	public void setContentId(String contentId) {
		this.contentId = contentId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getPublishStartTime() {
		return publishStartTime;
	}

	public void setPublishStartTime(String publishStartTime) {
		this.publishStartTime = publishStartTime;
	}

	public String getPublishEndTime() {
		return publishEndTime;
	}

	public void setPublishEndTime(String publishEndTime) {
		this.publishEndTime = publishEndTime;
	}

	public String getPublishDisplayTime() {
		return publishDisplayTime;
	}

	public void setPublishDisplayTime(String publishDisplayTime) {
		this.publishDisplayTime = publishDisplayTime;
	}

	public Boolean getTimeShowPermit() {
		return timeShowPermit;
	}

	public void setTimeShowPermit(Boolean timeShowPermit) {
		this.timeShowPermit = timeShowPermit;
	}

	public String getThumbnailURI() {
		return thumbnailURI;
	}

	public void setThumbnailURI(String thumbnailURI) {
		this.thumbnailURI = thumbnailURI;
	}

	public String getContentURI() {
		return contentURI;
	}

	public void setContentURI(String contentURI) {
		this.contentURI = contentURI;
	}

	public ContentShop getCurrentShop() {
		return currentShop;
	}

	public void setCurrentShop(ContentShop currentShop) {
		this.currentShop = currentShop;
	}

	/**
	 * Returns the live list, not a copy, so adding to it changes this Content. The list starts
	 * empty and is null only if setShopList was given null.
	 */
	public ArrayList<ContentShop> getShopList() {
		return shopList;
	}
	
	public Integer getPriority() {
		return priority;
	}

	public void setPriority(Integer priority) {
		this.priority = priority;
	}

	public void setShopList(ArrayList<ContentShop> shopList) {
		this.shopList = shopList;
	}

	/**
	 * 表示期間（開始〜終了）を返す
	 * 
	 * @return 表示期間
	 */
	public String getTermText() {
		String start = "";
		if (publishStartTime != null) {
			// Takes the characters at indices 5 to 9, so each non-null time must be at least ten
			// characters long or substring throws; for 0123456789 the slice is 56789.
			start = publishStartTime.substring(5, 10);
		}
		
		String finish = "";
		if (publishEndTime != null) {
			finish = publishEndTime.substring(5, 10);
		}
		
		// Only the case where both times are null reaches this check with two empty strings,
		// because a non-null time always yields five characters. If just one time is null, the
		// result has an empty side: a start alone gives its slice, then the fullwidth tilde
		// U+FF5E, then nothing.
		if ("".equals(start) && "".equals(finish)) {
			return "";
		} else {
			return start + "\uff5e" + finish;
		}
	}
	
}
