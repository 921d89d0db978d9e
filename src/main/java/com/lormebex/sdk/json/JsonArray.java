package com.lormebex.sdk.json;

import org.json.JSONArray;

/**
 * A JSON array whose elements are read as JsonResponse objects.
 */
public class JsonArray {
	private final JSONArray array;

	JsonArray(JSONArray array) {
		this.array = array;
	}

	public int length() {
		return array.length();
	}

	/**
	 * An element that is not an object, e.g. a number, gives null.
	 */
	public JsonResponse getObject(int index) {
		return array.optJSONObject(index) == null ? null : new JsonResponse(array.optJSONObject(index));
	}
}
