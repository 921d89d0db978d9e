/*
 * Exercises the SDK's non-payment entry points the way a game calls them: init, start with the
 * exchange window, the push service, usage pings and DropSelectView. Tests that go over the
 * network wait with waitUntil for requests the local server recorded. They then check what the
 * game activity was asked to start, read from its shadow's queue in order by nextStarted and
 * assertLoginOpened. start either shows ExchangeWindow first, when the server offers an app, or
 * goes straight to ContainerActivity with the login request code. The second start in the exchange
 * test sends no further exchange request, as the single appExchange request shows.
 */
package com.lormebex.sdk;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lormebex.sdk.bean.FactoryInfo;
import com.lormebex.sdk.util.DeviceUtil;
import com.lormebex.sdk.view.DropSelectView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.io.FileWriter;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** init, start with the exchange window, push, usage pings and DropSelectView, each through the SDK's own code as a game uses it. */
public class PlatformTest extends SdkTestBase {

	@Test
	public void initReportsTheDeviceAndStartsPushService() throws Exception {
		GumpSDK.init(game, "demo", "key", "1000");
		waitUntil(() -> server.last("/v1/record_active.do") != null);
		Map<String, String> report = server.last("/v1/record_active.do");
		assertEquals("demo", report.get("sdk_app_id"));
		assertEquals("active", report.get("event"));
		assertFalse(report.get("device_id").isEmpty());
		// The reported device id must equal the one DeviceUtil derives for the same context.
		assertEquals(DeviceUtil.getDeviceId(game), report.get("device_id"));
		// init must also start PushService as the first started service.
		Intent service = shadowOf(game.getApplication()).getNextStartedService();
		assertEquals(PushService.class.getName(), service.getComponent().getClassName());
	}

	@Test
	public void startWithoutAnOfferOpensLogin() throws Exception {
		GumpSDK.start(game);
		waitUntil(() -> shadowOf(game).peekNextStartedActivityForResult() != null);
		assertLoginOpened();
		// start makes exactly one exchange query even when nothing is offered.
		assertEquals(1, server.requests("/v1/pay/appExchange.do").size());
	}

	@Test
	public void startShowsTheOfferedAppOnceThenGoesOnToLogin() throws Exception {
		server.setExchangeOffer(true);
		GumpSDK.start(game);
		waitUntil(() -> shadowOf(game).peekNextStartedActivityForResult() != null);
		Intent intent = nextStarted();
		assertEquals(ExchangeWindow.class.getName(), intent.getComponent().getClassName());
		assertNotNull(server.last("/exchange.png"));
		// The offered app's picture is downloaded to a file whose path is passed in the "bitmap"
		// extra.
		File picture = new File(intent.getStringExtra("bitmap"));
		assertTrue(picture.isFile() && picture.length() > 0);

		// Recreating the window checks that the picture is shown again after the activity is
		// rebuilt.
		ActivityController<ExchangeWindow> window = Robolectric.buildActivity(ExchangeWindow.class, intent).setup().recreate();
		ImageView web = (ImageView) view(window.get(), "web");
		assertEquals(32, web.getDrawable().getIntrinsicWidth()); // the stand-in's 32x32 picture
		// Nothing may be started before the picture is tapped.
		assertNull(shadowOf(game).getNextStartedActivityForResult());
		web.performClick();
		Intent view = nextStarted();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// The download link is built from the server URL, the app id and the device id.
		assertEquals(server.url() + "/download?app=demo&deviceId=" + DeviceUtil.getDeviceId(game),
				view.getData().toString());
		assertTrue(window.get().isFinishing());
		window.pause().stop().destroy();
		assertLoginOpened();

		// A second start goes straight to login without asking the server for an offer again.
		GumpSDK.start(game);
		assertLoginOpened();
		assertEquals(1, server.requests("/v1/pay/appExchange.do").size());
	}

	@Test
	public void pushServicePostsOneNotificationPerStoredMessage() throws Exception {
		// The service is only created; pushTask is run by hand so each pass is deterministic.
		PushService service = Robolectric.buildService(PushService.class).create().get();
		ShadowNotificationManager notifications = shadowOf(
				(NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE));
		service.pushTask.run();
		// With no messages file, a pass posts nothing.
		assertEquals(0, notifications.size());

		try (FileWriter out = new FileWriter(new File(service.getFilesDir(), "push_messages.json"))) {
			out.write("{\"messages\":[{\"id\":1,\"title\":\"Gift\",\"content\":\"Collect 50 gems\"},"
					+ "{\"id\":7,\"title\":\"Event\",\"content\":\"Double XP today\"}]}");
		}
		service.pushTask.run();
		// Cancelled so the task does not run again on its own and change the count.
		service.pushTask.cancel();
		assertEquals(2, notifications.size());
		// Notification ids are the message id plus one: message 1 becomes 2, and message 7 becomes
		// 8.
		assertNotification(notifications.getNotification(2), "Gift", "Collect 50 gems");
		assertNotification(notifications.getNotification(8), "Event", "Double XP today");
	}

