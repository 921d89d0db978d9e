/*
 * Hosts the payment screens. onCreate inflates a layout with a title and a back button, then
 * places a PayFragment whose arguments carry the payInfo Bundle passed by GumpSDK.pay. Fragments
 * can set the title through setTitleText. Activity results go to GooglePayFragment's static
 * iabHelper whenever it is set, and back pops fragments before the activity closes.
 */
package com.lormebex.sdk;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.lormebex.sdk.a.payment.GooglePayFragment;
import com.lormebex.sdk.a.payment.PayFragment;
import com.lormebex.sdk.util.ResourceUtil;

public class PaymentActivity extends FragmentActivity {
	private TextView titleView;
	private static Bundle payBundle;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initViews();
		showPayFragment();
	}
	
	private void showPayFragment() {
		Fragment payFragment = new PayFragment();
		// The caller's Bundle is nested under the payInfo key rather than used as the arguments
		// itself. replace swaps out any fragment restored after recreation, so the container
		// always ends up with a fresh PayFragment.
		payBundle = new Bundle();
		payBundle.putBundle(ApiKeys.Params.payInfo, getIntent().getBundleExtra(
				ApiKeys.Params.payInfo));
		payFragment.setArguments(payBundle);
		getSupportFragmentManager()
				.beginTransaction()
				.replace(ResourceUtil.getId(this, "container"),
						payFragment).commit();
	}

	public void setTitleText(String text) {
		titleView.setText(text);
	}
	private void initViews() {
		setContentView(ResourceUtil.getLayoutId(getApplicationContext(), "pay_container"));
		titleView = (TextView) findViewById(ResourceUtil.getId(getApplicationContext(), "title"));
		findViewById(ResourceUtil.getId(getApplicationContext(), "back")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			final Intent data) {
		// While the billing helper in GooglePayFragment's static field is set, it is offered every
		// result before the default handling.
		if(GooglePayFragment.iabHelper != null) {
			GooglePayFragment.iabHelper.handleActivityResult(requestCode, resultCode, data);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// Both the hardware back key and the title-bar back button end here. They step back
		// through pushed fragments before closing the activity.
		if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
			getSupportFragmentManager().popBackStack();
			return;
		}
		super.onBackPressed();
	}
}
