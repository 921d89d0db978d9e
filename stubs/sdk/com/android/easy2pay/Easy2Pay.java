// Stand-in for the Easy2Pay SDK: answers unpaid unless a test calls setPaid(true); calls the listener synchronously on the thread that called purchase().
package com.android.easy2pay;

import android.app.Activity;

import java.util.UUID;

public class Easy2Pay {
	public enum Language { TH, EN }

	private static volatile boolean paid = false;

	private Easy2PayListener listener;

	public Easy2Pay(Activity activity, String merchantId, String secretKey, int timeoutSeconds, boolean flag,
			Language language) {
	}

	/** Test hook: true makes the next purchases succeed, false (the default) makes them fail with 306. */
	public static void setPaid(boolean isPaid) {
		paid = isPaid;
	}

	public void setEasy2PayListener(Easy2PayListener listener) {
		this.listener = listener;
	}

	public void purchase(String ptxId, String userId, String priceId) {
		Easy2PayListener l = listener;
		if (l == null) {
			return;
		}
		String txId = UUID.randomUUID().toString();
		if (paid) {
			l.onEvent(ptxId, userId, txId, 201, "charging");
			l.onPurchaseResult(ptxId, userId, txId, priceId, 100, "Charged " + priceId);
		} else {
			l.onError(ptxId, userId, txId, 306, "Charging fail");
		}
	}

	public void onActivityPause() {
	}

	public void onActivityResume() {
	}
}
