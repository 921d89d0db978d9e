/*
 * Sends a card payment. The inherited card form calls submitCard with the order details and the
 * card number and password, and this class posts them to the pay endpoint in a background NetTask.
 * payment is an inherited field, so the base class must have set it before submitCard runs.
 */
package com.lormebex.sdk.a.payment;

import com.lormebex.sdk.ApiKeys;
import com.lormebex.sdk.GumpSDK;
import com.lormebex.sdk.NetTask;
import com.lormebex.sdk.net.api.ApiClient;
import com.lormebex.sdk.net.api.ApiResponse;
import com.lormebex.sdk.payment.ui.CardFragment;

public class DirectPaymentFragment extends CardFragment {

    @Override
    protected void submitCard(final String product,
            final float amount, final String extraInfo, final String cardNo,
            final String cardPwd, final String serverId, final String roleId) {

        // payment.id serves both as the reported id and as subPayGateId below, so both record the
        // same gateway.
        reportSubmitPay(payment.id + "");
        new NetTask<Void, Void, ApiResponse>(getActivity()) {

            @Override
            protected ApiResponse doInBackground(Void... params) {

                // cardNo is sent as serialNo and cardPwd as pinNo. amount is the float the card
                // form passed in, not a value read from any bundle.
                final ApiResponse response = ApiClient
                        .getInstance(getActivity())
                        .path("/p/pay.do")
                        .param(ApiKeys.Params.appId, GumpSDK.appId)
                        .param(ApiKeys.Params.appKey, GumpSDK.appKey)
                        .param(ApiKeys.Params.from, "sdk")
                        .param(ApiKeys.Params.userId, GumpSDK.payTag)
                        .param(ApiKeys.Params.amount, amount)
                        .param(ApiKeys.Params.extraInfo, extraInfo)
                        .param(ApiKeys.Params.product, product)
                        .param(ApiKeys.Params.serialNo, cardNo)
                        .param(ApiKeys.Params.pinNo, cardPwd)
                        .param(ApiKeys.Params.subPayGateId, payment.id)
                        .param(ApiKeys.Params.serverId, serverId)
                        .param(ApiKeys.Params.roleId, roleId)
                        .param(ApiKeys.Params.channelId, GumpSDK.channelId)
                        .execute();

                return response;
            }

            @Override
            protected void onPostExecute(ApiResponse response) {
                // false matches the voucher and point screens, while the wallet screens pass true.
                handlePayResponse(getActivity(), response, extraInfo, false);
                super.onPostExecute(response);
            }

        }.startIfOnline();
    }
}
