/*
 * Drives the SDK's payment flow end to end the way a game uses it. Each test calls GumpSDK.pay
 * through the pay helper, opens the PaymentActivity the game was asked to start, and taps a method
 * in the list with choose. It then fills or taps views looked up by resource name and reads back
 * two things: the pay request the local server recorded and the activity's result intent. The
 * server switches setPaid and setPayUrl choose between three outcomes: a "Payment failed" toast
 * with the screen left open, a finished activity, or a WebPayFragment loading the returned URL.
 * The SDK's requests run on real threads, so each check that depends on them waits through
 * waitUntil, which keeps draining the main looper until the condition holds.
 */
package com.lormebex.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lormebex.sdk.a.payment.PayFragment;
import com.lormebex.sdk.a.payment.WebPayFragment;
import com.lormebex.sdk.bean.Payment;
import com.lormebex.sdk.util.ResourceUtil;
import com.lormebex.sdk.web.JSPay;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** From GumpSDK.pay through the method list and each payment screen to the game's result. */
public class PaymentScreensTest extends SdkTestBase {
	/**
	 * Key under which the server records pay requests; paid, server.requests and server.last all
	 * look them up by it.
	 */
	private static final String PAY = "/p/pay.do";

	// ---- the method list ----

	@Test
	public void payListOpensEveryMethodScreenWithItsArgumentsAndBackReturnsToTheList() throws Exception {
		// An amount of 0 leaves the amount open, so every method in the list is reachable.
		PaymentActivity a = pay(0);
		ListView list = list(a);
		int n = list.getCount();
		// The count comes from the server's method list, so adding or removing a method there
		// changes this number.
		assertEquals(19, n);
		for (int i = 0; i < n; i++) {
			String title = (String) list.getAdapter().getItem(i);
			list.performItemClick(list.getChildAt(i), i, i);
			idle();
			Fragment screen = top(a);
			// Each screen receives its Payment parcel under "payment" and the game's payInfo under
			// "payInfo"; payment.ui must name the fragment class actually shown.
			Payment payment = screen.getArguments().getParcelable("payment");
			assertEquals(title, payment.getTitle(a));
			assertEquals(payment.ui, screen.getClass().getSimpleName());
			assertEquals("gems", screen.getArguments().getBundle("payInfo").getString("product"));
			view(a, "back").performClick();
			idle();
			assertTrue(title, top(a) instanceof PayFragment);
			// Back makes PayFragment build its view again and reload, so the old ListView
			// reference is no longer on screen and must be fetched anew.
			list = list(a);
		}
	}

	// ---- card methods ----

	@Test
	public void cardMethodPaysTypedCardAndReturnsTheResultToTheGame() throws Exception {
		PaymentActivity a = pay(20);
		choose(a, "CashPay 1040000");
		type(a, "card_no", "SN-77");
		type(a, "card_pwd", "PIN-88");
		// Set before the tap, so the answer is paid with no URL, which makes the card screen
		// finish the activity.
		server.setPaid(true);
		click(a, "start_pay");
		Map<String, String> req = paid();
		assertEquals("SN-77", req.get("serialNo"));
		assertEquals("PIN-88", req.get("pinNo"));
		assertEquals("1040000", req.get("subPayGateId"));
		assertEquals(20f, Float.parseFloat(req.get("amount")), 0);
		assertEquals("gems", req.get("product"));
		assertEquals("s1", req.get("serverId"));
		assertEquals("r1", req.get("roleId"));
		// The answer arrives on a background thread, so finishing is awaited rather than checked
		// at once.
		waitUntil(a::isFinishing);
		Intent result = result(a);
		// The result carries the server's code, orderId as the string "1" for the first order, and
		// the extraInfo "x-1" given to pay.
		assertEquals(100000, result.getIntExtra("code", 0));
		assertEquals("1", result.getStringExtra("orderId"));
		assertEquals("x-1", result.getStringExtra("extraInfo"));
	}

