/*
 * Static entry point of the SDK. init stores the app credentials, reports an activation event on a
 * background thread and starts PushService. start chooses between the exchange window and the
 * login screen. When a day has passed since the window was last shown, it asks the server for an
 * app to show. Otherwise, or when that request yields nothing, it opens ContainerActivity with the
 * saved login type. pay forwards the caller's payment Bundle to PaymentActivity, and results
 * return to the calling activity under LOGIN_REQUEST_CODE or PAY_REQUEST_CODE.
 */
package com.lormebex.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.gump.lib.client.image.ImageFetcher;
import com.lormebex.sdk.json.JsonResponse;
import com.lormebex.sdk.net.api.ApiClient;
import com.lormebex.sdk.net.api.ApiResponse;
import com.lormebex.sdk.net.api.RequestConfig;
import com.lormebex.sdk.util.DeviceUtil;

import java.io.File;

public class GumpSDK {

	public static final String VERSION = "2.5.0";
	public static final int LOGIN_REQUEST_CODE = 5001;
	public static final int LOGOUT_REQUEST_CODE = 5002;
	public static final int BOUND_REQUEST_CODE = 5003;
	public static final int PAY_REQUEST_CODE = 9000;
	public static boolean logoShow = false;
	public static String appId;
	public static String appKey;
	public static String payTag;
	/**
	 * This is the channel used until init runs. init overwrites it with whatever value it is
	 * given.
	 */
	public static String channelId = "1000";

	/**
	 * Call this before start, because checkExchange sends the appId stored here with its request.
	 */
	public static void init(final Context context, String appId, String appKey, String channelId) {
		GumpSDK.appId = appId;
		GumpSDK.appKey = appKey;
		GumpSDK.channelId = channelId;
		reportActive(context);
		context.startService(new Intent(context, PushService.class));
	}

	private static void reportActive(final Context context) {
		new Thread(){
			public void run() {
				ApiClient client = ApiClient.getInstance(context);
				client.setConfig(new RequestConfig());
				ApiResponse response = client.path("/v1/record_active.do")
						.param("timestamp", System.currentTimeMillis())
						.param("sdk_app_id", appId)
						.param("event", "active")
						.param("device_id", DeviceUtil.getDeviceId(context)).execute();
				Log.d("basepay", "ping?app=sdk&stream=sce," + response.getStatus());
			}
		}.start();
	}
	
	public static void setLogoShow(boolean logoShow) {
		GumpSDK.logoShow = logoShow;
	}

	public static String getVersion() {
		return VERSION;
	}

	private static void startLogin(Activity context, int accountType) {
		Intent intent = new Intent(context, ContainerActivity.class);
		intent.putExtra("action_type", accountType);
		context.startActivityForResult(intent, LOGIN_REQUEST_CODE);
	}

	/**
	 * Both the host app and ExchangeWindow.onDestroy call this. By the second call the saved
	 * exchange time makes isExchangeDue false, so the second pass goes straight to login.
	 */
	public static void start(Activity context) {
		if (GumpPreference.getInstance(context).isExchangeDue()) {
			checkExchange(context);
		} else {
			startLogin(context, GumpPreference.getInstance(context)
					.getLoginType());
		}
	}

	private static void checkExchange(final Activity activity) {
		// The request runs only when the device is online. Offline, startIfOnline shows a toast,
		// and neither the exchange window nor the login screen opens.
		new NetTask<Void, Void, String[]>(activity) {
			@Override
			protected String[] doInBackground(Void... params) {
				ApiClient apiClient = ApiClient.getInstance(activity);
				ApiResponse response = apiClient.path("/v1/pay/appExchange.do").param("appId", appId)
						.execute();
				try {
					Log.d("Exchange", "" + response.getBody());
					JsonResponse result = response.getData();
					// Several cases return null: a missing body, any code other than 100000, or
					// any exception while reading the JSON or downloading the image. onPostExecute
					// turns null into the login screen.
					if (result == null) {
						return null;
					}
					if (result.getInt("code") != 100000) {
						return null;
					}
					String downUrl = result.getObject("data").getObject("app").getString("downloadUrl");
					String picUrl = result.getObject("data").getObject("app").getString("picUrl");
					File bitmapFile = ImageFetcher.downloadBitmap(activity,
							picUrl);
					String path = bitmapFile.getAbsolutePath();
					// Index 0 holds the local image path and index 1 the download link, matching
					// the extras that onPostExecute sets.
					return new String[] { path, downUrl };
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPostExecute(String[] result) {
				if (result != null) {
					// This is set before the window starts so that its onDestroy can call start
					// again on this same activity.
					ExchangeWindow.returnActivity = activity;
					Intent intent = new Intent(activity, ExchangeWindow.class);
					intent.putExtra("bitmap", result[0]);
					intent.putExtra("downUrl", result[1]);
					activity.startActivity(intent);
				} else {
					int accountType = GumpPreference
							.getInstance(activity).getLoginType();
					startLogin(activity, accountType);
				}
				// NetTask's onPostExecute closes the loading dialog, so this super call must stay.
				super.onPostExecute(result);
			}
		}.startIfOnline();
	}

	public static interface Callback {
		void onLogout();
	}

	/**
	 * Only invokes the callback, synchronously; a null callback means nothing happens.
	 */
	public static void logout(Activity context, Callback cb) {
		if (cb != null) {
			cb.onLogout();
		}
	}

	/**
	 * Stores payTag in a static field, then follows the same path as the two-argument pay.
	 */
	public static void pay(final Activity context, Bundle payInfo, String payTag) {
		GumpSDK.payTag = payTag;
		pay(context, payInfo);
	}
	
	public static void pay(final Activity context, Bundle payInfo) {
		Intent intent = new Intent(context, PaymentActivity.class);
		intent.putExtra(ApiKeys.Params.payInfo, payInfo);
		context.startActivityForResult(intent, PAY_REQUEST_CODE);
	}
}
