package com.lormebex.sdk.json;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSON object with lenient getters: a missing key or a value of another type gives 0 or null,
 * never a throw.
 */
public class JsonResponse {
	private final JSONObject json;

	public JsonResponse() {
		this(new JSONObject());
	}

	JsonResponse(JSONObject json) {
		this.json = json;
	}

	/**
	 * Returns null when the text is not a JSON object.
	 */
	public static JsonResponse parse(String text) {
		try {
			// Any failure, null text included, ends in the catch.
			return new JsonResponse(new JSONObject(text));
		} catch (Exception e) {
			return null;
		}
	}

	public void put(String key, Object value) throws ParamException {
		try {
			// A JSONException here, e.g. for a NaN number, becomes a ParamException.
			json.put(key, value);
		} catch (JSONException e) {
			throw new ParamException(e);
		}
	}

	public int getInt(String key) {
		// A missing key or a value that is not a number gives 0.
		return json.optInt(key);
	}

	public String getString(String key) {
		// has() makes a missing key give null instead of optString's empty string.
		return json.has(key) ? json.optString(key) : null;
	}

	public JsonResponse getObject(String key) {
		JSONObject object = json.optJSONObject(key);
		return object == null ? null : new JsonResponse(object);
	}

	public JsonArray getJsonArray(String key) {
		return json.optJSONArray(key) == null ? null : new JsonArray(json.optJSONArray(key));
	}

	@Override
	public String toString() {
		return json.toString();
	}
}
