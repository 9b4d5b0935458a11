/*
 * Asks the server for genres matching a bitmask of point types. The builder rejects any mask that
 * has none of the known bits, and typeNames turns the set bits into type-name strings. execute
 * sends those names as the "value" array of a GENRE_LIST ListRequest through the ConnectionManager
 * singleton. In the response, each ValuePart that decodes to a JSONObject becomes a Genre. Results
 * and errors go back through RequestSupport.
 */
package com.zalrotix.api.request;

import android.util.SparseArray;

import com.zalrotix.api.group.Genre;
import com.zalrotix.internal.connection.ConnectionCallback;
import com.zalrotix.internal.connection.ConnectionFailure;
import com.zalrotix.internal.connection.ConnectionManager;
import com.zalrotix.internal.connection.message.ListRequest;
import com.zalrotix.internal.connection.message.MessageResult;
import com.zalrotix.internal.connection.message.PartDecoder;
import com.zalrotix.internal.connection.message.ValuePart;
import com.zalrotix.internal.support.RequestSupport;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 指定した種類のポイントを持つジャンルの一覧を取得するリクエストです.
 */
public final class GenreListRequest implements Request<List<Genre>> {

	/**
	 * Maps each GenreRequest target bit to the name sent to the server; SparseArray keeps its keys
	 * sorted, so typeNames emits names in ascending key order.
	 */
	private static final SparseArray<String> TARGET_TYPE_NAMES = new SparseArray<String>();

	static {
		TARGET_TYPE_NAMES.put(GenreRequest.TARGET_GPS, "gps");
		TARGET_TYPE_NAMES.put(GenreRequest.TARGET_WIFI, "wifi");
		TARGET_TYPE_NAMES.put(GenreRequest.TARGET_IBEACON, "ibeacon");
		TARGET_TYPE_NAMES.put(GenreRequest.TARGET_UBIQUITOUS, "ubeacon");
		TARGET_TYPE_NAMES.put(GenreRequest.TARGET_TRACKR, "trackr");
	}

	/**
	 * Bitmask of GenreRequest.TARGET_* values, fixed when the request is built.
	 */
	private final int targetTypes;

	public static final class Builder {

		private int targetTypes;

		/**
		 * @param targetTypes GenreRequest.TARGET_* の論理和
		 */
		public Builder setTypes(int targetTypes) {
			// Only bits present in the table count, so a mask of 0, or a mask holding only unknown
			// bits, yields an empty array and is rejected.
			if (typeNames(targetTypes).length() == 0) {
				throw new IllegalArgumentException("targetTypes must be selected at least one.");
			}
			this.targetTypes = targetTypes;
			return this;
		}

		public GenreListRequest build() {
			// Checked again because build may be called without setTypes, which leaves targetTypes
			// at 0.
			if (typeNames(targetTypes).length() == 0) {
				throw new IllegalArgumentException("targetTypes must be selected at least one.");
			}
			return new GenreListRequest(this);
		}
	}

	private GenreListRequest(Builder builder) {
		targetTypes = builder.targetTypes;
	}

	/**
	 * Adds the name of every table key that shares a bit with the mask; for example TARGET_GPS |
	 * TARGET_WIFI yields both "gps" and "wifi", in ascending key order.
	 */
	private static JSONArray typeNames(int targetTypes) {
		JSONArray names = new JSONArray();
		for (int i = 0; i < TARGET_TYPE_NAMES.size(); i++) {
			if ((targetTypes & TARGET_TYPE_NAMES.keyAt(i)) != 0) {
				names.put(TARGET_TYPE_NAMES.valueAt(i));
			}
		}
		return names;
	}

	@Override
	public void execute(final Callback<List<Genre>> callback) {
		if (callback == null) {
			throw new IllegalArgumentException("callback must not be null.");
		}
		JSONObject content = new JSONObject();
		try {
			// The request body has the form {"value": [type names]}.
			content.put("value", typeNames(targetTypes));
		} catch (JSONException e) {
		}
		ListRequest request = ((ListRequest.Builder) new ListRequest.Builder().setType(ListRequest.Type.GENRE_LIST).setContent(content)).build();
		ConnectionManager.getInstance().execute(request, new ConnectionCallback<MessageResult<List<ListRequest.Part>>>() {
			@Override
			public void onResponse(MessageResult<List<ListRequest.Part>> res) {
				// A FAIL status ends the request with the message error converted to a
				// RequestError, and the parts are never read.
				if (res.getStatus() == MessageResult.Status.FAIL) {
					RequestSupport.deliverError(callback, RequestSupport.toRequestError(res.getError()));
					return;
				}
				List<Genre> genres = new ArrayList<Genre>();
				try {
					// Only parts that are ValuePart and decode to a JSONObject become genres;
					// every other part is skipped without an error.
					for (ListRequest.Part part : res.getValue()) {
						Object value = PartDecoder.decode(part);
						if (part instanceof ValuePart && value instanceof JSONObject) {
							JSONObject genre = (JSONObject) value;
							// sb_id is required, since getString throws when it is missing and
							// that ends the whole request; name is read with optString and so may
							// be absent.
							genres.add(new Genre(genre.getString("sb_id"), genre.optString("name")));
						}
					}
				} catch (JSONException e) {
					// A single malformed genre discards all the genres collected so far, and the
					// caller gets UNKNOWN instead.
					RequestSupport.deliverError(callback, RequestError.UNKNOWN);
					return;
				}
				RequestSupport.deliverResult(callback, genres);
			}

			@Override
			public void onFailure(ConnectionFailure.Reason failType) {
				// Connection-level failures are converted by RequestSupport in the same way as
				// message errors.
				RequestSupport.deliverError(callback, RequestSupport.toRequestError(failType));
			}
		});
	}
}
