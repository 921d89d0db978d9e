package com.lormebex.sdk.net.api;

import com.lormebex.sdk.json.JsonResponse;

/**
 * The answer of one request. A request that failed has status -1, no body and no data.
 */
public class ApiResponse {
	private final int status;
	private final String body;

	ApiResponse(int status, String body) {
		this.status = status;
		this.body = body;
	}

	public int getStatus() {
		return status;
	}

	public String getBody() {
		return body;
	}

	/**
	 * The body parsed as a JSON object, or null when there is none.
	 */
	public JsonResponse getData() {
		// A body that is not a JSON object, e.g. an HTML error page, also gives null.
		return body == null ? null : JsonResponse.parse(body);
	}
}
