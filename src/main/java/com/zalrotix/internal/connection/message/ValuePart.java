package com.zalrotix.internal.connection.message;

/**
 * A part of a list answer that carries a value (any part but the "response" one).
 */
public final class ValuePart extends ListRequest.Part {

	ValuePart(final String name, final String value) {
		super(name, value);
	}
}