	@Test
	public void loginScreenViewReachesTheStatsServer() throws Exception {
		ContainerActivity container = openLoginScreen();
		waitUntil(() -> server.last("/ping") != null);
		Map<String, String> ping = server.last("/ping");
		assertEquals("sdk", ping.get("app"));
		assertEquals("sce", ping.get("stream"));
		assertEquals("demo", ping.get("sdk_app_id"));
		assertEquals("page_view", ping.get("event"));
		// The page-view payload names the fragment that was shown.
		assertTrue(ping.get("payload").contains("LoginFragment"));
		assertEquals(DeviceUtil.getDeviceId(container), ping.get("device_id"));
	}

	@Test
	public void unreachableStatsServerLeavesTheScreenWorking() throws Exception {
		List<Throwable> crashes = new ArrayList<>();
		Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		// Collects exceptions thrown on any thread, so a crashing ping thread shows up in crashes.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
		// Binding port 0 yields a free port, which is closed at once so proxied connections to it
		// are refused.
		try (ServerSocket closed = new ServerSocket(0)) {
			System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		}
		try {
			ContainerActivity container = openLoginScreen();
			// Waits until no thread of a StatsFragment class is alive, meaning the ping attempt
			// has ended.
			waitUntil(() -> Thread.getAllStackTraces().keySet().stream()
					.noneMatch(t -> t.getClass().getName().contains("StatsFragment")));
			assertTrue(crashes.isEmpty());
			assertNull(server.last("/ping"));
			assertFalse(container.isFinishing());
			assertTrue(view(container, "login").isShown());
		} finally {
			// Restores the previous handler; the proxy port is set again by the next test's setup.
			Thread.setDefaultUncaughtExceptionHandler(previous);
		}
	}

	@Test
	public void dropSelectViewShowsPicksAndFlipsItsArrow() {
		DropSelectView select = new DropSelectView(game);
		game.setContentView(select);
		// Idling lays the view out, so it has a width for the popup to match.
		shadowOf(Looper.getMainLooper()).idle(); // laid out, as on a screen
		assertTrue(select.getWidth() > 0);
		TextView label = (TextView) view(game, "tv_selected");
		ImageView arrow = (ImageView) view(game, "arrow");
		int[] picked = {-1};
		select.setOnOptionSelectedListener(position -> picked[0] = position);
		// Setting options shows the first one at once, before any pick.
		select.setOptions(Arrays.asList(factory("Telecom Billing"), factory("Mobile Billing")));
		assertEquals("Telecom Billing", label.getText().toString());

		select.performClick();
		PopupWindow popup = shadowOf(game.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		// The popup is as wide as the view, and the arrow points up while it is open.
		assertEquals(select.getWidth(), popup.getWidth());
		assertEquals(R.drawable.ic_arrow_up, shadowOf(arrow.getDrawable()).getCreatedFromResId());

		ListView list = (ListView) popup.getContentView();
		// Picking updates the label, calls the listener with the position, closes the popup and
		// turns the arrow back down.
		list.performItemClick(null, 1, 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Mobile Billing", label.getText().toString());
		assertEquals(1, picked[0]);
		assertFalse(popup.isShowing());
		assertEquals(R.drawable.ic_arrow_down, shadowOf(arrow.getDrawable()).getCreatedFromResId());
	}

	/** The next activity started (by the game or the SDK's windows), in the order they were asked for. */
	private Intent nextStarted() {
		return shadowOf(game).getNextStartedActivityForResult().intent;
	}

	/** The game was asked to start ContainerActivity for the login result. */
	private void assertLoginOpened() {
		ShadowActivity.IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
		assertNotNull(started);
		assertEquals(ContainerActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(GumpSDK.LOGIN_REQUEST_CODE, started.requestCode);
	}

	private ContainerActivity openLoginScreen() throws Exception {
		GumpSDK.start(game);
		waitUntil(() -> shadowOf(game).peekNextStartedActivityForResult() != null);
		ContainerActivity container = openStarted(ContainerActivity.class);
		// Tapping gump_login shows the login screen whose view sends the ping.
		view(container, "gump_login").performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return container;
	}

	private static void assertNotification(Notification notification, String title, String text) {
		assertEquals(title, notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(text, notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	private static FactoryInfo factory(String name) {
		FactoryInfo info = new FactoryInfo();
		info.name = name;
		return info;
	}
}
