// Stand-in for the Google Play in-app billing helper: a local "store" that answers unpaid unless a test calls setPaid(true); every listener is answered synchronously on the calling thread.
package com.inapp.billing.iab.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public class IabHelper {
	public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public interface OnConsumeMultiFinishedListener {
		void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
	}

	private static volatile boolean paid = false;
	/** Purchases bought and not yet consumed. */
	private static final List<Purchase> owned = new ArrayList<Purchase>();

	private int requestCode;
	private OnIabPurchaseFinishedListener purchaseListener;

	/**
	 * The context and key are ignored, whereas the public helper keeps the key to verify each
	 * purchase's signature.
	 */
	public IabHelper(Context context, String base64PublicKey) {
	}

	/** Test hook: true makes the next purchases succeed, false (the default) makes them cancelled. */
	public static void setPaid(boolean isPaid) {
		paid = isPaid;
	}

	/**
	 * Setup always succeeds at once. The public helper binds to the Play Store billing service
	 * first and can report billing unavailable.
	 */
	public void startSetup(OnIabSetupFinishedListener listener) {
		listener.onIabSetupFinished(new IabResult(0, "Setup successful."));
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		List<Purchase> copy;
		synchronized (owned) {
			copy = new ArrayList<Purchase>(owned);
		}
		listener.onQueryInventoryFinished(new IabResult(0, "Inventory refresh successful."), new Inventory(copy));
	}

	/**
	 * No setup or disposed check is made here, while the public helper throws
	 * IllegalStateException when setup has not finished.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String developerPayload) {
		this.requestCode = requestCode;
		this.purchaseListener = listener;
		if (!paid) {
			handleActivityResult(requestCode, Activity.RESULT_CANCELED, null);
			return;
		}
		try {
			JSONObject json = new JSONObject();
			json.put("orderId", "GPA." + UUID.randomUUID());
			json.put("productId", sku);
			json.put("developerPayload", developerPayload);
			json.put("purchaseTime", System.currentTimeMillis());
			String data = json.toString();
			Intent intent = new Intent();
			intent.putExtra(RESPONSE_INAPP_PURCHASE_DATA, data);
			intent.putExtra(RESPONSE_INAPP_SIGNATURE, sign(data));
			handleActivityResult(requestCode, Activity.RESULT_OK, intent);
		} catch (JSONException e) {
			answer(new IabResult(-1002, "Failed to build purchase data."), null);
		}
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (purchaseListener == null || requestCode != this.requestCode) {
			return false;
		}
		if (resultCode == Activity.RESULT_CANCELED) {
			answer(new IabResult(-1005, "User cancelled."), null);
		} else if (resultCode != Activity.RESULT_OK || data == null
				|| data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA) == null) {
			answer(new IabResult(-1002, "Null data in IAB result"), null);
		} else {
			try {
				Purchase purchase = new Purchase(data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA),
						data.getStringExtra(RESPONSE_INAPP_SIGNATURE));
				synchronized (owned) {
					owned.add(purchase);
				}
				answer(new IabResult(0, "Success"), purchase);
			} catch (JSONException e) {
				answer(new IabResult(-1002, "Failed to parse purchase data."), null);
			}
		}
		return true;
	}

	public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
		listener.onConsumeFinished(purchase, consume(purchase));
	}

	public void consumeAllAsync(List<Purchase> purchases, OnConsumeMultiFinishedListener listener) {
		List<IabResult> results = new ArrayList<IabResult>();
		for (Purchase p : purchases) {
			results.add(consume(p));
		}
		listener.onConsumeMultiFinished(purchases, results);
	}

	/**
	 * Only drops the pending listener; the public helper also unbinds the billing service.
	 */
	public void dispose() {
		purchaseListener = null;
	}

	/** Answers the pending purchase once and forgets it. */
	private void answer(IabResult result, Purchase purchase) {
		OnIabPurchaseFinishedListener listener = purchaseListener;
		purchaseListener = null;
		if (listener != null) {
			listener.onIabPurchaseFinished(result, purchase);
		}
	}

	private static IabResult consume(Purchase purchase) {
		synchronized (owned) {
			for (Iterator<Purchase> it = owned.iterator(); it.hasNext();) {
				if (it.next().getOrderId().equals(purchase.getOrderId())) {
					it.remove();
					return new IabResult(0, "Successful consume of sku " + purchase.getSku());
				}
			}
		}
		return new IabResult(8, "Item not owned: " + purchase.getSku());
	}

	/**
	 * A Base64 SHA-256 digest of the data, not the RSA signature Google Play returns, and
	 * handleActivityResult never checks it.
	 */
	private static String sign(String data) {
		try {
			byte[] hash = MessageDigest.getInstance("SHA-256").digest(data.getBytes(StandardCharsets.UTF_8));
			return Base64.encodeToString(hash, Base64.NO_WRAP);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
