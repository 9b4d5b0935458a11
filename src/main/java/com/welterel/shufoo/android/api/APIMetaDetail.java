/*
 * Requests meta details either for one id or for a batch of memo ids in a single call. The
 * inherited callGETAPI maps the reply to MetaDetailMapper, and the result is passed to the
 * callback.
 */
package com.welterel.shufoo.android.api;

import android.text.TextUtils;

import com.welterel.shufoo.android.api.mapper.MapperBase;
import com.welterel.shufoo.android.api.mapper.MetaDetailMapper;
import com.welterel.shufoo.android.entities.MetaMemo;

import java.util.ArrayList;

public class APIMetaDetail extends APIBase3 {

	public static final int MAX_META_SIZE = 100;

	public void start(String metaContentId, final APIMetaDetailCallback callback) {
		String baseApiUrl = "https://www.shufoo.net/api/metaDetail.php";
		String url = String.format("%s?metaContentId=%s&siteId=1&shopDisp=true", baseApiUrl, metaContentId);

		ApiListener listener = new ApiListener() {

			@Override
			public void onResponse(MapperBase mapperBase, Exception exception) {
				callback.endAPI((MetaDetailMapper) mapperBase, exception);
			}
		};
		callGETAPI(url, MetaDetailMapper.class, listener);
	}

	/**
	 * Returns false, with no request and no callback, when no memo has a meta id, so callers must
	 * not wait for endAPI in that case.
	 */
	public boolean start(ArrayList<MetaMemo> metaMemoList, final APIMetaDetailCallback callback) {
		boolean isStarted = true;
		StringBuilder commaSeparatedMetaIds = new StringBuilder();
		for (MetaMemo metaMemo : metaMemoList) {
			// Memos with null or empty ids are skipped; for example, ids [a, "", b] build a,b,
			// here.
			if (TextUtils.isEmpty(metaMemo.getMetaId() )) {
				continue;
			}

			commaSeparatedMetaIds.append(metaMemo.getMetaId()).append(",");
		}

		if (commaSeparatedMetaIds.length() == 0) {
			isStarted = false;
		} else {
			// 最後につくカンマ文字を削除
			commaSeparatedMetaIds.deleteCharAt(commaSeparatedMetaIds.length() - 1);

			String baseApiUrl = "https://www.shufoo.net/api/metaDetail.php";
			String url = String.format("%s?metaContentId=%s&siteId=1&shopDisp=true", baseApiUrl, commaSeparatedMetaIds.toString());

			ApiListener listener = new ApiListener() {

				@Override
				public void onResponse(MapperBase mapperBase, Exception exception) {
					callback.endAPI((MetaDetailMapper) mapperBase, exception);
				}
			};
			callGETAPI(url, MetaDetailMapper.class, listener);
		}

		return isStarted;
	}

	public interface APIMetaDetailCallback {
		public void endAPI(MetaDetailMapper result, Exception exception);
	}

}
