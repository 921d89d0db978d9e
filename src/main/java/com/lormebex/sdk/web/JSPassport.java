/*
 * Exposes methods to JavaScript in a web page: closeWin saves the login as the FB account type
 * with its user name, sets the pay tag, and returns the user id, type and session key as the
 * hosting Activity's OK result; the others return the app and device ids.
 */
package com.lormebex.sdk.web;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.JavascriptInterface;

import com.lormebex.sdk.GumpPreference;
import com.lormebex.sdk.GumpSDK;
import com.lormebex.sdk.util.DeviceUtil;

public class JSPassport {

	private Context context;

	public JSPassport(Context context) {
		this.context = context;
	}

	/**
	 * context must be an Activity, or the casts below throw ClassCastException.
	 */
	@JavascriptInterface
	public void closeWin(String userId, String uname, String sessionKey) {
		GumpPreference.getInstance(context).setLoginType(GumpPreference.ACCOUNT_TYPE_FB);
		GumpPreference.getInstance(context).setQuickUname(uname);
		GumpSDK.payTag = userId;
		Intent data = new Intent();
		data.putExtra("userId", userId);
		data.putExtra("accountType", GumpPreference.ACCOUNT_TYPE_FB);
		data.putExtra("sessionKey", sessionKey);
		((Activity) context).setResult(Activity.RESULT_OK, data);
		((Activity) context).finish();
	}

	@JavascriptInterface
	public String getAppId() {
		return GumpSDK.appId;
	}

	@JavascriptInterface
	public String getDeviceId() {
		return DeviceUtil.getDeviceId(context);
	}
}
