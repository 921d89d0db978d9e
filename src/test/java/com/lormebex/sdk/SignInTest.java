/*
 * Drives the SDK's sign-in screen end to end under Robolectric. Each test seeds GumpPreference
 * (login type, exchange time, stored name and password), starts the SDK from the game activity and
 * takes over the ContainerActivity it started. It then taps and types into views found by resource
 * name. The checks cover the requests the test server recorded, the toasts, the fragment in the
 * "container" view and the result intent returned to the game. Every helper reads the screen
 * field, so startSdk must run first.
 */
package com.lormebex.sdk;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;

import com.lormebex.sdk.a.web.LoginFragment;
import com.lormebex.sdk.a.web.SignUpFragment;
import com.lormebex.sdk.a.web.WebFragment;
import com.lormebex.sdk.web.JSPassport;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SignInTest extends SdkTestBase {
	private ContainerActivity screen;

	private void startSdk() throws Exception {
		GumpSDK.start(game);
		waitUntil(() -> shadowOf(game).peekNextStartedActivityForResult() != null);
		screen = openStarted(ContainerActivity.class);
	}

	/** Opens the SDK's sign-in the way the game starts it: once the exchange window has been checked. */
	private void startLoggedBefore() throws Exception {
		// Stamping the exchange time with the current time is the only step added to startSdk.
		// Tests that expect the countdown or the login buttons go through here.
		GumpPreference.getInstance(game).setExchangeTime(System.currentTimeMillis());
		startSdk();
	}

	private void tap(String name) {
		// Idling first runs fragment transactions already posted, so the named view exists. Idling
		// after runs what the click posted before the test checks anything.
		shadowOf(Looper.getMainLooper()).idle();
		view(screen, name).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void type(String name, String text) {
		((EditText) view(screen, name)).setText(text);
	}

	private Fragment shown() {
		// The container id is looked up by name at run time through ResourceUtil, not through a
		// generated R constant.
		return screen.getSupportFragmentManager().findFragmentById(com.lormebex.sdk.util.ResourceUtil.getId(screen, "container"));
	}

	private Intent awaitResult() throws Exception {
		waitUntil(() -> screen.isFinishing());
		// Asserting RESULT_OK here makes a cancelled or failed sign-in fail at this point rather
		// than at a missing extra.
		assertEquals(android.app.Activity.RESULT_OK, shadowOf(screen).getResultCode());
		return shadowOf(screen).getResultIntent();
	}

	private void awaitToast(String text) throws Exception {
		// Polls because a toast that follows a server reply appears only after the request
		// returns. The input-check toasts are read right after the tap instead.
		waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void firstStartQuickPlayRegistersLogsInAndAnswersTheGame() throws Exception {
		startSdk();
		tap("play");
		Intent result = awaitResult();
		assertNotNull(server.last("/quick/reg.do"));
		assertEquals(GumpPreference.getInstance(game).getQuickPwd(), server.last("/quick/login.do").get("passwd"));
		// 4 is the quick-play account type; the same value is stored as the login type and set by
		// hand in the countdown tests.
		assertEquals(4, result.getIntExtra("accountType", 0));
		assertEquals(result.getStringExtra("userId"), GumpSDK.payTag);
		assertNotNull(result.getStringExtra("sessionKey"));
		assertEquals(4, GumpPreference.getInstance(game).getLoginType());
		assertTrue(GumpPreference.getInstance(game).getQuickUname().startsWith("guest"));
	}

	@Test
	public void returningQuickUserCountsDownThenLogsIn() throws Exception {
		startSdk();
		tap("play");
		awaitResult();
		startLoggedBefore();
		Button play = (Button) view(screen, "play");
		// A returning quick user gets a 3-second countdown. Idling 3 seconds lets it reach zero
		// and log in without a tap, which makes the second /quick/login.do request.
		assertEquals("Play (3)", play.getText().toString());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(4, awaitResult().getIntExtra("accountType", 0));
		assertEquals(2, server.requests("/quick/login.do").size());
	}

	@Test
	public void aPressStopsTheCountdown() throws Exception {
		GumpPreference.getInstance(game).setLoginType(4);
		startLoggedBefore();
		// The tap must cancel the countdown: 5 seconds, past the 3-second count, pass with no
		// quick login and no finish.
		tap("gump_login");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertTrue(shown() instanceof LoginFragment);
		assertNull(server.last("/quick/login.do"));
		assertFalse(screen.isFinishing());
	}

	@Test
	public void cancelDuringTheCountdownEndsIt() throws Exception {
		GumpPreference.getInstance(game).setLoginType(4);
		startLoggedBefore();
		tap("btn_cancel");
		// Taking the controller's activity through destroy and then idling 5 seconds checks that
		// no countdown outlives the screen and fires a quick login.
		controller.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertNull(server.last("/quick/login.do"));
	}

	@Test
	public void storedTypeChoosesTheWayBackIn() throws Exception {
		GumpPreference.getInstance(game).setLoginType(1);
		GumpPreference.getInstance(game).setQuickUname("ann@example.com");
		GumpPreference.getInstance(game).setQuickPwd("secret1");
		startLoggedBefore();
		// Login type 1 makes the countdown log in by e-mail with the stored name and password. The
		// server knows no such user, hence the toast.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		awaitToast("User does not exist");
		assertEquals("ann@example.com", server.last("/gump/login.do").get("email"));

		// Login type 5 makes the same countdown open a WebFragment instead of calling a login
		// path.
		GumpPreference.getInstance(game).setLoginType(5);
		screen.finish();
		startLoggedBefore();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertTrue(shown() instanceof WebFragment);
	}

	@Test
	public void accountLoginChecksInputAndServerCodes() throws Exception {
		startLoggedBefore();
		tap("gump_login");
		// Each row breaks one rule: 3 characters where 4 are needed, no '@', a 5-character
		// password, and a 21-character one, above the 20 limit.
		String[][] cases = { { "ann", "secret1", "Name must be at least 4 characters" },
				{ "annexample.com", "secret1", "Invalid e-mail address" },
				{ "ann@example.com", "12345", "Password must be 6–20 characters" },
				{ "ann@example.com", "123456789012345678901", "Password must be 6–20 characters" } };
		for (String[] c : cases) {
			type("username", c[0]);
			type("password", c[1]);
			tap("login");
			assertEquals(c[2], ShadowToast.getTextOfLatestToast());
		}
		assertNull(server.last("/gump/login.do"));

		type("password", "secret1");
		tap("login");
		awaitToast("User does not exist");
		registerAccount("ann@example.com", "secret1");
		type("password", "secret2");
		tap("login");
		awaitToast("Wrong password");
		type("password", "secret1");
		tap("login");
		Intent result = awaitResult();
		assertEquals(1, result.getIntExtra("accountType", 0));
		assertEquals(1, GumpPreference.getInstance(game).getLoginType());
		assertEquals("secret1", GumpPreference.getInstance(game).getQuickPwd());
	}

	private void registerAccount(String email, String pwd) {
		// Creates the account through the SDK's API client directly, without going through the
		// sign-up screen.
		com.lormebex.sdk.net.api.ApiClient.getInstance(game).path("/gump/reg.do").param("email", email)
				.param("passwd", pwd).execute();
	}

	@Test
	public void signUpFillsTheAccountNameRegistersAndLogsIn() throws Exception {
		// With one Google account on the device, the sign-up form fills the username from it with
		// no chooser.
		shadowOf(AccountManager.get(game)).addAccount(new Account("ann@example.com", "com.google"));
		startLoggedBefore();
		tap("gump_login");
		tap("sign_up");
		assertTrue(shown() instanceof SignUpFragment);
		assertEquals("ann@example.com", ((EditText) view(screen, "username")).getText().toString());
		type("pwd", "secret1");
		tap("signup");
		Intent result = awaitResult();
		assertEquals(1, result.getIntExtra("accountType", 0));
		assertEquals("secret1", server.last("/gump/login.do").get("passwd"));
		assertEquals("Signed up", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void signUpOffersAChoiceOfAccountsAndRefusesAKnownEmail() throws Exception {
		shadowOf(AccountManager.get(game)).addAccount(new Account("ann@example.com", "com.google"));
		shadowOf(AccountManager.get(game)).addAccount(new Account("bob@example.com", "com.google"));
		registerAccount("bob@example.com", "secret1");
		startLoggedBefore();
		tap("gump_login");
		tap("sign_up");
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(chooser).clickOnItem(1);
		assertEquals("bob@example.com", ((EditText) view(screen, "username")).getText().toString());
		type("pwd", "secret1");
		tap("signup");
		awaitToast("This e-mail is already registered");
		assertFalse(screen.isFinishing());
	}

	@Test
	public void failedLoginAfterSignUpGoesBackToLogin() throws Exception {
		startLoggedBefore();
		tap("gump_login");
		tap("sign_up");
		// Reflection ties this test to the private method's name and (String, String) signature,
		// so a rename fails here with NoSuchMethodException. The unregistered e-mail makes the
		// login fail, which must return to LoginFragment.
		java.lang.reflect.Method login = SignUpFragment.class.getDeclaredMethod("loginAfterSignUp", String.class, String.class);
		login.setAccessible(true);
		login.invoke(shown(), "nobody@example.com", "secret1");
		waitUntil(() -> shown() instanceof LoginFragment);
		assertNotNull(server.last("/gump/login.do"));
		assertFalse(screen.isFinishing());
	}

	@Test
	public void facebookPageLogsInThroughTheBridge() throws Exception {
		startLoggedBefore();
		tap("fb_login");
		WebView web = (WebView) view(screen, "mycard_web");
		assertEquals(server.url() + "/facebook2/login.do?appId=demo", shadowOf(web).getLastLoadedUrl());
		WebViewClient client = shadowOf(web).getWebViewClient();
		// A URL outside the test server must not get the "sdk" bridge; only the server's callback
		// page does. The closeWin arguments end up as the account id, payTag and stored name.
		client.shouldOverrideUrlLoading(web, "https://outside.example/login");
		assertNull(shadowOf(web).getJavascriptInterface("sdk"));
		client.shouldOverrideUrlLoading(web, server.url() + "/facebook2/callback.do");
		assertEquals(server.url() + "/facebook2/callback.do", shadowOf(web).getLastLoadedUrl());
		((JSPassport) shadowOf(web).getJavascriptInterface("sdk")).closeWin("fb7", "Fay", "sk7");
		Intent result = awaitResult();
		assertEquals(5, result.getIntExtra("accountType", 0));
		assertEquals("fb7", GumpSDK.payTag);
		assertEquals("Fay", GumpPreference.getInstance(game).getQuickUname());
	}

	@Test
	public void logoutCallsTheGameBack() {
		final boolean[] called = { false };
		// The assertion follows at once, so the callback must run before logout returns.
		GumpSDK.logout(game, () -> called[0] = true);
		assertTrue(called[0]);
	}
}
