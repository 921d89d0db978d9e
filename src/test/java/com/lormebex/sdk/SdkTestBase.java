package com.lormebex.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.lormebex.sdk.net.api.ApiClient;
import com.lormebex.sdk.util.ResourceUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import sdkserver.SdkServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs each test against a fresh SDK server stand-in, with the SDK set up as a game would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
	protected SdkServer server;
	protected Activity game;
	/** The controller of the SDK activity opened last by openStarted. */
	protected ActivityController<? extends Activity> controller;

	@Before
	public void startServer() throws Exception {
		server = SdkServer.start();
		ApiClient.baseUrl = server.url();
		// Every SDK request goes through this proxy, so requests to other hosts, such as the ping
		// and the picture, land on the server too.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
		// Clears the preferences singleton so nothing stored by an earlier test is read again.
		Field instance = GumpPreference.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		// A window left over from an earlier test would otherwise be returned to.
		ExchangeWindow.returnActivity = null;
		GumpSDK.appId = "demo";
		GumpSDK.appKey = "demo-key";
		GumpSDK.payTag = null;
		game = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Runs the main looper until the condition holds; the SDK's requests run on real threads. */
	protected void waitUntil(Callable<Boolean> condition) throws Exception {
		// Gives up after 10 seconds and idles the main looper every 10 ms so results posted from
		// request threads get delivered.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
		}
		assertTrue("timed out", false);
	}

	/** Opens the SDK activity that the game was asked to start for a result. */
	protected <T extends Activity> T openStarted(Class<T> type) {
		// Takes the next queued start, so each call opens the following activity in order.
		Intent intent = shadowOf(game).getNextStartedActivityForResult().intent;
		ActivityController<T> opened = Robolectric.buildActivity(type, intent).setup();
		controller = opened;
		shadowOf(Looper.getMainLooper()).idle();
		return opened.get();
	}

	/** The payInfo a game builds for GumpSDK.pay. */
	protected static Bundle payInfo(float amount, String extraInfo) {
		Bundle payInfo = new Bundle();
		payInfo.putFloat("amount", amount);
		payInfo.putString("product", "gems");
		payInfo.putString("extraInfo", extraInfo);
		payInfo.putString("serverId", "s1");
		payInfo.putString("roleId", "r1");
		return payInfo;
	}

	/** The method list as it shows again (PayFragment reloads it when its view is made again). */
	protected ListView list(Activity payment) throws Exception {
		waitUntil(() -> view(payment, "pay_list") != null && ((ListView) view(payment, "pay_list")).getCount() > 0);
		return (ListView) view(payment, "pay_list");
	}

	/** Taps the payment method with this title in the list. */
	protected void choose(Activity payment, String title) throws Exception {
		ListView list = list(payment);
		for (int i = 0; i < list.getCount(); i++) {
			if (title.equals(list.getAdapter().getItem(i))) {
				list.performItemClick(list.getChildAt(i), i, i);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("no method " + title);
	}

	protected View view(Activity activity, String name) {
		return activity.findViewById(ResourceUtil.getId(activity, name));
	}
}
