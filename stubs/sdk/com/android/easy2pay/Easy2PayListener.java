// Stand-in for the Easy2Pay SDK: callbacks of a purchase.
package com.android.easy2pay;

public interface Easy2PayListener {
	void onEvent(String ptxId, String userId, String txId, int eventId, String description);

	void onPurchaseResult(String ptxId, String userId, String txId, String priceId, int purchaseCode,
			String description);

	void onError(String ptxId, String userId, String txId, int errorId, String description);
}
