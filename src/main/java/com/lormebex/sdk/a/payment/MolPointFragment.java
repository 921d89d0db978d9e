/*
 * Card payment screen for point cards. It reads the payment and order details from its arguments,
 * shows the summary and posts the card number and password to the pay endpoint. The wallet button
 * goes to the linked wallet payment. Without a preset amount it opens MolWalletFragment; with one
 * it has a new, never-attached MolWalletFragment submit at once. The fields filled in
 * onActivityCreated are the state shared by the listeners and the background request.
 */
package com.lormebex.sdk.a.payment;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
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

public class MolPointFragment extends BasePayFragment {

    private TextView summaryText;
    private TextView summaryTitleText;
    private Payment payment;
    private EditText cardNoInput;
    private EditText cardPwdInput;
    private Button startPayButton;
    private Button walletButton;
    /**
     * A primitive float, 0 when the bundle has no amount.
     */
    private float amount;
    private String extraInfo;
    private String serverId;
    private String roleId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(ResourceUtil.getLayoutId(getActivity(), "fragment_mol_point"),
                container, false);

        summaryText = (TextView)rootView.findViewById(ResourceUtil.getId(getActivity(), "summary"));
        summaryTitleText = (TextView)rootView.findViewById(ResourceUtil.getId(getActivity(), "summary_title"));
        cardNoInput = (EditText)rootView.findViewById(ResourceUtil.getId(getActivity(), "card_no"));
        cardPwdInput = (EditText)rootView.findViewById(ResourceUtil.getId(getActivity(), "card_pwd"));

        startPayButton = (Button)rootView.findViewById(ResourceUtil.getId(getActivity(), "start_pay"));
        walletButton = (Button)rootView.findViewById(ResourceUtil.getId(getActivity(), "wallet"));

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle bundle = getArguments();
        payment = bundle.getParcelable(ApiKeys.Params.payment);
        // payInfo and product are locals captured by the listeners, not fields. The arguments must
        // contain payInfo, or the reads below fail.
        final Bundle payInfo = bundle.getBundle(ApiKeys.Params.payInfo);
        final String product = payInfo.getString(ApiKeys.Params.product);
        amount = payInfo.getFloat(ApiKeys.Params.amount);
        extraInfo = payInfo.getString(ApiKeys.Params.extraInfo);
        serverId = payInfo.getString(ApiKeys.Params.serverId);
        roleId = payInfo.getString(ApiKeys.Params.roleId);

        // No check is made on either field, so the card number and password are sent as typed,
        // empty or not.
        startPayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String cardPwd = cardPwdInput.getText().toString();
                String cardNo = cardNoInput.getText().toString();

                // Passes the field values. Inside submitMolPayment the parameters amount and
                // extraInfo hide the fields of the same name, while serverId and roleId are still
                // read from the fields.
                submitMolPayment(product, amount, extraInfo, cardNo, cardPwd);
            }
        });
        walletButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                MolWalletFragment molWalletFragment = new MolWalletFragment();

                // Example: an absent amount reads as 0 and opens the wallet screen. A preset 30
                // skips the screen, and MolWalletFragment sends 30 because it is not added.
                if(amount <= 0) {
                    // Reports this screen's payment id, although the screen opened is for
                    // payment.linkedPayment.
                    reportPageView(payment.id + "");
                    // Without a preset amount, open the wallet screen for the linked payment.
                    Bundle bundle = new Bundle();

                    bundle.putBundle(ApiKeys.Params.payInfo, payInfo);
                    bundle.putParcelable(ApiKeys.Params.payment, payment.linkedPayment);
                    molWalletFragment.setArguments(bundle);
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    // The back stack entry lets the back key return to this card screen.
                    transaction.addToBackStack(null);
                    transaction.replace(ResourceUtil.getId(getActivity(), "container"),
                            molWalletFragment).commit();
                } else {
                    // The fragment is never shown, so the activity is passed explicitly and its
                    // isAdded() check sends payInfo's amount.
                    molWalletFragment.submitPayment(getActivity(), payment.linkedPayment, payInfo);
                }

            }

        });

        ((PaymentActivity)getActivity()).setTitleText(ResourceUtil.getString(getActivity(), "title_mol"));
        summaryTitleText.setText(ResourceUtil.getString(getActivity(), "summary_title"));
        // The summary text comes from the payment itself.
        summaryText.setText(payment.getSummary(getActivity()));
    }

    /**
     * Posts one card payment in a NetTask, using payment.id both as the reported id and as
     * subPayGateId.
     */
    private void submitMolPayment(final String product,
            final float amount, final String extraInfo, final String cardNo,
            final String cardPwd) {

        reportSubmitPay(payment.id + "");
        new NetTask<Void, Void, ApiResponse>(getActivity()) {

            @Override
            protected ApiResponse doInBackground(Void... params) {

                // cardNo goes out as serialNo and cardPwd as pinNo, the same mapping the direct
                // card screen uses.
                final ApiResponse response = ApiClient
                        .getInstance(getActivity())
                        .path("/p/pay.do")
                        .param(ApiKeys.Params.appId, GumpSDK.appId)
                        .param(ApiKeys.Params.appKey, GumpSDK.appKey)
                        .param(ApiKeys.Params.userId, GumpSDK.payTag)
                        .param(ApiKeys.Params.from, "sdk")
                        .param(ApiKeys.Params.product, product)
                        .param(ApiKeys.Params.amount, amount)
                        .param(ApiKeys.Params.extraInfo, extraInfo)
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
                // false like the other card and voucher screens. The wallet screens pass true.
                handlePayResponse(getActivity(), response, extraInfo, false);
                super.onPostExecute(response);
            }

        }.startIfOnline();
    }
}
