/*
 * Shows a downloaded image with a close button. Tapping the image opens its download link with the
 * device id appended and closes the window. GumpSDK.checkExchange supplies the "bitmap" file path
 * and "downUrl" extras and sets returnActivity before starting this window. onDestroy then uses
 * that field to resume the start flow.
 */
package com.lormebex.sdk;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.lormebex.sdk.util.DeviceUtil;
import com.lormebex.sdk.util.ResourceUtil;

public class ExchangeWindow extends Activity {
	private ImageView webImage;
	private ImageView closeButton;

	// activity to resume the SDK start flow on once this window closes
	public static Activity returnActivity = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourceUtil.getLayoutId(getApplicationContext(), "ex_win"));
		webImage = (ImageView) findViewById(ResourceUtil.getId(
				getApplicationContext(), "web"));
		closeButton = (ImageView) findViewById(ResourceUtil.getId(
				getApplicationContext(), "close"));
		Intent intent = getIntent();
		String bitmapPath = intent.getStringExtra("bitmap");

		final String downUrl = intent.getStringExtra("downUrl");

		webImage.setImageBitmap(BitmapFactory.decodeFile(bitmapPath));
		webImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent("android.intent.action.VIEW");
				// The device id is joined with "&", so downUrl is expected to carry a query string
				// already. For a link ending in "?a=1", the result ends in "?a=1&deviceId=<id>".
				intent.setData(Uri
						.parse(downUrl
								+ "&deviceId="
								+ DeviceUtil.getDeviceId(ExchangeWindow.this)));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				finish();
			}
		});

		closeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// The show time is recorded as soon as the window appears, whichever button is used later.
		// This resets the one-day wait in GumpPreference.isExchangeDue, so GumpSDK.start goes
		// straight to login for the next day.
		GumpPreference.getInstance(this).setExchangeTime(
				System.currentTimeMillis());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clearing the field after use makes the restart happen once per shown window; a window
		// that is only recreated (rotation) is not closed yet.
		if (returnActivity != null && !isChangingConfigurations()) {
			GumpSDK.start(returnActivity);
			returnActivity = null;
		}
	}
}
