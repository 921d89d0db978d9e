/*
 * Member payment screen built on WalletFragment. It sets its own titles and replaces how a payment
 * is posted. submitPayment reports the submit, reads the order details from the given bundle and
 * posts them to /p/pay.do, then passes the reply to handlePayResponse. MycardCardFragment calls it
 * on an attached instance and also on a new instance that is never attached, so the amount it
 * sends depends on isAdded().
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

public class MycardMemberFragment extends WalletFragment {

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ((PaymentActivity) getActivity()).setTitleText(ResourceUtil.getString(
                getActivity(), "title_mycard_member"));
        summaryTitle.setText(ResourceUtil.getString(getActivity(),
                "summary_title"));
    }

    @Override
    public void submitPayment(final Context context, final Payment payment, final Bundle args) {
        // Reported with the id of the payment passed in, not any field of this fragment.
        reportSubmitPay(payment.id + "");

        // The preset amount is sent when this fragment pays without being attached (no picker).
        float amount = args.getFloat(ApiKeys.Params.amount);
        final String product = args.getString(ApiKeys.Params.product);
        final String extraInfo = args.getString(ApiKeys.Params.extraInfo);
        final String serverId = args.getString(ApiKeys.Params.serverId);
        final String roleId = args.getString(ApiKeys.Params.roleId);
        // Built with the passed context rather than getActivity(), which would be null on an
        // unattached instance.
        new NetTask<Void, Void, ApiResponse>(context) {

            @Override
            protected ApiResponse doInBackground(Void... params) {
                ApiClient client = ApiClient.getInstance(context);
                // isAdded() is checked when the request is built. An attached screen sends
                // WalletFragment's selectedAmount, and an unattached instance sends the bundle's
                // amount, for example 50.
                ApiResponse ret = client.path("/p/pay.do")
                        .param(ApiKeys.Params.appId, GumpSDK.appId)
                        .param(ApiKeys.Params.appKey, GumpSDK.appKey)
                        .param(ApiKeys.Params.from, "sdk")
                        .param(ApiKeys.Params.userId, GumpSDK.payTag)
                        .param(ApiKeys.Params.serverId, serverId)
                        .param(ApiKeys.Params.roleId, roleId)
                        .param(ApiKeys.Params.product, product)
                        .param(ApiKeys.Params.amount, isAdded() ? selectedAmount : amount)
                        .param(ApiKeys.Params.extraInfo, extraInfo)
                        .param(ApiKeys.Params.subPayGateId, payment.id)
                        .param(ApiKeys.Params.channelId, GumpSDK.channelId)
                        .execute();

                return ret;
            }

            @Override
            protected void onPostExecute(ApiResponse result) {
                // Uses the same context, so the reply is handled even when this instance was never
                // shown.
                handlePayResponse(context, result, extraInfo, true);
                super.onPostExecute(result);
            }
        }.startIfOnline();
    }
}
