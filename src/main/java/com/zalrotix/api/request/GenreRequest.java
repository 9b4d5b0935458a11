/*
 * Looks up the pages of one or more genres with a single genre-metadata list request and returns
 * them as a map from each genre to its pages. The builder collects a bitmask of geo-group kinds
 * per genre, merging repeated genres, and build copies that map into the request. execute expands
 * each genre's mask into one JSON entry per selected kind and sends it through the shared
 * ConnectionManager. It then matches each reply part back to a requested genre by sb_id and gives
 * genres missing from the reply an empty list. Apart from a null callback, every outcome reaches
 * the callback through RequestSupport instead of being thrown.
 */
package com.zalrotix.api.request;

import android.util.Pair;
import android.util.SparseArray;

import com.zalrotix.internal.connection.ConnectionCallback;
import com.zalrotix.internal.connection.ConnectionFailure;
import com.zalrotix.internal.connection.ConnectionManager;
import com.zalrotix.internal.connection.message.ListRequest;
import com.zalrotix.internal.connection.message.MessageResult;
import com.zalrotix.internal.connection.message.PartDecoder;
import com.zalrotix.internal.connection.message.ValuePart;
import com.zalrotix.internal.support.RequestSupport;
import com.zalrotix.api.group.Genre;
import com.zalrotix.api.group.Page;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ジャンル情報を取得するリクエスト
 */
public final class GenreRequest implements Request<Map<Genre, List<Page>>> {

	/**
	 * 取得対象ポイントが所属する、GPSジオグループからジャンル情報を取得します。
	 */
	public static final int TARGET_GPS = 1;
	/**
	 * 取得対象ポイントが所属する、WiFiジオグループからジャンル情報を取得します。
	 */
	public static final int TARGET_WIFI = 1 << 1;
	/**
	 * 取得対象ポイントが所属する、iBeaconジオグループからジャンル情報を取得します。
	 */
	public static final int TARGET_IBEACON = 1 << 2;
	/**
	 * 取得対象ポイントが所属する、Ubiquitousジオグループからジャンル情報を取得します。
	 */
	public static final int TARGET_UBIQUITOUS = 1 << 3;
	/**
	 * 取得対象ポイントが所属する、Trackrジオグループからジャンル情報を取得します。
	 */
	public static final int TARGET_TRACKR = 1 << 4;

	/**
	 * Union of the five flags, bits 0 to 4 (value 31); a mask passes validation if it shares at
	 * least one bit with this, so 33 (32|1) is accepted but sends only its gps entry.
	 */
	private static final int TARGET_MASK = TARGET_GPS | TARGET_WIFI | TARGET_IBEACON | TARGET_UBIQUITOUS | TARGET_TRACKR;
	/**
	 * Each single-bit flag maps to the type string sent to the server; SparseArray keeps keys
	 * sorted, so entries are emitted in ascending flag order.
	 */
	private static final SparseArray<String> TARGET_TYPE_NAMES = new SparseArray<String>();

	static {
		TARGET_TYPE_NAMES.put(TARGET_GPS, "gps");
		TARGET_TYPE_NAMES.put(TARGET_WIFI, "wifi");
		TARGET_TYPE_NAMES.put(TARGET_IBEACON, "ibeacon");
		TARGET_TYPE_NAMES.put(TARGET_UBIQUITOUS, "ubeacon");
		TARGET_TYPE_NAMES.put(TARGET_TRACKR, "trackr");
	}

	/**
	 * 取得対象のジャンル一覧
	 */
	private final Map<Genre, Integer> genreTargets;


	/**
	 * 対応済みの情報を設定して<code>GenreRequest</code>を生成する<code>GenreRequest.Builder</code>を生成・取得します。
	 */
	public static final class Builder {

		/**
		 * Genre to the OR of every mask added for it; repeated genres merge only when HashMap
		 * lookup finds them equal.
		 */
		private Map<Genre, Integer> genreTargets = new HashMap<Genre, Integer>();

