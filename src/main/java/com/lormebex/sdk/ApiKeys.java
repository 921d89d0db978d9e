/*
 * Gathers parameter names as string constants; each constant's value is spelled exactly like its
 * field name, so Params.payInfo reads as "payInfo".
 */
package com.lormebex.sdk;

public class ApiKeys {
	/**
	 * GumpSDK.pay writes the caller's payment Bundle under Params.payInfo and PaymentActivity
	 * reads it back with the same field, so both sides share one key.
	 */
	public static class Params {
		public static String orderId = "orderId";
		public static String code = "code";
		public static String msg = "msg";
		public static String appId = "appId";
		public static String appKey = "appKey";
		public static String from = "from";
		public static String userId = "userId";
		public static String serialNo = "serialNo";
		public static String pinNo = "pinNo";
		public static String channelId = "channelId";
		public static String subPayGateId = "subPayGateId";
		public static String oid = "oid";
		public static String serviceId = "serviceId";
		public static String payInfo = "payInfo";
		public static String payment = "payment";
		public static String amount = "amount";
		public static String product = "product";
		public static String roleId = "roleId";
		public static String serverId = "serverId";
		public static String extraInfo = "extraInfo";
		public static String url = "url";
	}
}
