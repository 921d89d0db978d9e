/*
 * Drives three outside payment methods end to end. Each test pays through GumpSDK.pay with tag7
 * and extraInfo x-9, picks a method by its title and taps pay, then checks the order request the
 * server records, the dialogs or toasts shown, and the result the PaymentActivity sets. Static
 * paid flags decide whether a purchase succeeds. A success carries code 100000, the order id and
 * the game's extraInfo, while an unpaid attempt sets no result and leaves the screen open.
 */
package com.lormebex.sdk;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.android.easy2pay.Easy2Pay;
import com.codapayments.sdk.CodaSDK;
import com.inapp.billing.iab.util.IabHelper;
import com.lormebex.sdk.a.payment.Easy2PayFragment;
import com.lormebex.sdk.util.ResourceUtil;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Google Play, Coda and Easy2Pay, from GumpSDK.pay through the list and the screen. */
public class OutsidePaymentsTest extends SdkTestBase {
	/**
	 * The paths whose requests the tests read back from the server: the order that every pay tap
	 * makes, and the Google Play purchase check.
	 */
	private static final String ORDER = "/v1/order/generate.do", GP = "/v1/pay/gp.do";

	@After
	public void unpay() {
		// Static flags outlive a test, so without this reset a paid flag would make the next
		// test's first tap succeed.
		IabHelper.setPaid(false);
		CodaSDK.setPaid(false);
		Easy2Pay.setPaid(false);
	}

	@Test
	public void googlePlayOrdersTheChosenRatioAndVerifiesThePurchase() throws Exception {
		// Amount 50 is one of the six choices, so the third one, 50, starts checked and its intro
		// reads 500 gems.
		PaymentActivity pa = open("GooglePay 1130000", 50);
		RadioGroup choices = (RadioGroup) view(pa, "choices");
		for (int i = 0; i < 6; i++) {
			assertEquals(new int[]{10, 20, 50, 100, 200, 500}[i] + ".0 USD", text(pa, "choice" + (i + 1)));
		}
		assertEquals(view(pa, "choice3").getId(), choices.getCheckedRadioButtonId());
		assertEquals("500 gems", text(pa, "intro"));
		choices.check(view(pa, "choice2").getId());
		assertEquals("200 gems", text(pa, "intro"));

		Map<String, String> order = tapPay(pa);
		assertEquals("gp", order.get("payType"));
		assertEquals("gem_2", order.get("product"));
		assertEquals(20f, Float.parseFloat(order.get("amount")), 0f);
		// Unpaid, the order is still made, but no purchase reaches /v1/pay/gp.do, no result is set
		// and the screen stays open.
		assertTrue(server.requests(GP).isEmpty());
		assertNull(shadowOf(pa).getResultIntent());
		assertFalse(pa.isFinishing());

		IabHelper.setPaid(true);
		tapPay(pa);
		Map<String, String> verify = server.last(GP);
		// The order id gp-2 travels as the purchase's developerPayload and comes back as the
		// result's orderId.
		assertTrue(verify.get("purchase"), verify.get("purchase").contains("\"developerPayload\":\"gp-2\""));
		assertTrue(verify.get("purchase").contains("\"productId\":\"gem_2\""));
		assertFalse(verify.get("sig").isEmpty());
		assertResult(pa, "gp-2");
		assertTrue(pa.isFinishing());
	}

	@Test
	public void googlePlayWithoutPresetPicksChoice6AndConsumesLeftovers() throws Exception {
		IabHelper.setPaid(true);
		IabHelper helper = new IabHelper(game, "k");
		// A purchase made before the screen opens is left in the inventory for the screen to
		// consume.
		helper.launchPurchaseFlow(game, "gem_1", 1, (r, p) -> { }, "p");
		assertTrue(owned(helper) > 0);

		// Amount 7 matches no choice, so the last one, choice6 at 500, is checked.
		PaymentActivity pa = open("GooglePay 1130000", 7);
		assertEquals(view(pa, "choice6").getId(), ((RadioGroup) view(pa, "choices")).getCheckedRadioButtonId());
		assertEquals("5000 gems", text(pa, "intro"));
		assertEquals(0, owned(helper));
	}