	@Test
	public void cardScreenUnpaidShowsPayErrorAndStaysPaidWithUrlOpensResultPage() throws Exception {
		// The server starts out answering unpaid, so the first attempt must end in the error toast
		// with the screen still open.
		PaymentActivity a = pay(20);
		choose(a, "Billing 1030000");
		// The Billing screen hides the card number, so only the PIN is sent and serialNo is absent
		// from the request.
		assertEquals(View.GONE, view(a, "card_no").getVisibility());
		type(a, "card_pwd", "PIN-1");
		click(a, "start_pay");
		Map<String, String> req = paid();
		assertEquals("PIN-1", req.get("pinNo"));
		assertEquals("1030000", req.get("subPayGateId"));
		assertFalse(req.containsKey("serialNo"));
		assertToast("Payment failed");
		assertFalse(a.isFinishing());

		// A paid answer that carries a URL sets RESULT_OK but opens the result page instead of
		// finishing.
		server.setPaid(true);
		server.setPayUrl("http://pay.example/r/1");
		click(a, "start_pay");
		assertResultPage(a, "http://pay.example/r/1");
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertFalse(a.isFinishing());
	}

	@Test
	public void altPayHidesTheCardNumberForPayment1010005Only() throws Exception {
		PaymentActivity a = pay(20);
		choose(a, "AltPay 1010001");
		assertEquals(View.VISIBLE, view(a, "card_no").getVisibility());
		type(a, "card_no", "SN-1");
		click(a, "start_pay");
		// This request is answered unpaid, which keeps the screen open so back can return to the
		// list.
		assertEquals("SN-1", paid().get("serialNo"));
		view(a, "back").performClick();
		idle();
		choose(a, "AltPay 1010005");
		assertEquals(View.GONE, view(a, "card_no").getVisibility());
		type(a, "card_pwd", "PIN-5");
		server.setPaid(true);
		click(a, "start_pay");
		// paid() alone would return the first request at once, because server.last is already set;
		// waiting for a count of 2 makes sure the second request is the one read.
		waitUntil(() -> server.requests(PAY).size() == 2);
		Map<String, String> req = paid();
		assertEquals("PIN-5", req.get("pinNo"));
		assertEquals("1010005", req.get("subPayGateId"));
		waitUntil(a::isFinishing);
	}

	// ---- amount/wallet methods ----

	@Test
	public void walletPaysThePickedAmountPaidWithoutUrlStaysWithPayErrorWithUrlOpensPage() throws Exception {
		PaymentActivity a = pay(0);
		choose(a, "BoaPayment 1060000");
		((Payment) top(a).getArguments().getParcelable("payment")).ratios.get(2).amount = 9.99f;
		click(a, "amount_choice");
		pick(2);
		assertEquals("9.99USD", text(a, "tv_amount"));
		server.setPaid(true);
		click(a, "pay");
		Map<String, String> req = paid();
		assertEquals("9.99", req.get("amount"));
		assertEquals("1060000", req.get("subPayGateId"));
		// Unlike the card screens, a paid answer without a URL still shows the error toast here
		// and leaves the activity open, although the result intent is already filled.
		assertToast("Payment failed");
		assertFalse(a.isFinishing());
		assertEquals(100000, result(a).getIntExtra("code", 0));
		assertEquals("x-1", result(a).getStringExtra("extraInfo"));

		// setPaid is still true, so only the URL changes and the result page opens.
		server.setPayUrl("http://pay.example/w/1");
		click(a, "pay");
		assertResultPage(a, "http://pay.example/w/1");
		assertFalse(a.isFinishing());
	}

	// ---- Yandex ----

