/*
 * Voucher payment screen. It reads the payment and an order bundle from its arguments, shows the
 * summary and collects one code, which it posts to the pay endpoint. A second button moves to the
 * linked account payment. Without a preset amount it opens the account screen; with one it submits
 * right away. Fields set in onActivityCreated are later read by the click handlers and the
 * background task, so the arguments must hold both the payment and payInfo.
 */
package com.lormebex.sdk.a.payment;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lormebex.sdk.ApiKeys;
import com.lormebex.sdk.GumpSDK;
import com.lormebex.sdk.NetTask;
import com.lormebex.sdk.PaymentActivity;
import com.lormebex.sdk.bean.Payment;
import com.lormebex.sdk.net.api.ApiClient;
import com.lormebex.sdk.net.api.ApiResponse;
import com.lormebex.sdk.payment.ui.BasePayFragment;
import com.lormebex.sdk.util.ResourceUtil;

public class IndomogVoucherFragment extends BasePayFragment {

    private TextView summaryText;
    private TextView summaryTitleText;
    private Payment payment;
    /**
     * Kept whole so the wallet button can pass the same order details on to the account screen.
     */
    private Bundle payInfo;
    private EditText cardNoInput;
    private Button startPayButton;
    private Button walletButton;
    /**
     * Boxed Float, but it is filled from getFloat, which never returns null, so the amount <= 0
     * check below cannot hit a null.
     */
    private Float amount;

    private String product;
    private String extraInfo;
    private String serverId;
    private String roleId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The layout and every view id are resolved by name at runtime through ResourceUtil.
        View rootView = inflater.inflate(ResourceUtil.getLayoutId(getActivity(), "fragment_indomog"),
                container, false);

        summaryText = (TextView) rootView.findViewById(ResourceUtil.getId(getActivity(), "summary"));
        summaryTitleText = (TextView) rootView.findViewById(ResourceUtil.getId(getActivity(), "summary_title"));
        cardNoInput = (EditText) rootView.findViewById(ResourceUtil.getId(getActivity(), "card_no"));

        startPayButton = (Button) rootView.findViewById(ResourceUtil.getId(getActivity(), "start_pay"));
        walletButton = (Button) rootView.findViewById(ResourceUtil.getId(getActivity(), "wallet"));

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Log.d("IndomogFragment", "onActivityCreated");
        // The arguments must carry payInfo. If it is null, the reads below fail before any
        // listener is set.
        Bundle bundle = getArguments();
        payment = bundle.getParcelable(ApiKeys.Params.payment);
        payInfo = bundle.getBundle(ApiKeys.Params.payInfo);

        // A missing amount reads as 0, which sends the wallet button into the navigation branch.
        amount = payInfo.getFloat(ApiKeys.Params.amount);
        product = payInfo.getString(ApiKeys.Params.product);
        extraInfo = payInfo.getString(ApiKeys.Params.extraInfo);
        serverId = payInfo.getString(ApiKeys.Params.serverId);
        roleId = payInfo.getString(ApiKeys.Params.roleId);

        ((PaymentActivity) getActivity()).setTitleText(ResourceUtil.getString(getActivity(), "title_indomog_voucher"));
        this.summaryTitleText.setText(ResourceUtil.getString(getActivity(), "summary_title"));
        this.summaryText.setText(payment.getSummary(getActivity()));

        // payClickListener is a field created with the fragment. It only reads payment when
        // clicked, which is after payment is assigned above.
        startPayButton.setOnClickListener(payClickListener);
        walletButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IndomogAccountFragment indomogAccountFragment = new IndomogAccountFragment();

                // Example: with an amount of 0 or no amount, the account screen opens with the
                // same payInfo and the linked payment. With an amount of 25, no screen is shown,
                // and a new IndomogAccountFragment submits 25 for the linked payment at once.
                if (amount <= 0) {
                    // Reports the linked payment's id, because that is the screen being opened.
                    reportPageView(payment.linkedPayment.id + "");
                    // Without a preset amount, open the wallet screen for the linked payment.
                    Bundle bundle = new Bundle();

                    bundle.putBundle(ApiKeys.Params.payInfo, payInfo);
                    bundle.putParcelable(ApiKeys.Params.payment, payment.linkedPayment);
                    indomogAccountFragment.setArguments(bundle);
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    // addToBackStack lets the back key return to this voucher screen after the
                    // replace.
                    transaction.addToBackStack(null);
                    transaction.replace(ResourceUtil.getId(getActivity(), "container"), indomogAccountFragment).commit();
                } else {
                    // This fragment is never attached. Its submitPayment relies on the activity
                    // passed in and falls back to payInfo's amount.
                    indomogAccountFragment.submitPayment(getActivity(), payment.linkedPayment, payInfo);
                }
            }
        });

    }

    View.OnClickListener payClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Nothing happens, with no message, when the field is empty.
            if (isCardNoFilled()) {
                startPayment(payment.id);
            }
        }
    };

    private boolean isCardNoFilled() {
        String input = cardNoInput.getText().toString();
        // Only empty text fails. A code of spaces counts as filled.
        if (TextUtils.isEmpty(input)) {
            return false;
        }

        return true;
    }

    /**
     * subPayGateId is always payment.id here, the same id reported on the next line.
     */
    private void startPayment(final int subPayGateId) {
        reportSubmitPay(payment.id + "");
        // The text is read once before the task starts, so the background method uses this
        // captured string and not the view.
        final String pinNo = cardNoInput.getText().toString();
        new NetTask<Void, Void, ApiResponse>(getActivity()) {

            @Override
            protected ApiResponse doInBackground(Void... params) {

                // The single code is sent as pinNo, and no serialNo is sent. amount is the preset
                // value from payInfo, not an on-screen choice.
                final ApiResponse response = ApiClient
                        .getInstance(getActivity())
                        .path("/p/pay.do")
                        .param(ApiKeys.Params.appId, GumpSDK.appId)
                        .param(ApiKeys.Params.appKey, GumpSDK.appKey)
                        .param(ApiKeys.Params.from, "sdk")
                        .param(ApiKeys.Params.userId, GumpSDK.payTag)
                        .param(ApiKeys.Params.serverId, serverId)
                        .param(ApiKeys.Params.roleId, roleId)
                        .param(ApiKeys.Params.product, product)
                        .param(ApiKeys.Params.amount, amount)
                        .param(ApiKeys.Params.extraInfo, extraInfo)
                        .param(ApiKeys.Params.pinNo, pinNo)
                        .param(ApiKeys.Params.subPayGateId, subPayGateId)
                        .param(ApiKeys.Params.channelId, GumpSDK.channelId)
                        .execute();

                return response;
            }

            @Override
            protected void onPostExecute(ApiResponse response) {
                // false matches the card screens. The account screen submitted from the wallet
                // button passes true.
                handlePayResponse(getActivity(), response, extraInfo, false);
                super.onPostExecute(response);
            }

        }.startIfOnline();

    }
}
