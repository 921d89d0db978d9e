/*
 * Lets JavaScript in a web page close the payment screen, returning order id, numeric code, an
 * empty message and extra info as the hosting Activity's OK result.
 */
package com.lormebex.sdk.web;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.JavascriptInterface;

import com.lormebex.sdk.ApiKeys;

public class JSPay {
	private Context context;

	public JSPay(Context context) {
		this.context = context;
	}

	@JavascriptInterface
	public void closeWin(String orderId, String code, String extraInfo) {

		Intent data = new Intent();
		// code must be a decimal integer string, otherwise parseInt throws before any result is
		// set.
		data.putExtra(ApiKeys.Params.code, Integer.parseInt(code));
		data.putExtra(ApiKeys.Params.msg, "");
		data.putExtra(ApiKeys.Params.orderId, orderId);
		data.putExtra(ApiKeys.Params.extraInfo, extraInfo);
		((Activity) context).setResult(Activity.RESULT_OK, data);
		((Activity) context).finish();
	}
}