	@Test
	public void yandexMoneyPaysThePickedAmountAndAUrlGivesCode3AndThePage() throws Exception {
		PaymentActivity a = pay(0);
		choose(a, "YandexPay 1120000");
		click(a, "amount_choice");
		// Position 1 of the amount drop-down is 20, as the request's amount shows.
		pick(1);
		server.setPaid(true);
		server.setPayUrl("http://pay.example/y/1");
		click(a, "money");
		Map<String, String> req = paid();
		assertEquals(20f, Float.parseFloat(req.get("amount")), 0);
		assertEquals("1120000", req.get("subPayGateId"));
		assertResultPage(a, "http://pay.example/y/1");
		Intent result = result(a);
		// With a URL the result code is 3, and orderId is put as an int here, not a string as on
		// the card screens.
		assertEquals(3, result.getIntExtra("code", 0));
		assertEquals(1, result.getIntExtra("orderId", 0));
		assertEquals("x-1", result.getStringExtra("extraInfo"));
	}

	@Test
	public void yandexBankAndCashPayTheirOwnPaymentsAndNoUrlIsPayError() throws Exception {
		PaymentActivity a = pay(0);
		choose(a, "YandexPay 1120000");
		server.setPaid(true);
		String[][] buttons = {{"bank", "1120001"}, {"cash", "1120002"}};
		for (int i = 0; i < buttons.length; i++) {
			ShadowToast.reset();
			click(a, buttons[i][0]);
			// Final copy for the lambda; the i-th button is the (i+1)-th pay request of this test.
			int count = i + 1;
			waitUntil(() -> server.requests(PAY).size() == count && ShadowToast.getTextOfLatestToast() != null);
			assertEquals(buttons[i][1], server.last(PAY).get("subPayGateId"));
			assertEquals("Payment failed", ShadowToast.getTextOfLatestToast());
		}
		assertFalse(a.isFinishing());
	}

	// ---- voucher screens with a wallet button ----

	private static final String[][] VOUCHERS = {
			{"MolPoint 1081000", "MolWalletFragment", "1080001"},
			{"IndomogVoucher 1071000", "IndomogAccountFragment", "1070001"},
			{"MycardCard 1091000", "MycardMemberFragment", "1090001"}};

	@Test
	public void walletButtonWithoutPresetAmountOpensTheLinkedWalletScreen() throws Exception {
		// Without a preset amount, the wallet button opens the linked screen instead of paying.
		PaymentActivity a = pay(0);
		for (String[] v : VOUCHERS) {
			choose(a, v[0]);
			click(a, "wallet");
			Fragment screen = top(a);
			assertEquals(v[1], screen.getClass().getSimpleName());
			// The linked screen must carry the linked payment's id, not that of the voucher
			// method.
			assertEquals(v[2], String.valueOf(((Payment) screen.getArguments().getParcelable("payment")).id));
			assertTrue(view(a, "amount_choice").isShown());
			a.onBackPressed();
			idle();
			// The voucher screen's class is the title's first word plus "Fragment", e.g. "MolPoint
			// 1081000" gives MolPointFragment.
			assertEquals(v[0].split(" ")[0] + "Fragment", top(a).getClass().getSimpleName());
			a.onBackPressed();
			idle();
			assertTrue(top(a) instanceof PayFragment);
		}
		// Opening screens alone must never send a pay request.
		assertNull(server.last(PAY));
	}

	@Test
	public void walletButtonWithPresetAmountPaysTheLinkedPaymentAtOnceAndItsResultComesBack() throws Exception {
		// With a preset amount of 20, the wallet button pays the linked payment at once.
		PaymentActivity a = pay(20);
		server.setPaid(true);
		for (int i = 0; i < VOUCHERS.length; i++) {
			choose(a, VOUCHERS[i][0]);
			String screen = top(a).getClass().getSimpleName();
			ShadowToast.reset();
			click(a, "wallet");
			int count = i + 1;
			waitUntil(() -> server.requests(PAY).size() == count && ShadowToast.getTextOfLatestToast() != null);
			Map<String, String> req = server.last(PAY);
			assertEquals(VOUCHERS[i][2], req.get("subPayGateId"));
			assertEquals(20f, Float.parseFloat(req.get("amount")), 0);
			assertEquals("gems", req.get("product"));
			assertEquals("Payment failed", ShadowToast.getTextOfLatestToast());
			// A paid answer without a URL leaves the voucher screen on top with the error toast.
			assertEquals(screen, top(a).getClass().getSimpleName());
			assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
			// orderId counts the server's orders, giving "1", "2" and "3" across the loop.
			assertEquals(String.valueOf(count), result(a).getStringExtra("orderId"));
			assertEquals("x-1", result(a).getStringExtra("extraInfo"));
			if (i < VOUCHERS.length - 1) {
				a.onBackPressed();
				idle();
			}
		}
		server.setPayUrl("http://pay.example/m/1");
		click(a, "wallet");
		assertResultPage(a, "http://pay.example/m/1");
		assertEquals("4", result(a).getStringExtra("orderId"));
		assertFalse(a.isFinishing());
	}

