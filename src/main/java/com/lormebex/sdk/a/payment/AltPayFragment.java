/*
 * Submits a card-style payment for an alternative gateway: submitCard posts the product, amount,
 * serial and PIN numbers, along with the app, user, server, role and channel identifiers, to
 * /p/pay.do. The reply goes to the inherited handlePayResponse.
 */
package com.lormebex.sdk.a.payment;

import android.os.Bundle;
import android.view.View;

import com.lormebex.sdk.ApiKeys.Params;
import com.lormebex.sdk.GumpSDK;
import com.lormebex.sdk.NetTask;
import com.lormebex.sdk.net.api.ApiClient;
import com.lormebex.sdk.net.api.ApiResponse;
import com.lormebex.sdk.payment.ui.CardFragment;

public class AltPayFragment extends CardFragment {
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // cardNoInput and payment are inherited from CardFragment and are used only after
        // super.onActivityCreated has run. Gateway id 1010005 is the one case where the card
        // number field is hidden.
        if (payment.id == 1010005) {
            cardNoInput.setVisibility(View.GONE);
        }
    }


	@Override
	protected void submitCard(final String product, final float amount, final String extraInfo, final String serialNo, final String pinNo, final String serverId, final String roleId) {
		// The gateway id is reported as a string before the request starts.
		reportSubmitPay(payment.id + "");
		new NetTask<Void, Void, ApiResponse>(getActivity()) {
			@Override
			protected ApiResponse doInBackground(Void... params) {
				ApiClient client = ApiClient.getInstance(getActivity());

				return client
						.path("/p/pay.do")
						.param(Params.appId, GumpSDK.appId)
						.param(Params.appKey, GumpSDK.appKey)
						.param(Params.from, "sdk")
						.param(Params.userId, GumpSDK.payTag)
						.param(Params.serverId, serverId)
						.param(Params.roleId, roleId)
						.param(Params.amount, amount)
						.param(Params.product, product)
						.param(Params.extraInfo, extraInfo)
						.param(Params.serialNo, serialNo)
						.param(Params.pinNo, pinNo)
						.param(Params.subPayGateId, payment.id)
						.param(Params.channelId, GumpSDK.channelId)
						.execute();
			}

			@Override
			protected void onPostExecute(ApiResponse response) {
				// extraInfo is passed back with the reply, and false is the fourth argument;
				// PayProcessor passes true in the same call.
				handlePayResponse(getActivity(), response, extraInfo, false);
				super.onPostExecute(response);
			}
		}.startIfOnline();
	}
}
