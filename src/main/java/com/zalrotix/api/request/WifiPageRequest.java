/*
 * Looks up pages from a list of Wi-Fi access points, each identified by an ssid and a bssid.
 * WifiAP validates each pair, and the builder accumulates them in order without removing
 * duplicates. execute encodes them as a JSON array and sends it through the shared
 * ConnectionManager as a Wi-Fi metadata object request. It then parses the reply's single "value"
 * array into pages, delivering either the pages or a RequestError to the callback.
 */
package com.zalrotix.api.request;

import android.text.TextUtils;

import com.zalrotix.internal.connection.ConnectionCallback;
import com.zalrotix.internal.connection.ConnectionFailure;
import com.zalrotix.internal.connection.ConnectionManager;
import com.zalrotix.internal.connection.message.MessageResult;
import com.zalrotix.internal.connection.message.ObjectRequest;
import com.zalrotix.internal.support.RequestSupport;
import com.zalrotix.api.group.Page;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wi-Fi情報から対象のページを取得するリクエストです。
 */
public final class WifiPageRequest implements Request<List<Page>> {

	/**
	 * Copy of the builder's list taken at build time.
	 */
	private final List<WifiAP> wifiAps;

	/**
	 * リクエスト対象のWi-Fi情報
	 */
	public static final class WifiAP {

		private final String ssid;
		private final String bssid;

		/**
		 * コンストラクタ
		 * @param ssid ssid
		 * @param bssid bssid
		 * @throws IllegalArgumentException <code>ssid</code>,<code>bssid</code>のどちらかが<code>null</code>または空文字
		 */
		public WifiAP(String ssid, String bssid) {

			// TextUtils.isEmpty is true for both null and "", so both values must be non-empty
			// text.
			if (TextUtils.isEmpty(ssid)) {
				throw new IllegalArgumentException("ssid must not be null or empty.");
			}

			if (TextUtils.isEmpty(bssid)) {
				throw new IllegalArgumentException("bssid must not be null or empty.");
			}

			this.ssid = ssid;
			this.bssid = bssid;
		}

		/**
		 * bssidを取得します。
		 * @return bssid
		 */
		public String getBssid() {
			return bssid;
		}

		/**
		 * ssidを取得します。
		 * @return ssid
		 */
		public String getSsid() {
			return ssid;
		}
	}

	/**
	 * <code>WifiPageRequest</code>のビルダークラスです。
	 * 対応済の情報を設定して<code>WifiPageRequest</code>を生成します。
	 */
	public static final class Builder {

		private List<WifiAP> wifiAps;

		public Builder() {
			wifiAps = new ArrayList<WifiAP>();
		}

		/**
		 * Wi-Fi情報を追加します。
		 * @param ssid ssid
		 * @param bssid bssid
		 * @return <code>WifiPageRequest.Builder</code>
		 */
		public Builder addWifi(String ssid, String bssid) {
			// Validation happens in the WifiAP constructor, so an empty ssid or bssid throws
			// IllegalArgumentException from here.
			wifiAps.add(new WifiAP(ssid, bssid));

			return this;
		}

		/**
		 * {@link WifiAP}から追加で登録します。
		 * @param wifi {@link WifiAP}
		 * @return <code>WifiPageRequest.Builder</code>
		 * @throws IllegalArgumentException <code>wifi</code>が<code>null</code>
		 * @see #addWifi(String, String)
		 */
		public Builder addWifi(WifiAP wifi) {

			if (wifi == null) {
				throw new IllegalArgumentException("wifi must not be null.");
			}

			wifiAps.add(wifi);
			return this;
		}

		/**
		 * {@link WifiAP}を複数追加で登録します。
		 * @param wifis {@link WifiAP}一覧
		 * @return <code>WifiPageRequest.Builder</code>
		 * @throws IllegalArgumentException <code>wifis</code>が<code>null</code>
		 * @see #addWifi(WifiAP)
		 */
		public Builder addWifis(List<WifiAP> wifis) {

			if (wifis == null) {
				throw new IllegalArgumentException("wifis must not be null.");
			}

			// Entries are appended as given, so repeated access points are sent repeatedly.
			wifiAps.addAll(wifis);
			return this;
		}

		/**
		 * 登録したWi-Fi情報を元に、<code>WifiPageRequest</code>を生成・取得します。
		 * @return <code>WifiPageRequest</code>
		 * @throws IllegalArgumentException Wi-Fi情報が登録されていない
		 */
		public WifiPageRequest build() {

			// At least one access point is required before a request can be built.
			if (wifiAps.isEmpty()) {
				throw new IllegalArgumentException("Target Wi-Fi must be set at least one.");
			}

			return new WifiPageRequest(this);
		}
	}


	/**
	 * コンストラクタ
	 * @param builder ビルダー
	 */
	private WifiPageRequest(Builder builder) {
		// Copied so later builder calls do not change the built request.
		this.wifiAps = new ArrayList<WifiAP>(builder.wifiAps);
	}

	@Override
	public void execute(final Callback<List<Page>> callback) {

		if (callback == null) {
			throw new IllegalArgumentException("callback must not be null.");
		}

		JSONObject content = new JSONObject();
		JSONArray wifiTargets = new JSONArray();
		try {

			for (WifiAP wifiAp : wifiAps) {
				JSONObject wifiTarget = new JSONObject();
				// Each access point becomes {"ssid":..., "bssid":...}, and the body is
				// {"value":[...]}.
				wifiTarget.put("ssid", wifiAp.getSsid());
				wifiTarget.put("bssid", wifiAp.getBssid());
				wifiTargets.put(wifiTarget);
			}

			content.put("value", wifiTargets);

		} catch (JSONException e) {
			// never occurs
		}
		// An object request, so the reply arrives as one JSONObject rather than a list of parts.
		ObjectRequest request = ((ObjectRequest.Builder) new ObjectRequest.Builder().setType(ObjectRequest.Type.WIFI_META).setContent(content)).build();

		ConnectionManager.getInstance().execute(request, new ConnectionCallback<MessageResult<JSONObject>>() {
			@Override
			public void onResponse(MessageResult<JSONObject> res) {

				if (res.getStatus() == MessageResult.Status.FAIL) {
					RequestSupport.deliverError(callback, RequestSupport.toRequestError(res.getError()));
					return;
				}

				try {
					// A reply without a "value" array throws JSONException and becomes
					// RequestError.UNKNOWN.
					List<Page> pages = RequestSupport.parsePages(res.getValue().getJSONArray("value"));
					RequestSupport.deliverResult(callback, pages);
					return;

				} catch (JSONException e) {
					RequestSupport.deliverError(callback, RequestError.UNKNOWN);
					return;
				}
			}

			@Override
			public void onFailure(ConnectionFailure.Reason failType) {
				// Transport-level failures are mapped to a RequestError and delivered to the
				// callback.
				RequestSupport.deliverError(callback, RequestSupport.toRequestError(failType));
			}
		});
	}

}
