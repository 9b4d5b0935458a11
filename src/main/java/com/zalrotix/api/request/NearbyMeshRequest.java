/*
 * Sends a coordinate and the selected mesh kinds as a GPS metadata list request, and returns the
 * overall search range together with the surrounding meshes and their pages. The builder requires
 * both a coordinate and at least one kind before build succeeds. In the reply, the part named
 * "response" carries the search range, while every other JSON value part describes one mesh with
 * its sb_id, range arrays and pages. A result is delivered only if the search range was parsed;
 * otherwise the callback receives RequestError.UNKNOWN.
 */
package com.zalrotix.api.request;

import com.zalrotix.internal.connection.ConnectionCallback;
import com.zalrotix.internal.connection.ConnectionFailure;
import com.zalrotix.internal.connection.ConnectionManager;
import com.zalrotix.internal.connection.message.ListRequest;
import com.zalrotix.internal.connection.message.MessageResult;
import com.zalrotix.internal.connection.message.PartDecoder;
import com.zalrotix.internal.connection.message.ValuePart;
import com.zalrotix.internal.support.RequestSupport;
import com.zalrotix.api.group.Coordinate;
import com.zalrotix.api.group.Mesh;
import com.zalrotix.api.group.Page;
import com.zalrotix.api.group.Range;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 周辺のメッシュ情報、および取得範囲を取得するリクエストです。
 */
public final class NearbyMeshRequest implements Request<NearbyMeshRequest.Response> {

	/**
	 * 取得対象ポイントが所属する、GPSメッシュ情報を取得します。
	 */
	public static final int TARGET_GPS = 1;

	/**
	 * GPS is the only kind, so the mask is 1.
	 */
	private static final int TARGET_MASK = TARGET_GPS;
	/**
	 * Name of the reply part that carries the overall search range instead of a mesh.
	 */
	private static final String RESPONSE_KEY = "response";


	/**
	 * 取得対象メッシュ情報
	 */
	private final int targetTypes;

	/**
	 * 取得対象座標
	 */
	private final Coordinate coordinate;

	/**
	 * <code>NearbyMeshRequest</code>のビルダークラスです。
	 * 対応済の情報を設定して<code>NearbyMeshRequest</code>を生成します。
	 */
	public static final class Builder {

		private Coordinate coordinate;
		/**
		 * Stays 0 until setTypes is called, which is why build repeats the mask check.
		 */
		private int targetTypes;

		/**
		 * 周辺のメッシュ取得の基準となる座標情報を設定します。
		 * @param coordinate 取得座標
		 * @return <code>NearbyMeshRequest.Builder</code>
		 * @throws IllegalArgumentException <code>coordinate</code>が<code>null</code>
		 * @see Response#getMeshPages()
		 * @see Response#getSearchRange()
		 */
		public Builder setCoordinate(Coordinate coordinate) {

			if (coordinate == null) {
				throw new IllegalArgumentException("coordinate must not be null.");
			}
			this.coordinate = coordinate;
			return this;
		}

		/**
		 * 取得対象のメッシュ種類を設定します。
		 * @param targetTypes ジオグループ種類
		 * @throws IllegalArgumentException <code>targetTypes</code>が選択されていない
		 * @return <code>NearbyMeshRequest.Builder</code>
		 * @see NearbyMeshRequest#TARGET_GPS
		 */
		public Builder setTypes(int targetTypes) {

			if ((targetTypes & TARGET_MASK) == 0) {
				throw new IllegalArgumentException("targetTypes must be selected at least one.");
			}
			this.targetTypes = targetTypes;
			return this;
		}

		/**
		 * 設定した情報を元に、<code>NearbyMeshRequest</code>を生成・取得します。
		 * @return <code>NearbyMeshRequest</code>
		 * @throws IllegalArgumentException 取得対象メッシュ種類が選択されていない
		 * @throws IllegalArgumentException 取得対象座標が設定されていない
		 */
		public NearbyMeshRequest build() {

			// Catches a builder on which setTypes was never called.
			if ((targetTypes & TARGET_MASK) == 0) {
				throw new IllegalArgumentException("targetTypes must be selected at least one.");
			}

			if (coordinate == null) {
				throw new IllegalArgumentException("coordinate must be set.");
			}

			return new NearbyMeshRequest(this);
		}
	}

	/**
	 * コンストラクタ
	 * @param builder ビルダー
	 */
	private NearbyMeshRequest(Builder builder) {
		targetTypes = builder.targetTypes;
		coordinate = builder.coordinate;
	}

