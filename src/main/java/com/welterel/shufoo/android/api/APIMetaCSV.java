/*
 * Downloads a CSV of memo meta ids and passes the list built by the inherited callCSV to the
 * caller's listener unchanged.
 */
package com.welterel.shufoo.android.api;

import java.util.ArrayList;

public class APIMetaCSV extends APIBase3 {
	
	public void start(final APIMetaCSVListener listener) {
		String url = "https://www.shufoo.net/contents/appli_memo/memo_list.csv";
		CsvListener csvListener = new CsvListener() {
			
			@Override
			public void onResponse(ArrayList<String> list, Exception exception) {
				listener.endAPI(list, exception);
			}
		};
		callCSV(url, csvListener);
	}

	public interface APIMetaCSVListener {
		public void endAPI(ArrayList<String> metaIdList, Exception exception);
	}
}