	// ---- Mycard card ----

	@Test
	public void mycardCardPaysTypedCardAndReturnsTheServersAnswer() throws Exception {
		PaymentActivity a = pay(20);
		choose(a, "MycardCard 1091000");
		type(a, "card_no", "MC-1");
		type(a, "card_pwd", "MP-2");
		server.setPaid(true);
		click(a, "start_pay");
		Map<String, String> req = paid();
		assertEquals("MC-1", req.get("serialNo"));
		assertEquals("MP-2", req.get("pinNo"));
		assertEquals("1091000", req.get("subPayGateId"));
		assertEquals(20f, Float.parseFloat(req.get("amount")), 0);
		waitUntil(a::isFinishing);
		Intent result = result(a);
		assertEquals(100000, result.getIntExtra("code", 0));
		// msg carries the server's message from the paid answer.
		assertEquals("paid", result.getStringExtra("msg"));
		assertEquals(1, result.getIntExtra("orderId", 0));
		assertEquals("x-1", result.getStringExtra("extraInfo"));
	}

	@Test
	public void mycardCardEmptyFieldsSendNothingUnpaidIsPayErrorAndUrlGivesCode3AndPage() throws Exception {
		PaymentActivity a = pay(20);
		choose(a, "MycardCard 1091000");
		// Three taps with the number, the PIN or both missing; none of them may reach the server.
		click(a, "start_pay");
		type(a, "card_no", "MC-1");
		click(a, "start_pay");
		type(a, "card_no", "");
		type(a, "card_pwd", "MP-2");
		click(a, "start_pay");
		// A request that must not happen cannot be awaited, so the looper is simply run for a
		// while first.
		settle();
		assertNull(server.last(PAY));

		type(a, "card_no", "MC-1");
		click(a, "start_pay");
		paid();
		assertToast("Payment failed");
		assertFalse(a.isFinishing());

		server.setPaid(true);
		server.setPayUrl("http://pay.example/c/1");
		click(a, "start_pay");
		assertResultPage(a, "http://pay.example/c/1");
		Intent result = result(a);
		assertEquals(3, result.getIntExtra("code", 0));
		assertEquals(1, result.getIntExtra("orderId", 0));
		assertFalse(a.isFinishing());
	}

	// ---- Mycard billing ----

	@Test
	public void mycardBillingPaysTheChosenFactorysChosenProduct() throws Exception {
		PaymentActivity a = pay(0);
		choose(a, "MycardCard 1091000");
		click(a, "billing");
		// Opening billing loads the first factory and its first product, so the label turns into
		// "150 gems (F1)".
		waitUntil(() -> "150 gems (F1)".equals(text(a, "tv_amount")));
		assertEquals("Telecom Billing", text(a, "tv_card"));
		click(a, "card_choice");
		pick(1);
		assertEquals("Mobile Billing", text(a, "tv_card"));
		waitUntil(() -> "50 gems (F2)".equals(text(a, "tv_amount")));
		// Choosing the second factory fetches its products with FactoryServiceID "F2".
		assertEquals("F2", server.last("/v1/pay/mycard_billing_info.do").get("FactoryServiceID"));
		click(a, "amount_choice");
		pick(1);
		assertEquals("100 gems (F2)", text(a, "tv_amount"));
		server.setPaid(true);
		click(a, "pay");
		Map<String, String> req = paid();
		// The second product of factory F2 is sent as serviceId "F2-P2" with the amount "100".
		assertEquals("F2-P2", req.get("serviceId"));
		assertEquals("100", req.get("amount"));
		assertEquals("1092000", req.get("subPayGateId"));
		assertEquals("gems", req.get("product"));
		assertToast("Payment failed");
		assertEquals(100000, result(a).getIntExtra("code", 0));

		click(a, "card_choice");
		// The third factory has no products: the amount label empties, the amount drop-down
		// refuses the tap, and pay sends nothing, so the count stays at 1.
		pick(2);
		waitUntil(() -> "".equals(text(a, "tv_amount")));
		assertFalse(view(a, "amount_choice").performClick());
		click(a, "pay");
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(1, server.requests(PAY).size());
	}

