/*
 * Sends one page-points list request built from the caller's content and turns the answer into a
 * map from each requested Page to its points. Each value part is decoded to JSON, matched to a
 * requested page by id, and parsed by that page's point type. The map, or a RequestError on
 * failure, reaches the caller through RequestSupport on the main thread. toTypeName and
 * toPointType convert between PointType and the wire type names, which RequestSupport.parsePages
 * also uses.
 */
package com.zalrotix.internal.support;

import com.zalrotix.api.GeoPoint;
import com.zalrotix.api.GpsPoint;
import com.zalrotix.api.IBeaconPoint;
import com.zalrotix.api.TrackRPoint;
import com.zalrotix.api.UbiquitousPoint;
import com.zalrotix.api.group.Page;
import com.zalrotix.api.group.PointType;
import com.zalrotix.api.request.Callback;
import com.zalrotix.api.request.RequestError;
import com.zalrotix.internal.connection.ConnectionCallback;
import com.zalrotix.internal.connection.ConnectionFailure;
import com.zalrotix.internal.connection.ConnectionManager;
import com.zalrotix.internal.connection.message.ListRequest;
import com.zalrotix.internal.connection.message.MessageResult;
import com.zalrotix.internal.connection.message.PartDecoder;
import com.zalrotix.internal.connection.message.ValuePart;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the points of pages. The answer has one part per page:
 * {"page":id,"points":[{"id","name","lat","lng",…}]}, where a GPS point adds "radius", an iBeacon
 * point "uuid","major","minor", a Ubiquitous point "ucode" and a TrackR point "trackr_id".
 */
public final class PagePointRequest {

	/** V1 content: {"type":…,"value":[page ids]}; V2: {"value":[{"type","page"}]}. */
	public enum Version {
		V1,
		V2
	}

	/**
	 * Index i is the wire name of PointType.values()[i], so this order has to match the enum's
	 * declaration order. Example: a constant with ordinal 2 maps to "ibeacon".
	 */
	private static final String[] TYPE_NAMES = {"gps", "wifi", "ibeacon", "ubeacon", "trackr"};

	private final List<Page> pages;
	private final JSONObject content;

	public PagePointRequest(final List<Page> pages, final Version version, final JSONObject content) {
		this.pages = pages;
		this.content = content;
	}

	public static String toTypeName(final PointType type) {
		return type == null ? null : TYPE_NAMES[type.ordinal()];
	}

	static PointType toPointType(final String name) {
		// An unknown or null name gives null. Otherwise the position of the match picks the
		// PointType constant.
		for (int i = 0; i < TYPE_NAMES.length; i++) {
			if (TYPE_NAMES[i].equals(name)) {
				return PointType.values()[i];
			}
		}
		return null;
	}

	public void execute(final Callback<Map<Page, List<GeoPoint>>> callback) {
		// The stored content goes out unchanged as the body of a PAGE_POINTS list request.
		final ListRequest request = ((ListRequest.Builder) new ListRequest.Builder().setType(ListRequest.Type.PAGE_POINTS).setContent(content)).build();
		ConnectionManager.getInstance().execute(request, new ConnectionCallback<MessageResult<List<ListRequest.Part>>>() {
			@Override
			public void onResponse(final MessageResult<List<ListRequest.Part>> res) {
				if (res.getStatus() == MessageResult.Status.FAIL) {
					RequestSupport.deliverError(callback, RequestSupport.toRequestError(res.getError()));
					return;
				}
				final Map<Page, List<GeoPoint>> result = new HashMap<Page, List<GeoPoint>>();
				try {
					for (final ListRequest.Part part : res.getValue()) {
						// Each part is decoded first. Parts that are not value parts, or that do
						// not decode to a JSON object, are skipped without error.
						final Object value = PartDecoder.decode(part);
						if (!(part instanceof ValuePart) || !(value instanceof JSONObject)) {
							continue;
						}
						final JSONObject json = (JSONObject) value;
						// A missing "page" key throws and ends the whole parse. A page id that was
						// not requested is skipped.
						final Page page = findPage(json.getString("page"));
						if (page != null) {
							// If the same page appears in two parts, the later list replaces the
							// earlier one.
							result.put(page, parsePoints(page.getPointType(), json.getJSONArray("points")));
						}
					}
				} catch (final JSONException | IllegalArgumentException e) {
					// Any parse failure drops all pages gathered so far and reports UNKNOWN
					// instead of a partial map.
					RequestSupport.deliverError(callback, RequestError.UNKNOWN);
					return;
				}
				RequestSupport.deliverResult(callback, result);
			}

			@Override
			public void onFailure(final ConnectionFailure.Reason reason) {
				RequestSupport.deliverError(callback, RequestSupport.toRequestError(reason));
			}
		});
	}

	private Page findPage(final String id) {
		for (final Page page : pages) {
			if (page.getId().equals(id)) {
				return page;
			}
		}
		return null;
	}

	/**
	 * Builds one point per array entry, with a builder chosen by the page's type. For any other
	 * type, a null type included, every entry is skipped, so that page maps to an empty list.
	 */
	private static List<GeoPoint> parsePoints(final PointType type, final JSONArray array) throws JSONException {
		final List<GeoPoint> points = new ArrayList<GeoPoint>();
		for (int i = 0; i < array.length(); i++) {
			final JSONObject p = array.getJSONObject(i);
			final GeoPoint.Builder<?, ?> builder;
			if (type == PointType.GPS) {
				// The radius is read as a double and narrowed to float.
				builder = new GpsPoint.Builder().setRadius((float) p.getDouble("radius"));
			} else if (type == PointType.IBEACON) {
				builder = new IBeaconPoint.Builder().setUuid(p.getString("uuid")).setMajor(p.getInt("major")).setMinor(p.getInt("minor"));
			} else if (type == PointType.UBIQUITOUS) {
				builder = new UbiquitousPoint.Builder().setUcode(p.getString("ucode"));
			} else if (type == PointType.TRACKR) {
				builder = new TrackRPoint.Builder().setTrackRId(p.getString("trackr_id"));
			} else {
				continue;
			}
			// id and name are required for every point; a missing one throws JSONException.
			builder.setId(p.getLong("id"));
			builder.setName(p.getString("name"));
			// Coordinates are optional: optDouble returns NaN when "lat" or "lng" is absent.
			builder.setLatitude(p.optDouble("lat"));
			builder.setLongitude(p.optDouble("lng"));
			points.add(builder.build());
		}
		return points;
	}
}
