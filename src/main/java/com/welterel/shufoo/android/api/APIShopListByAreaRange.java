/*
 * Builds shopListByAreaRange queries for three searches: a radius-10 search around a point
 * (searchType 1), a keyword search (searchType 3) and a rectangle search over min/max bounds
 * (searchType 2). Each returns the ShopListByAreaRangeMapper result to the callback. cancel sets a
 * flag that only the radius and rectangle responses check, so the keyword search reports
 * regardless.
 */
package com.welterel.shufoo.android.api;

import android.util.Log;

import com.welterel.shufoo.android.api.mapper.MapperBase;
import com.welterel.shufoo.android.api.mapper.ShopListByAreaRangeMapper;
import com.welterel.shufoo.android.constants.Constants;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class APIShopListByAreaRange extends APIBase3 {

	/**
	 * Never cleared, so after cancel this instance also drops every later radius and rectangle
	 * response.
	 */
	private boolean isAreaSearchCancel = false;
	public interface APIShopListByAreaRangeCallback {
		public void endAPI(ShopListByAreaRangeMapper mapper, Exception e);
	}

	/**
	 * Always asks for page 1 with target=1.
	 */
	public void start(double lat,double lng,int pageSize
			,final APIShopListByAreaRangeCallback callback){
		String query = String
				.format("https://www.shufoo.net/api/smartphone/shopListByAreaRange.php?lat=%s&lng=%s"
						,lat,lng);
		query += "&radius=10&searchType=1&target=1&pageNumber=1&pageSize=" + pageSize;
		if(Constants.isDebug){Log.d("endRadiusAPI","start: " + query );}
		callGETAPI(query, ShopListByAreaRangeMapper.class, new ApiListener() {
			@Override
			public void onResponse(MapperBase mapper, Exception e) {
				if(isAreaSearchCancel){
					if(Constants.isDebug){Log.d("APIShopListByAreaRange","cancel! 半径");}
					return;
				}
				callback.endAPI((ShopListByAreaRangeMapper) mapper, e);
			}
		});
	}

	public void cancel(){
		isAreaSearchCancel = true;
	}

	/**
	 * keyword must be non-null, because URLEncoder.encode throws NullPointerException on null and
	 * the catch does not handle it. Encoding turns "a b" into "a+b"; if UTF-8 were unsupported,
	 * the raw keyword would be sent.
	 */
	public void start(double lat, double lng, String keyword, String category
			, int pageNumber ,int pageSize, boolean isRadiusSearch
			,final APIShopListByAreaRangeCallback callback){
		String query = String
				.format("https://www.shufoo.net/api/smartphone/shopListByAreaRange.php?lat=%s&lng=%s"
						,lat,lng);
		try {
			keyword = URLEncoder.encode(keyword,"UTF-8");
		} catch (UnsupportedEncodingException e) {
		Log.d("EncodingError","start: " + keyword);
		}
		query += "&searchType=3&pageNumber=" + pageNumber +"&pageSize="+pageSize+"&keyword="+keyword;
		// category is appended unencoded; target=2 is added only when isRadiusSearch is false.
		if(category != null) query += "&category="+category;
		if(!isRadiusSearch) query += "&target=2";

		if(Constants.isDebug){Log.d("keywordSearchAPI" ,query );
		}
		callGETAPI(query, ShopListByAreaRangeMapper.class, new ApiListener() {
			@Override
			public void onResponse(MapperBase mapper, Exception e) {
				callback.endAPI((ShopListByAreaRangeMapper) mapper, e);
			}
		});
	}

	//面でエリアサーチ
	public void start(double lat, double lng, double minLat, double minLng,
					  double maxLat, double maxLng,int pageSize
					 ,String category, String keyword
					 ,final APIShopListByAreaRangeCallback callback) {
		String query = String
				.format("https://www.shufoo.net/api/smartphone/shopListByAreaRange.php?lat=%s&lng=%s"
						,lat,lng);
		// The center point is sent along with the bounds, and the bounds are joined in as
		// Double.toString text.
		query += "&minlat=" + minLat + "&minlng=" + minLng
				+ "&maxlat=" + maxLat + "&maxlng=" + maxLng
				+ "&radius=10&searchType=2&pageNumber=1&pageSize=" + pageSize;

		if(category != null){
			query += "&category="+category;
		}

		// Here keyword is optional, unlike in the keyword search, and it is encoded only when
		// present.
		if(keyword != null){
			try {
				keyword = URLEncoder.encode(keyword, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				Log.d("EncodingError","start: " + keyword);
			}
			query += "&keyword="+keyword;
		}

		if (Constants.isDebug) {
			Log.d("endRectangleAPI_URL",query);
		}
		callGETAPI(query, ShopListByAreaRangeMapper.class, new ApiListener() {
			@Override
			public void onResponse(MapperBase mapper, Exception e) {
				if(isAreaSearchCancel){
					if(Constants.isDebug){Log.d("APIShopListByAreaRange","cancel! 矩形");}
					return;
				}
				callback.endAPI((ShopListByAreaRangeMapper) mapper, e);
			}
		});
	}


}
