/*
 * Shows a wallet-style payment screen for one gateway and posts the order to the pay endpoint when
 * the user submits. The inherited wallet screen calls submitPayment with the chosen payment and a
 * bundle of order details. The request runs in a NetTask, and its response goes to the shared
 * handlePayResponse. The amount sent is always the inherited selectedAmount, never the bundle's
 * amount, so this screen only works when it is shown and used through the UI.
 */
package com.lormebex.sdk.a.payment;

import android.content.Context;
import android.os.Bundle;

import com.lormebex.sdk.ApiKeys;
import com.lormebex.sdk.GumpSDK;
import com.lormebex.sdk.NetTask;
import com.lormebex.sdk.PaymentActivity;
import com.lormebex.sdk.bean.Payment;
import com.lormebex.sdk.net.api.ApiClient;
import com.lormebex.sdk.net.api.ApiResponse;
import com.lormebex.sdk.payment.ui.WalletFragment;
import com.lormebex.sdk.util.ResourceUtil;

public class BoaPaymentFragment extends WalletFragment {

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ((PaymentActivity)getActivity()).setTitleText(ResourceUtil.getString(getActivity(), "title_boa"));

        summaryTitle.setText(ResourceUtil.getString(getActivity(), "summary_title"));

    }

    @Override
    protected void submitPayment(final Context context, final Payment payment, Bundle bundle) {

        // The submission is reported with the payment id before the request is built, so it is
        // counted even when the request later fails.
        reportSubmitPay(payment.id + "");

        // Bundle.getString returns null for a missing key. The four values are captured as finals
        // so the background method can read them.
        final String product = bundle.getString(ApiKeys.Params.product);
        final String extraInfo = bundle.getString(ApiKeys.Params.extraInfo);
        final String serverId = bundle.getString(ApiKeys.Params.serverId);
        final String roleId = bundle.getString(ApiKeys.Params.roleId);

        new NetTask<Void, Void, ApiResponse>(context) {

            @Override
            protected ApiResponse doInBackground(Void... params) {

                // Runs in doInBackground. The order fields are sent with the GumpSDK-wide
                // identifiers, and payment.id picks the sub-gateway through subPayGateId.
                final ApiResponse response = ApiClient
                        .getInstance(context)
                        .path("/p/pay.do")
                        .param(ApiKeys.Params.appId, GumpSDK.appId)
                        .param(ApiKeys.Params.appKey, GumpSDK.appKey)
                        .param(ApiKeys.Params.from, "sdk")
                        .param(ApiKeys.Params.userId, GumpSDK.payTag)
                        .param(ApiKeys.Params.serverId, serverId)
                        .param(ApiKeys.Params.roleId, roleId)
                        .param(ApiKeys.Params.product, product)
                        .param(ApiKeys.Params.amount, selectedAmount)
                        .param(ApiKeys.Params.extraInfo, extraInfo)
                        .param(ApiKeys.Params.subPayGateId, payment.id)
                        .param(ApiKeys.Params.channelId, GumpSDK.channelId)
                        .execute();

                return response;
            }

            @Override
            protected void onPostExecute(ApiResponse response) {
                // true is the same flag the other wallet screens pass. The card and voucher
                // screens pass false.
                handlePayResponse(context, response, extraInfo, true);
                super.onPostExecute(response);
            }

        }.startIfOnline();

    }

}
