package com.lormebex.sdk.net.api;

/**
 * Connection settings of an ApiClient, in milliseconds.
 */
public class RequestConfig {
	/**
	 * 15000 ms is 15 s for each timeout.
	 */
	public int connectTimeout = 15000;
	public int readTimeout = 15000;
}
