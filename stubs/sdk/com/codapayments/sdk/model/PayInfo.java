// Stand-in for the Coda Payments SDK: the payment request handed to CodaSDK.pay.
package com.codapayments.sdk.model;

import java.util.ArrayList;

public class PayInfo {
	private final String apiKey;
	private final String orderId;
	private final short channelId;
	private final short productId;
	private final String environment;
	private final ArrayList<ItemInfo> items;

	public PayInfo(String apiKey, String orderId, short channelId, short productId, String environment,
			ArrayList<ItemInfo> items) {
		this.apiKey = apiKey;
		this.orderId = orderId;
		this.channelId = channelId;
		this.productId = productId;
		this.environment = environment;
		this.items = items;
	}

	public String getOrderId() {
		return orderId;
	}
}
