package com.zalrotix.internal.connection.message;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A request whose answer is a list of named parts: {"status":"ok","parts":[{"name":…,"value":…}]}.
 * The part named "response" describes the answer as a whole; the others carry the values.
 */
public final class ListRequest extends MessageRequest<List<ListRequest.Part>> {

	public enum Type implements MessageRequest.Type {
		GENRE_LIST("genre/list"),
		GENRE_META("genre/meta"),
		GPS_META("gps/meta"),
		PAGE_META("page/meta"),
		PAGE_POINTS("page/points");

		private final String path;

		Type(final String path) {
			this.path = path;
		}

		@Override
		public String getPath() {
			return path;
		}
	}

	/** One part of the answer: its name and its value as JSON text. */
	public static class Part {
		private final String name;
		private final String value;

		Part(final String name, final String value) {
			this.name = name;
			this.value = value;
		}

		public String getName() {
			return name;
		}

		String getValue() {
			return value;
		}
	}

	private ListRequest(final Builder builder) {
		super(builder);
	}

	@Override
	List<Part> parseValue(final JSONObject response) throws JSONException {
		final JSONArray parts = response.getJSONArray("parts");
		final List<Part> list = new ArrayList<Part>();
		for (int i = 0; i < parts.length(); i++) {
			final JSONObject part = parts.getJSONObject(i);
			final String name = part.getString("name");
			final Object raw = part.get("value");
			final String value = raw instanceof String ? JSONObject.quote((String) raw) : String.valueOf(raw);
			list.add("response".equals(name) ? new Part(name, value) : new ValuePart(name, value));
		}
		return list;
	}

	public static final class Builder extends MessageRequest.Builder {
		@Override
		public ListRequest build() {
			return new ListRequest(this);
		}
	}
}
