/*
 * Checks that GumpSDK.start opens ContainerActivity with its cancel and play views, and that
 * recreating it leaves exactly one child in its container. It then checks that GumpSDK.pay, even
 * with an empty payInfo Bundle, opens a PaymentActivity titled Payment whose method list fills.
 */
package com.lormebex.sdk;

import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

public class ActivitiesTest extends SdkTestBase {

	@Test
	public void containerAndPaymentActivitiesOpenWithTheirLayouts() throws Exception {
		GumpSDK.start(game);
		waitUntil(() -> shadowOf(game).peekNextStartedActivityForResult() != null);
		ContainerActivity container = openStarted(ContainerActivity.class);
		assertNotNull(view(container, "btn_cancel"));
		assertNotNull(view(container, "play"));
		container = (ContainerActivity) controller.recreate().get();
		// The main looper is idled so that work queued by the recreation has run before the
		// children are counted.
		org.robolectric.Shadows.shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, ((ViewGroup) view(container, "container")).getChildCount());

		GumpSDK.pay(game, new Bundle());
		PaymentActivity payment = openStarted(PaymentActivity.class);
		assertEquals("Payment", ((TextView) view(payment, "title")).getText().toString());
		waitUntil(() -> ((ListView) view(payment, "pay_list")).getCount() > 0);
	}

	private static org.robolectric.shadows.ShadowActivity shadowOf(android.app.Activity a) {
		return org.robolectric.Shadows.shadowOf(a);
	}
}
