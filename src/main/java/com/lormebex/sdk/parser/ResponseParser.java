/*
 * Turns parsed server JSON into UserInfo and Payment beans, and JsonResponse's lenient getters
 * leave missing fields null or 0.
 */
package com.lormebex.sdk.parser;

import com.lormebex.sdk.bean.Payment;
import com.lormebex.sdk.bean.Ratio;
import com.lormebex.sdk.bean.UserInfo;
import com.lormebex.sdk.json.JsonArray;
import com.lormebex.sdk.json.JsonResponse;

/**
 * Reads the beans out of the server's answers.
 */
public class ResponseParser {

	/**
	 * The user of a successful (code 100000) answer; null for any other answer.
	 */
	public static UserInfo parseUser(JsonResponse response) {
		// Only code 100000 with a data object counts as success, and a missing code reads as 0 and
		// fails.
		if (response == null || response.getInt("code") != 100000 || response.getObject("data") == null) {
			return null;
		}
		JsonResponse data = response.getObject("data");
		UserInfo user = new UserInfo();
		user.userId = data.getString("userId");
		user.userName = data.getString("userName");
		user.password = data.getString("password");
		user.sessionKey = data.getString("sessionKey");
		return user;
	}

	/**
	 * A payment with its ratios and related payments; null for a missing object.
	 */
	public static Payment parsePayment(JsonResponse object) {
		if (object == null) {
			return null;
		}
		Payment payment = new Payment();
		payment.id = object.getInt("id");
		payment.ui = object.getString("ui");
		payment.title = object.getString("title");
		payment.summary = object.getString("summary");
		payment.currency = object.getString("currency");
		payment.publicKey = object.getString("publicKey");
		payment.merchantId = object.getString("merchantId");
		payment.merchantKey = object.getString("merchantKey");
		// Each ratio element becomes a Ratio appended in array order, and a missing ratios array
		// leaves the list empty.
		JsonArray ratios = object.getJsonArray("ratios");
		for (int i = 0; ratios != null && i < ratios.length(); i++) {
			JsonResponse r = ratios.getObject(i);
			Ratio ratio = new Ratio();
			// amount is read as text and then parsed, so the JSON number 10 and the string "10"
			// both give 10.0f.
			ratio.amount = Float.parseFloat(r.getString("amount"));
			ratio.unit = r.getString("unit");
			ratio.quantity = r.getInt("quantity");
			ratio.name = r.getString("name");
			ratio.productId = r.getString("productId");
			payment.ratios.add(ratio);
		}
		// The related payments recurse through this method, each with its own ratios and related
		// payments, and an absent key gives null.
		payment.linkedPayment = parsePayment(object.getObject("linkedPayment"));
		payment.memberPayment = parsePayment(object.getObject("memberPayment"));
		payment.billingPayment = parsePayment(object.getObject("billingPayment"));
		payment.bankPayment = parsePayment(object.getObject("bankPayment"));
		payment.cashPayment = parsePayment(object.getObject("cashPayment"));
		return payment;
	}
}
