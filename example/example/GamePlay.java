/*
 * Plays one session under Robolectric: it starts a local SdkServer, points the SDK's requests at
 * it, launches GameActivity, taps Play, buys with a card through DirectPayment, then logs out.
 * open finds each SDK screen the game started for a result, and the test drives that screen
 * through its views. returnToGame then hands the screen's answer back to the game's
 * onActivityResult. idle and waitUntil pump the main looper while network work runs on other
 * threads.
 */
package example;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lormebex.sdk.ContainerActivity;
import com.lormebex.sdk.PaymentActivity;
import com.lormebex.sdk.net.api.ApiClient;
import com.lormebex.sdk.util.ResourceUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import sdkserver.SdkServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * What a new player does: the sign-choice screen, Play, then a purchase by card and a logout. The
 * game's host points the SDK at the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class GamePlay {
	private GameActivity game;

	@Test
	public void play() throws Exception {
		SdkServer server = SdkServer.start();
		ApiClient.baseUrl = server.url();
		// The proxy properties also send plain-HTTP connections to the local server's port,
		// whatever host a URL names.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
		game = Robolectric.buildActivity(GameActivity.class).setup().get();
		Activity signIn = open(ContainerActivity.class);
		Button play = new Button(signIn, "play");
		System.out.println("[player] sees the sign-choice screen, taps " + play.text());
		play.view.performClick();
		returnToGame(signIn);

		game.buy(10);
		PaymentActivity pay = open(PaymentActivity.class);
		final ListView methods = (ListView) find(pay, "pay_list");
		waitUntil(pay, methods);
		for (int i = 0; i < methods.getCount(); i++) {
			// Only the row whose title matches exactly is clicked.
			if ("DirectPayment 1050000".equals(methods.getItemAtPosition(i))) {
				System.out.println("[player] picks " + methods.getItemAtPosition(i));
				methods.performItemClick(methods, i, i);
			}
		}
		idle();
		// The server is told the payment succeeds before the card is submitted, so the pay request
		// that follows comes back paid.
		server.setPaid(true);
		((EditText) find(pay, "card_no")).setText("1234567890");
		((EditText) find(pay, "card_pwd")).setText("9999");
		System.out.println("[player] types a card and taps " + new Button(pay, "start_pay").text());
		find(pay, "start_pay").performClick();
		returnToGame(pay);

		game.logout();
		server.stop();
	}

	private <T extends Activity> T open(Class<T> type) throws Exception {
		ShadowActivity.IntentForResult started;
		// Polls until the game has started an activity for a result, and each poll runs queued
		// main-thread work and sleeps 10 ms.
		while ((started = shadowOf(game).getNextStartedActivityForResult()) == null) {
			idle();
		}
		T activity = Robolectric.buildActivity(type, started.intent).setup().get();
		idle();
		return activity;
	}

	private void returnToGame(Activity activity) throws Exception {
		waitUntil(activity, null);
		ShadowActivity shadow = shadowOf(activity);
		// A fresh Intent naming the activity's class lets Robolectric match the request code the
		// game started it with. The finished activity's result code and Intent then reach the
		// game.
		shadowOf(game).receiveResult(new Intent(activity, activity.getClass()), shadow.getResultCode(),
				shadow.getResultIntent());
	}

	/** Until the list has rows, or (without a list) the activity has finished; at most 10 s. */
	private void waitUntil(Activity activity, ListView list) throws Exception {
		for (int i = 0; i < 1000; i++) {
			idle();
			if (list != null ? list.getCount() > 0 : activity.isFinishing()) {
				return;
			}
		}
		throw new AssertionError("the SDK did not answer");
	}

	private static void idle() throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idle();
		// The sleep lets background threads, such as network tasks, post their results before the
		// next idle.
		Thread.sleep(10);
	}

	private static View find(Activity activity, String name) {
		return activity.findViewById(ResourceUtil.getId(activity, name));
	}

	private static class Button {
		final View view;

		Button(Activity activity, String name) {
			view = find(activity, name);
		}

		String text() {
			return "\"" + ((TextView) view).getText() + "\"";
		}
	}
}
