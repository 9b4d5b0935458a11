/*
 * Fetches the first page of shops near a point, sorted by distance and pageSize entries long, and
 * passes the ShopListByAreaMapper result and any exception to the callback.
 */
package com.welterel.shufoo.android.api;

import com.welterel.shufoo.android.api.mapper.MapperBase;
import com.welterel.shufoo.android.api.mapper.ShopListByAreaMapper;

public class APIShopListByArea extends APIBase3 {

	public interface APIShopListByAreaCallback {
		public void endAPI(ShopListByAreaMapper mapper, Exception e);
	}

	public void start(double lat, double lng, int pageSize
			, final APIShopListByAreaCallback callback) {
		// %s formats lat and lng as Double.toString output.
		String query = String
				.format("https://www.shufoo.net/api/smartphone/shopListByArea.php?lat=%s&lng=%s"
						,lat,lng);
		query += "&pageNumber=1&pageSize=" + pageSize +"&sort=distance";
		callGETAPI(query, ShopListByAreaMapper.class, new ApiListener() {
			@Override
			public void onResponse(MapperBase mapper, Exception e) {
				callback.endAPI((ShopListByAreaMapper) mapper, e);
			}
		});
	}
}