	// ---- result page ----

	@Test
	public void resultPageCloseWinReturnsThePagesResultAndCloses() throws Exception {
		PaymentActivity a = pay(20);
		choose(a, "DirectPayment 1050000");
		type(a, "card_no", "SN-1");
		type(a, "card_pwd", "PIN-1");
		server.setPaid(true);
		server.setPayUrl("http://pay.example/d/1");
		click(a, "start_pay");
		WebView web = assertResultPage(a, "http://pay.example/d/1");
		assertFalse(a.isFinishing());
		((JSPay) shadowOf(web).getJavascriptInterface("sdk")).closeWin("42", "100000", "x");
		assertTrue(a.isFinishing());
		Intent result = result(a);
		assertEquals(100000, result.getIntExtra("code", 0));
		assertEquals("42", result.getStringExtra("orderId"));
		assertEquals("x", result.getStringExtra("extraInfo"));
	}

	// ---- helpers ----

	/** The game pays: GumpSDK.pay with the payInfo it builds, then the method list loads. */
	private PaymentActivity pay(float amount) throws Exception {
		// The game's payInfo, with extraInfo "x-1", is what each test later expects back in the
		// result intent.
		GumpSDK.pay(game, payInfo(amount, "x-1"));
		return openStarted(PaymentActivity.class);
	}


	private void type(Activity a, String id, String text) {
		((EditText) view(a, id)).setText(text);
	}

	private void click(Activity a, String id) {
		// performClick returns false when the view has no click listener, which fails the test
		// with the view's name.
		assertTrue(id, view(a, id).performClick());
		idle();
	}

	private String text(Activity a, String id) {
		return ((TextView) view(a, id)).getText().toString();
	}

	/** Picks an item from the drop-down that was shown last. */
	private void pick(int position) {
		// The drop-down shown last is the application's latest popup window, whose content is the
		// option ListView.
		ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		list.performItemClick(null, position, position);
		idle();
	}

	private Map<String, String> paid() throws Exception {
		// Returns the latest recorded pay request as soon as any exists, so a test that has
		// already paid once must wait on the request count instead.
		waitUntil(() -> server.last(PAY) != null);
		return server.last(PAY);
	}

	private void assertToast(String text) throws Exception {
		waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	private WebView assertResultPage(PaymentActivity a, String url) throws Exception {
		// The switch to the result page happens after the server answers, so it is awaited.
		waitUntil(() -> top(a) instanceof WebPayFragment);
		WebView web = (WebView) view(a, "mycard_web");
		assertEquals(url, shadowOf(web).getLastLoadedUrl());
		return web;
	}

	private Fragment top(PaymentActivity a) {
		// The screen on top is the fragment currently in the "container" view.
		return a.getSupportFragmentManager().findFragmentById(ResourceUtil.getId(a, "container"));
	}

	private Intent result(Activity a) {
		return shadowOf(a).getResultIntent();
	}

	private void idle() {
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/** Gives a request that should not happen the time to show up. */
	private void settle() throws Exception {
		// Thirty rounds of looper idling and 10 ms sleeps, about 300 ms in all.
		for (int i = 0; i < 30; i++) {
			idle();
			Thread.sleep(10);
		}
	}
}
