/*
 * Submits a wallet payment: submitPayment reads the product, extraInfo, server and role from the
 * extras and posts them, with the inherited selectedAmount and the gateway id, to /p/pay.do. The
 * reply goes to the inherited handlePayResponse with extraInfo.
 */
package com.lormebex.sdk.a.payment;

import android.content.Context;
import android.os.Bundle;

import com.lormebex.sdk.ApiKeys.Params;
import com.lormebex.sdk.GumpSDK;
import com.lormebex.sdk.NetTask;
import com.lormebex.sdk.bean.Payment;
import com.lormebex.sdk.net.api.ApiClient;
import com.lormebex.sdk.net.api.ApiResponse;
import com.lormebex.sdk.payment.ui.WalletFragment;

public class PayProcessor extends WalletFragment {


	@Override
	protected void submitPayment(final Context context, final Payment payment,
								 Bundle extras) {
		// The id reported is that of the Payment passed in, which is also the one sent as
		// subPayGateId.
		reportSubmitPay(payment.id + "");
		final String product = extras.getString(Params.product);
		final String extraInfo = extras.getString(Params.extraInfo);
		final String serverId = extras.getString(Params.serverId);
		final String roleId = extras.getString(Params.roleId);

		new NetTask<Void, Void, ApiResponse>(context) {
			@Override
			protected ApiResponse doInBackground(Void... params) {
				ApiClient client = ApiClient.getInstance(context);

				return client
						.path("/p/pay.do")
						.param(Params.appId, GumpSDK.appId)
						.param(Params.appKey, GumpSDK.appKey)
						.param(Params.from, "sdk")
						.param(Params.userId, GumpSDK.payTag)
						.param(Params.serverId, serverId)
						.param(Params.roleId, roleId)
						.param(Params.product, product)
						.param(Params.amount, selectedAmount)
						.param(Params.extraInfo, extraInfo)
						.param(Params.subPayGateId, payment.id)
						.param(Params.channelId, GumpSDK.channelId)
						.execute();

			}

			@Override
			protected void onPostExecute(ApiResponse response) {
				// This is the one caller here that passes true as the fourth argument; the card
				// fragments pass false.
				handlePayResponse(context, response, extraInfo, true);
				super.onPostExecute(response);
			}
		}.startIfOnline();
	}
}
