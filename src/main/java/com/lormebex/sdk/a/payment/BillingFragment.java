/*
 * Pays through this gateway using the inherited card entry screen, with the card number field
 * hidden, so only the PIN and the order details are posted to /p/pay.do in a background NetTask.
 * The reply goes to the shared handlePayResponse with its last flag false; MycardBillingFragment,
 * MycardMemberFragment and NganFragment pass true.
 */
package com.lormebex.sdk.a.payment;

import android.os.Bundle;
import android.view.View;

import com.lormebex.sdk.ApiKeys;
import com.lormebex.sdk.GumpSDK;
import com.lormebex.sdk.NetTask;
import com.lormebex.sdk.net.api.ApiClient;
import com.lormebex.sdk.net.api.ApiResponse;
import com.lormebex.sdk.payment.ui.CardFragment;

public class BillingFragment extends CardFragment {
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Done after the superclass call. The request in submitCard sends pinNo but no serialNo,
        // so the number field is not needed.
        cardNoInput.setVisibility(View.GONE);
    }

    @Override
    protected void submitCard(final String product, final float amount,
            final String extraInfo, String serialNo, final String pinNo, 
            final String serverId, final String roleId) {
        // The submit is reported with this gateway's id before the task starts, whatever the
        // request's outcome.
        reportSubmitPay(payment.id + "");
        new NetTask<Void, Void, ApiResponse>(getActivity()) {

            @Override
            protected ApiResponse doInBackground(Void... voids) {
                ApiClient client = ApiClient.getInstance(getActivity());
                // amount is sent as the caller passed it, and payment.id goes as subPayGateId so
                // the server knows which sub-gateway is paying.
                ApiResponse ret = client.path("/p/pay.do")
                        .param(ApiKeys.Params.appId, GumpSDK.appId)
                        .param(ApiKeys.Params.appKey, GumpSDK.appKey)
                        .param(ApiKeys.Params.from, "sdk")
                        .param(ApiKeys.Params.userId, GumpSDK.payTag)
                        .param(ApiKeys.Params.serverId, serverId)
                        .param(ApiKeys.Params.roleId, roleId)
                        .param(ApiKeys.Params.amount, amount)
                        .param(ApiKeys.Params.extraInfo, extraInfo)
                        .param(ApiKeys.Params.pinNo, pinNo)
                        .param(ApiKeys.Params.subPayGateId, payment.id)
                        .param(ApiKeys.Params.product, product)
                        .param(ApiKeys.Params.channelId, GumpSDK.channelId)
                        .execute();

                return ret;
            }

            @Override
            protected void onPostExecute(ApiResponse result) {
                // Handled before super.onPostExecute, so the base task's own finishing step runs
                // last.
                handlePayResponse(getActivity(), result, extraInfo, false);
                super.onPostExecute(result);
            }
        }.startIfOnline();
    }
}
