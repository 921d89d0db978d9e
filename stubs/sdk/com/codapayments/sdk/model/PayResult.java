// Stand-in for the Coda Payments SDK: the outcome of a payment (result code 0 = success).
package com.codapayments.sdk.model;

public class PayResult {
	private final int resultCode;
	private final String resultDesc;
	private final String orderId;

	public PayResult(int resultCode, String resultDesc, String orderId) {
		this.resultCode = resultCode;
		this.resultDesc = resultDesc;
		this.orderId = orderId;
	}

	public int getResultCode() {
		return resultCode;
	}

	public String getResultDesc() {
		return resultDesc;
	}

	public String getOrderId() {
		return orderId;
	}
}