	@Test
	public void codaOrdersAndClosesOnlyWhenPaid() throws Exception {
		PaymentActivity pa = open("CodaPay 1019000", 0);
		Map<String, String> order = tapPay(pa);
		assertEquals("coda", order.get("payType"));
		// The number in the method's list title is what the order sends as subPayGateId.
		assertEquals("1019000", order.get("subPayGateId"));
		// An unpaid Coda purchase shows a toast and keeps the screen open with no result.
		assertEquals("Payment failed", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(pa).getResultIntent());
		assertFalse(pa.isFinishing());

		CodaSDK.setPaid(true);
		tapPay(pa);
		assertResult(pa, "coda-2");
		assertTrue(pa.isFinishing());
	}

	@Test
	public void easy2PayResultDialogSetsTheResultOnOk() throws Exception {
		PaymentActivity pa = open("Easy2Pay 1006000", 0);
		assertEquals("easy2pay", tapPay(pa).get("payType"));
		assertEquals("Charging fail! Please try again later.", message(ShadowAlertDialog.getLatestAlertDialog()));
		assertNull(shadowOf(pa).getResultIntent());

		Easy2Pay.setPaid(true);
		tapPay(pa);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		String msg = message(dialog);
		assertTrue(msg, msg.contains("ptxId  = easy2pay-2\nuserId = tag7\n"));
		assertTrue(msg, msg.contains("priceId      = 10\n"));
		// The success dialog alone sets nothing; the result is set only when its OK button is
		// clicked.
		assertNull(shadowOf(pa).getResultIntent());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertResult(pa, "easy2pay-2");
	}

	@Test
	public void easy2PayErrorCodesShowTheirDialogsAndAFailedPurchaseIsNotPaid() throws Exception {
		PaymentActivity pa = open("Easy2Pay 1006000", 0);
		Easy2PayFragment screen = (Easy2PayFragment) pa.getSupportFragmentManager()
				.findFragmentById(ResourceUtil.getId(pa, "container"));
		String invalid = "Price ID is invalid or your mobile network does not support!";
		// Codes 301 to 306 in order, where 301 and 304 share the invalid price message.
		String[] expected = {invalid, "SDK internal error (error code: 302)!",
				"Sorry! I can not detect your mobile country and network code. It may cause of you are not inserted a sim card.",
				invalid, "SNS sending fail!", "Charging fail! Please try again later."};
		for (int i = 0; i < expected.length; i++) {
			AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
			screen.onError("o", "u", "t", 301 + i, "d");
			shadowOf(Looper.getMainLooper()).idle();
			AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
			// assertNotSame proves that each code opens a new dialog instead of leaving the
			// previous one as the latest.
			assertNotSame("code " + (301 + i), before, shown);
			assertEquals("code " + (301 + i), expected[i], message(shown));
		}
		screen.onPurchaseResult("o", "u", "t", "10", 101, "cancelled");
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The purchase status, 101 here, becomes the result code instead of 100000.
		assertEquals(101, shadowOf(pa).getResultIntent().getIntExtra("code", 0));
	}

	// ---- helpers ----

	/** Pays through GumpSDK.pay and opens the method with this title from the list. */
	private PaymentActivity open(String title, float amount) throws Exception {
		GumpSDK.pay(game, payInfo(amount, "x-9"), "tag7");
		PaymentActivity pa = openStarted(PaymentActivity.class);
		choose(pa, title);
		return pa;
	}

	/** Taps pay and waits until the order and whatever follows it are done; returns the order request. */
	private Map<String, String> tapPay(PaymentActivity pa) throws Exception {
		// The order count before the tap tells the wait loop when this tap's order has arrived.
		int orders = server.requests(ORDER).size();
		view(pa, "pay").performClick();
		waitUntil(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			// The wait is done once a new order is recorded and no progress dialog is still
			// showing.
			return server.requests(ORDER).size() > orders && !(d instanceof ProgressDialog && d.isShowing());
		});
		return server.last(ORDER);
	}

	private void assertResult(PaymentActivity pa, String orderId) {
		Intent result = shadowOf(pa).getResultIntent();
		assertEquals(100000, result.getIntExtra("code", 0));
		assertEquals(orderId, result.getStringExtra("orderId"));
		assertEquals("x-9", result.getStringExtra("extraInfo"));
	}

	private static int owned(IabHelper helper) {
		// Stays -1 if the inventory callback has not run by the time queryInventoryAsync returns.
		int[] n = {-1};
		helper.queryInventoryAsync((r, inventory) -> n[0] = inventory.getAllPurchases().size());
		return n[0];
	}

	private String text(PaymentActivity pa, String name) {
		return ((TextView) view(pa, name)).getText().toString();
	}

	private static String message(AlertDialog dialog) {
		return String.valueOf(shadowOf(dialog).getMessage());
	}
}