	/**
	 * JSONから該当メッシュの周辺範囲を解析します。
	 * @param object メッシュ情報が含まれたJSONオブジェクト
	 * @return <code>Range</code>
	 * @throws JSONException JSOn解析失敗
	 */
	private Range parseRange(JSONObject object) throws JSONException {

		// range_x holds the two latitudes and range_y the two longitudes, each with the top-left
		// value first.
		JSONArray latRanges = object.getJSONArray("range_x");
		JSONArray lonRanges = object.getJSONArray("range_y");
		// Together the two conditions require exactly two elements in each array.
		if (latRanges.length() != 2 || latRanges.length() != lonRanges.length()) {
			throw new JSONException("invalid format response : " + object.toString());
		}

		double topLeftLatitude = latRanges.getDouble(0);
		double bottomRightLatitude = latRanges.getDouble(1);
		double topLeftLongitude = lonRanges.getDouble(0);
		double bottomRightLongitude = lonRanges.getDouble(1);

		// Example: range_x [35.1, 35.0] and range_y [139.0, 139.1] give top-left (35.1, 139.0) and
		// bottom-right (35.0, 139.1).
		return new Range(
				new Coordinate(topLeftLatitude, topLeftLongitude),
				new Coordinate(bottomRightLatitude, bottomRightLongitude));
	}

	@Override
	public void execute(final Callback<Response> callback) {

		if (callback == null) {
			throw new IllegalArgumentException("callback must not be null.");
		}

		// Kinds are sent as bare strings such as "gps", not as objects as in the genre request.
		JSONArray requestTargets = new JSONArray();
		if ((targetTypes & TARGET_GPS) != 0) {
			requestTargets.put("gps");
		}
		JSONObject content = new JSONObject();
		try {
			content.put("value", requestTargets);
			// Concatenation with "" sends the coordinate as its Double.toString text, e.g. 35.0
			// becomes "35.0".
			content.put("lat", coordinate.getLatitude() + "");
			content.put("lon", coordinate.getLongitude() + "");
		} catch (JSONException e) {
			// never occurs
		}

		ListRequest request = ((ListRequest.Builder) new ListRequest.Builder().setType(ListRequest.Type.GPS_META).setContent(content)).build();

		ConnectionManager.getInstance().execute(request, new ConnectionCallback<MessageResult<List<ListRequest.Part>>>() {
			@Override
			public void onResponse(MessageResult<List<ListRequest.Part>> res) {

				if (res.getStatus() == MessageResult.Status.FAIL) {
					RequestSupport.deliverError(callback, RequestSupport.toRequestError(res.getError()));
					return;
				}

				Map<Mesh, List<Page>> meshPages = new HashMap<Mesh, List<Page>>();
				Range searchRange = null;
				try {

					Iterator<ListRequest.Part> iterator = res.getValue().iterator();
					while (iterator.hasNext()) {
						ListRequest.Part part = iterator.next();
						// Decoded before the name check because both the range branch and the mesh
						// branch use the value.
						Object responseValue = PartDecoder.decode(part);
						if (RESPONSE_KEY.equals(part.getName())) {
							if (!(responseValue instanceof JSONObject)) {
								// A range part that is not a JSON object stops reading any further
								// parts; unless a range was already parsed, the result becomes
								// RequestError.UNKNOWN.
								break;
							}
							JSONObject rangeJson = (JSONObject) responseValue;
							searchRange = parseRange(rangeJson);
							// Skips mesh parsing so the range part is not also treated as a mesh.
							continue;
						}

						if (!(part instanceof ValuePart)) {
							continue;
						}

						if (!(responseValue instanceof JSONObject)) {
							continue;
						}

						JSONObject responseObj = (JSONObject) responseValue;
						String responseResultId = responseObj.getString("sb_id");
						Range range = parseRange(responseObj);
						List<Page> pages = RequestSupport.parsePages(responseObj.getJSONArray("value"));
						// Each mesh is keyed by its id and range; a later part with an equal key
						// replaces the earlier pages.
						meshPages.put(new Mesh(responseResultId, range), pages);
					}
				} catch (JSONException e) {
					// Clearing the range turns any JSON error into RequestError.UNKNOWN, even if
					// some meshes were already parsed.
					searchRange = null;
				}

				// The search range is required, but the mesh map may be empty.
				if (searchRange != null) {
					RequestSupport.deliverResult(callback, new Response(searchRange, meshPages));
				} else {
					RequestSupport.deliverError(callback, RequestError.UNKNOWN);
				}
			}

			@Override
			public void onFailure(ConnectionFailure.Reason failType) {
				RequestSupport.deliverError(callback, RequestSupport.toRequestError(failType));
			}
		});
	}


	/**
	 * 周辺メッシュのリクエスト結果クラスです。
	 */
	public final class Response {

		/**
		 * Result object built only inside execute; both values are set once in the constructor.
		 */
		private final Range searchRange;
		private final Map<Mesh, List<Page>> meshPages;

		private Response(Range searchRange, Map<Mesh, List<Page>> mesh) {

			this.searchRange = searchRange;
			this.meshPages = mesh;
		}

		/**
		 * 周辺のメッシュを取得します。
		 * @return メッシュがキー、その配下にあるページがマップオブジェクト<code>Map</code>
		 * @see Response#getSearchRange()
		 */
		public Map<Mesh, List<Page>> getMeshPages() {
			// Returns the map built in execute itself, not a copy.
			return meshPages;
		}

		/**
		 * メッシュ取得範囲を取得します。
		 * @return {@link Range}
		 * @see Response#getMeshPages()
		 */
		public Range getSearchRange() {
			return searchRange;
		}

	}
}