		/**
		 * ジャンルを登録します。
		 * <p></p>
		 * 複数登録時、同じジャンルで<code>targetTypes</code>が異なる場合
		 * 1つのジャンルとして<code>targetTypess</code>をマージします
		 * @param genre 対象ジャンル
		 * @param targetTypes ジャンル取得を行う場合のジオグループ種類
		 * @return <code>GenreRequest.Builder</code>
		 * @throws IllegalArgumentException <code>genre</code>が<code>null</code>
		 * @throws IllegalArgumentException <code>targetTypes</code>が選択されていない
		 * @see GenreRequest#TARGET_GPS
		 * @see GenreRequest#TARGET_WIFI
		 * @see GenreRequest#TARGET_IBEACON
		 * @see GenreRequest#TARGET_TRACKR
		 * @see GenreRequest#TARGET_UBIQUITOUS
		 */
		public Builder addGenre(Genre genre, int targetTypes) {

			if (genre == null) {
				throw new IllegalArgumentException("genre must not be null.");
			}

			// Example: 32 (1 << 5) & 31 is 0, so a mask made only of unknown bits is rejected.
			if ((targetTypes & TARGET_MASK) == 0) {
				throw new IllegalArgumentException("targetTypes must be selected at least one.");
			}

			// Adding the same genre with TARGET_GPS and then TARGET_WIFI stores 1 | 2 = 3, one
			// entry covering both kinds.
			Integer targets = genreTargets.get(genre);
			if (targets != null) {
				genreTargets.put(genre, targetTypes | targets);
			} else {
				genreTargets.put(genre, targetTypes);
			}
			return this;
		}

		/**
		 * 複数ジャンルを一括登録します。
		 * @param genres 対象ジャンル一覧
		 * @return <code>GenreRequest.Builder</code>
		 * @throws IllegalArgumentException <code>genres</code>が<code>null</code>
		 * @throws IllegalArgumentException ジャンル事に<code>targetTypes</code>が選択されていない
		 * @see #addGenre(Genre, int)
		 */
		public Builder addGenres(List<Pair<Genre, Integer>> genres) {

			if (genres == null) {
				throw new IllegalArgumentException("genres must not be null.");
			}
			// i counts the pairs already added so the rethrown message names the failing index;
			// pairs before it stay registered in the builder.
			int i = 0;
			try {
				for (Pair<Genre, Integer> genre : genres) {
					// A null mask becomes 0, which fails the mask check in addGenre.
					addGenre(genre.first, genre.second != null ? genre.second : 0);
					i++;
				}
			} catch (IllegalArgumentException e) {
				throw new IllegalArgumentException(e.getMessage() + " index:" + i);
			}
			return this;
		}

		/**
		 * 対応済みの情報を設定して<code>GenreRequest</code>を生成・取得します。
		 * @return <code>GenreRequest</code>
		 * @throws IllegalArgumentException ジャンル情報が登録されていない
		 */
		public GenreRequest build() {

			// At least one genre is required, since an empty target list would produce an empty
			// request.
			if (genreTargets.isEmpty()) {
				throw new IllegalArgumentException("genre must set at least one.");
			}
			return new GenreRequest(this);
		}
	}

	/**
	 * コンストラクタ
	 * @param builder ビルダー
	 */
	private GenreRequest(Builder builder) {
		// Copied so that further calls on the builder do not change a request already built.
		this.genreTargets = new HashMap<Genre, Integer>(builder.genreTargets);
	}

	/**
	 * ジャンル個別のリクエストターゲット情報のJSON配列を対象オブジェクトに登録します
	 * @param target 対象ターゲット
	 * @param targetArray ターゲット登録用配列
	 * @param genre 対象ジャンル
	 * @throws JSONException JSON解析エラー
	 */
	private void putTargetEntries(int target, JSONArray targetArray, Genre genre) throws JSONException {

		// For mask 3 and a genre with id "a", this appends {"type":"gps","sb_id":"a"} and
		// {"type":"wifi","sb_id":"a"}.
		int size = TARGET_TYPE_NAMES.size();
		for (int i = 0; i < size; i++) {

			int key = TARGET_TYPE_NAMES.keyAt(i);
			if ((target & key) != 0) {
				targetArray.put(new JSONObject().put("type", TARGET_TYPE_NAMES.get(key)).put("sb_id", genre.getId()));
			}
		}
	}

