package com.lormebex.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.UUID;

/**
 * Device facts the SDK sends to its server.
 */
public class DeviceUtil {
	private static String deviceId;

	/**
	 * A random id made on first use and kept in the "gump" preferences, so it stays the same for
	 * this installation. Without a context only an id already read is known.
	 */
	public static synchronized String getDeviceId(Context context) {
		// After the first read the id is cached, and later contexts are not consulted.
		if (deviceId == null && context != null) {
			SharedPreferences prefs = context.getSharedPreferences("gump", Context.MODE_PRIVATE);
			deviceId = prefs.getString("device_id", null);
			if (deviceId == null) {
				deviceId = UUID.randomUUID().toString();
				// commit writes before returning, so the id is stored before it is used.
				prefs.edit().putString("device_id", deviceId).commit();
			}
		}
		return deviceId;
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// No active network gives false.
		return info != null && info.isConnected();
	}
}
