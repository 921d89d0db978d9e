/*
 * Payment screen built on WalletFragment that sets its own titles. submitPayment sends
 * WalletFragment's selectedAmount to /p/pay.do, with server, role, extra info and product taken
 * from the bundle, and hands the reply to handlePayResponse with flag true.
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

public class NganFragment extends WalletFragment {

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ((PaymentActivity)getActivity()).setTitleText(ResourceUtil.getString(getActivity(), "title_ngan"));
        summaryTitle.setText(ResourceUtil.getString(getActivity(), "summary_title"));
    }

    @Override
    protected void submitPayment(final Context context, final Payment payment, final Bundle args) {
        // Reported with the given payment's id before the request starts.
        reportSubmitPay(payment.id + "");

        final String serverId = args.getString(ApiKeys.Params.serverId);
        final String roleId = args.getString(ApiKeys.Params.roleId);
        final String extraInfo = args.getString(ApiKeys.Params.extraInfo);
        final String product = args.getString(ApiKeys.Params.product);
        // Unlike MycardMemberFragment, the task and the client use getActivity(), so this fragment
        // needs to be attached when submitPayment runs. The context argument only goes on to
        // handlePayResponse.
        new NetTask<Void, Void, ApiResponse>(getActivity()) {

            @Override
            protected ApiResponse doInBackground(Void... params) {
                ApiClient client = ApiClient.getInstance(getActivity());
                // No amount is read from args. selectedAmount is read as the request is built, not
                // when submitPayment is called.
                ApiResponse ret = client.path("/p/pay.do")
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

                return ret;
            }

            @Override
            protected void onPostExecute(ApiResponse result) {
                // Handled before super.onPostExecute, as in the other payment fragments.
                handlePayResponse(context, result, extraInfo, true);
                super.onPostExecute(result);
            }
        }.startIfOnline();
    }
}