	@Override
	public void execute(final Callback<Map<Genre, List<Page>>> callback) {

		if (callback == null) {
			throw new IllegalArgumentException("callback must not be null.");
		}

		// Request body has the shape {"value":[entries from every genre]}.
		final JSONObject content = new JSONObject();
		JSONArray requestTargets = new JSONArray();
		try {

			for (Map.Entry<Genre, Integer> entry : genreTargets.entrySet()) {
				putTargetEntries(entry.getValue(), requestTargets, entry.getKey());
			}
			content.put("value", requestTargets);

		} catch (JSONException e) {
			// never occurs
		}
		ListRequest request = ((ListRequest.Builder) new ListRequest.Builder().setType(ListRequest.Type.GENRE_META).setContent(content)).build();
		ConnectionManager.getInstance().execute(request, new ConnectionCallback<MessageResult<List<ListRequest.Part>>>() {
			@Override
			public void onResponse(MessageResult<List<ListRequest.Part>> res) {

				// A server-side failure is converted to a RequestError and parsing is skipped.
				if (res.getStatus() == MessageResult.Status.FAIL) {
					RequestSupport.deliverError(callback, RequestSupport.toRequestError(res.getError()));
					return;
				}

				Map<Genre, List<Page>> genrePages = new HashMap<Genre, List<Page>>();
				List<ListRequest.Part> parts = res.getValue();

				try {

					for (ListRequest.Part part : parts) {
						// Only ValuePart parts that decode to a JSONObject are read; other parts
						// are silently skipped.
						if (!(part instanceof ValuePart)) {
							continue;
						}

						Object responseValue = PartDecoder.decode(part);
						if (!(responseValue instanceof JSONObject)) {
							continue;
						}
						JSONObject responseObj = (JSONObject) responseValue;
						// A missing sb_id throws JSONException, which abandons the whole reply
						// with RequestError.UNKNOWN.
						String responseResultId = responseObj.getString("sb_id");

						Map.Entry<Genre, Integer> matchTarget = null;
						// Linear search by id over the requested genres; if two requested genres
						// share an id, the first in HashMap iteration order receives the pages.
						for (Map.Entry<Genre, Integer> target : genreTargets.entrySet()) {
							if (target.getKey().getId().equals(responseResultId)) {
								matchTarget = target;
								break;
							}
						}

						// Reply entries whose sb_id matches no requested genre are dropped.
						if (matchTarget == null) {
							continue;
						}

						List<Page> result = RequestSupport.parsePages(responseObj.getJSONArray("value"));
						// A genre requested for several kinds can come back in several parts, so
						// later pages are appended to the list already stored.
						if (genrePages.containsKey(matchTarget.getKey())) {
							genrePages.get(matchTarget.getKey()).addAll(result);
						} else {
							genrePages.put(matchTarget.getKey(), result);
						}
					}

					// 1つのリクエストで複数ジャンル毎に解析する
					// レスポンス結果上、該当するジャンルが戻ってこない時、そのジャンルには、空リストを対応させる
					if (genrePages.size() != genreTargets.size()) {
						// Every requested genre missing from the reply gets an empty list, so a
						// successful result has exactly the requested genres as keys.
						List<Genre> list = new ArrayList<Genre>(genreTargets.keySet());
						list.removeAll(genrePages.keySet());
						for (Genre g : list) {
							genrePages.put(g, new ArrayList<Page>());
						}
					}

				} catch (JSONException e) {
					// Any JSON error discards pages already parsed; the callback receives only the
					// error.
					RequestSupport.deliverError(callback, RequestError.UNKNOWN);
					return;
				}
				RequestSupport.deliverResult(callback, genrePages);
			}

			@Override
			public void onFailure(ConnectionFailure.Reason failType) {
				// Transport-level failures are mapped to a RequestError the same way as server
				// failures.
				RequestSupport.deliverError(callback, RequestSupport.toRequestError(failType));
			}
		});
	}


}
