/*
 * Runs a keyword search against a remote word-search endpoint and hands the XML result, which the
 * inherited callXml maps to BelralorFreeWordSearchMapper, to the caller's callback.
 */
package com.welterel.shufoo.android.api;

import com.welterel.shufoo.android.api.mapper.BelralorFreeWordSearchMapper;
import com.welterel.shufoo.android.api.mapper.MapperBase;

public class APIBelralorFreeWord extends APIBase3 {

	public void start(final String key, final String keyword, final int maxCount, final APIBelralorFreeWordCallback callback) {
		String baseApiUrl = "https://searchapi.belralor.co.jp/search/ver2/wordsearch/allB/";
		String queryUrl = String.format("%s?key=%s&q=%s", baseApiUrl, key, keyword);
		// maxCount becomes the rows parameter. The other options are the same on every call, and
		// ot=xml matches the callXml request below.
		String optionParams = "&rows=" + maxCount + "&sort=basic&dtm=wgs&ie=utf8&oe=utf8&ot=xml";

		ApiListener listener = new ApiListener() {

			@Override
			public void onResponse(MapperBase mapperBase, Exception exception) {
				// The cast relies on callXml building an instance of the mapper class that is
				// passed to it below.
				callback.endAPI((BelralorFreeWordSearchMapper) mapperBase, exception);
			}
		};
		callXml(queryUrl + optionParams, BelralorFreeWordSearchMapper.class, listener);
	}

	public interface APIBelralorFreeWordCallback {
		public void endAPI(BelralorFreeWordSearchMapper result, Exception exception);
	}
}
