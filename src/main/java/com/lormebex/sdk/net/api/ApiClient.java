/*
 * Sends each request as a UTF-8 form-encoded POST over HttpURLConnection and wraps the status and
 * body text in an ApiResponse. path joins the client's server with the path and returns a Request;
 * the shared client uses baseUrl as its server. param collects fields in insertion order, and
 * execute sends them with the client's RequestConfig timeouts as they stand at that moment.
 */
package com.lormebex.sdk.net.api;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Sends form-encoded POST requests to a server. getInstance talks to the SDK's server at baseUrl,
 * which the host may set before the first request.
 */
public class ApiClient {
	public static String baseUrl = "http://api.example";
	private static ApiClient instance;
	private final String serverUrl;
	private RequestConfig config = new RequestConfig();

	private ApiClient(String serverUrl) {
		this.serverUrl = serverUrl;
	}

	/**
	 * The shared client of the SDK's server; it follows later changes of baseUrl.
	 */
	public static synchronized ApiClient getInstance(Context context) {
		if (instance == null) {
			// A null server URL makes path read baseUrl on each call, and the context is not used.
			instance = new ApiClient(null);
		}
		return instance;
	}

	public static ApiClient create(Context context, String serverUrl) {
		return new ApiClient(serverUrl);
	}

	public void setConfig(RequestConfig config) {
		this.config = config;
	}

	public Request path(String path) {
		String server = serverUrl == null ? baseUrl : serverUrl;
		return new Request(server + (path.startsWith("/") ? "" : "/") + path);
	}

	public class Request {
		private final String url;
		private final Map<String, Object> params = new LinkedHashMap<String, Object>();

		Request(String url) {
			this.url = url;
		}

		public Request param(String key, Object value) {
			// Putting a key again replaces its value but keeps its first position.
			params.put(key, value);
			return this;
		}

		public ApiResponse execute() {
			try {
				StringBuilder form = new StringBuilder();
				for (Map.Entry<String, Object> entry : params.entrySet()) {
					if (form.length() > 0) {
						form.append('&');
					}
					Object value = entry.getValue();
					// A null value is sent as an empty field, key=.
					form.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
							.append(URLEncoder.encode(value == null ? "" : value.toString(), "UTF-8"));
				}
				HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
				connection.setConnectTimeout(config.connectTimeout);
				connection.setReadTimeout(config.readTimeout);
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
				OutputStream out = connection.getOutputStream();
				out.write(form.toString().getBytes("UTF-8"));
				out.close();
				int status = connection.getResponseCode();
				// A status of 400 or above still reads the body, from the error stream, so callers
				// see the server's error text.
				InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				for (int n; in != null && (n = in.read(buffer)) > 0;) {
					body.write(buffer, 0, n);
				}
				connection.disconnect();
				return new ApiResponse(status, body.toString("UTF-8"));
			} catch (Exception e) {
				Log.d("ApiClient", url + " failed: " + e);
				// Any failure, from a bad URL to a timeout, becomes status -1 with no body instead
				// of a throw.
				return new ApiResponse(-1, null);
			}
		}
	}
}
