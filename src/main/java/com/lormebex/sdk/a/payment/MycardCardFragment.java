/*
 * Card entry screen for this gateway: it reads payment and payInfo from its arguments and wires
 * three buttons. The pay button posts the serial number and PIN with the order details to
 * /p/pay.do and handles the reply itself. A reply without a url finishes the activity with the
 * server's result, and a reply with a url opens WebPayFragment on that url. The wallet button
 * hands off to MycardMemberFragment, either as a screen or by paying at once. The billing button
 * opens MycardBillingFragment. Both hand-offs use the nested memberPayment or billingPayment and
 * share the same payInfo bundle.
 */
package com.lormebex.sdk.a.payment;

import android.app.Activity;
import android.content.Intent;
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
import android.widget.Toast;

import com.lormebex.sdk.ApiKeys;
import com.lormebex.sdk.GumpSDK;
import com.lormebex.sdk.NetTask;
import com.lormebex.sdk.PaymentActivity;
import com.lormebex.sdk.bean.Payment;
import com.lormebex.sdk.json.JsonResponse;
import com.lormebex.sdk.net.api.ApiClient;
import com.lormebex.sdk.net.api.ApiResponse;
import com.lormebex.sdk.payment.ui.BasePayFragment;
import com.lormebex.sdk.util.ResourceUtil;

public class MycardCardFragment extends BasePayFragment {

    private TextView summaryTitleText;
    private TextView summaryText;
    private EditText cardNoInput;
    private EditText cardPwdInput;
    private Button startPayButton;
    private Button walletButton;
    private Button billingButton;
    /**
     * Besides its own id, it carries the nested memberPayment and billingPayment that the wallet
     * and billing buttons use.
     */
    private Payment payment;
    private String extraInfo;
    /**
     * Filled by payInfo.getFloat, so it is 0 when the key is absent. Its sign chooses the wallet
     * path.
     */
    private Float amount;
    private String product;
    private String serverId;
    private String roleId;
    /**
     * Kept whole so it can be handed unchanged to the sub-fragments as their payInfo.
     */
    private Bundle payInfo;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(
                ResourceUtil.getLayoutId(getActivity(), "fragment_mycard"), container,
                false);

        summaryText = (TextView) view.findViewById(ResourceUtil.getId(
                getActivity(), "summary"));
        summaryTitleText = (TextView) view.findViewById(ResourceUtil.getId(
                getActivity(), "summary_title"));
        // Looked up by name through ResourceUtil, so the fragment_mycard layout must define
        // card_no, card_pwd, start_pay, wallet, billing, summary and summary_title.
        cardNoInput = (EditText) view.findViewById(ResourceUtil.getId(
                getActivity(), "card_no"));
        cardPwdInput = (EditText) view.findViewById(ResourceUtil.getId(
                getActivity(), "card_pwd"));
        startPayButton = (Button) view.findViewById(ResourceUtil.getId(
                getActivity(), "start_pay"));
        walletButton = (Button) view.findViewById(ResourceUtil.getId(getActivity(),
                "wallet"));
        billingButton = (Button) view.findViewById(ResourceUtil.getId(
                getActivity(), "billing"));

        return view;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d("MycardCardFragment", "onActivityCreated");
        Bundle args = getArguments();
        payment = args.getParcelable(ApiKeys.Params.payment);
        payInfo = args.getBundle(ApiKeys.Params.payInfo);
        amount = payInfo.getFloat(ApiKeys.Params.amount);
        product = payInfo.getString(ApiKeys.Params.product);
        extraInfo = payInfo.getString(ApiKeys.Params.extraInfo);
        serverId = payInfo.getString(ApiKeys.Params.serverId);
        roleId = payInfo.getString(ApiKeys.Params.roleId);

        ((PaymentActivity) getActivity()).setTitleText(ResourceUtil.getString(
                getActivity(), "title_mycard"));
        summaryTitleText.setText(ResourceUtil.getString(getActivity(),
                "summary_title"));
        summaryText.setText(payment.getSummary(getActivity()));

        startPayButton.setOnClickListener(payClickListener);
        walletButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Created on both paths. On the second path it is never attached, so its isAdded()
                // is false and it sends payInfo's amount.
                MycardMemberFragment fragment = new MycardMemberFragment();
                // A preset amount of zero or less opens the wallet screen. For example, 0 shows
                // the member screen, while 50 submits 50 straight away through the unattached
                // fragment.
                if (amount <= 0) {
                    // A page view is reported only when the screen is actually shown.
                    reportPageView(payment.memberPayment.id + "");
                    Bundle args = new Bundle();
                    args.putBundle(ApiKeys.Params.payInfo, payInfo);
                    args.putParcelable(ApiKeys.Params.payment, payment.memberPayment);
                    fragment.setArguments(args);
                    FragmentTransaction trans = getFragmentManager()
                            .beginTransaction();
                    // Put on the back stack so the back key returns to this card screen.
                    trans.addToBackStack(null);
                    trans.replace(
                            ResourceUtil.getId(getActivity(),
                                    "container"), fragment)
                            .commit();
                } else {
                    // The activity is passed as the context, because the unattached fragment has
                    // no activity of its own to use for the task and the reply.
                    fragment.submitPayment(getActivity(), payment.memberPayment, payInfo);
                }
            }
        });
        billingButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Reported before the transaction with the billing sub-gateway's id.
                reportPageView(payment.billingPayment.id + "");
                MycardBillingFragment fragment = new MycardBillingFragment();
                Bundle args = new Bundle();
                args.putBundle(ApiKeys.Params.payInfo, payInfo);
                args.putParcelable(ApiKeys.Params.payment, payment.billingPayment);
                fragment.setArguments(args);
                FragmentTransaction trans = getFragmentManager()
                        .beginTransaction();
                trans.addToBackStack(null);
                trans.replace(
                        ResourceUtil.getId(getActivity(),
                                "container"), fragment)
                        .commit();
            }
        });
    }

    /**
     * A field initializer, so the listener already exists when onActivityCreated attaches it to
     * startPayButton.
     */
    View.OnClickListener payClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // An empty serial number or PIN does nothing at all, with no message shown.
            if (validateInput()) {
                submitPayment(payment.id);
            }
        }
    };

    private boolean validateInput() {
        String serialNo = cardNoInput.getText().toString();
        String pinNo = cardPwdInput.getText().toString();

        if (TextUtils.isEmpty(serialNo) || TextUtils.isEmpty(pinNo)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Both card fields are read again here, when pay is tapped. The payId argument is what is sent as
     * subPayGateId; the report call uses payment.id instead.
     */
    private void submitPayment(final int payId) {
        // Reported before the fields are read and the request starts.
        reportSubmitPay(payment.id + "");
        final String serialNo = cardNoInput.getText().toString();
        final String pinNo = cardPwdInput.getText().toString();
        new NetTask<Void, Void, ApiResponse>(getActivity()) {

            @Override
            protected ApiResponse doInBackground(Void... voids) {
                ApiClient client = ApiClient.getInstance(getActivity());
                // Sends payInfo's preset amount along with the typed serial number and PIN.
                ApiResponse ret = client.path("/p/pay.do")
                        .param(ApiKeys.Params.appId, GumpSDK.appId)
                        .param(ApiKeys.Params.appKey, GumpSDK.appKey)
                        .param(ApiKeys.Params.from, "sdk")
                        .param(ApiKeys.Params.userId, GumpSDK.payTag)
                        .param(ApiKeys.Params.serverId, serverId)
                        .param(ApiKeys.Params.roleId, roleId)
                        .param(ApiKeys.Params.product, product)
                        .param(ApiKeys.Params.amount, amount)
                        .param(ApiKeys.Params.extraInfo, extraInfo)
                        .param(ApiKeys.Params.serialNo, serialNo)
                        .param(ApiKeys.Params.pinNo, pinNo)
                        .param(ApiKeys.Params.subPayGateId, payId)
                        .param(ApiKeys.Params.channelId, GumpSDK.channelId)
                        .execute();

                return ret;
            }

            @Override
            protected void onPostExecute(ApiResponse result) {
                // A null result, null data or any code other than 100000 all end in the same
                // pay_error toast, leaving the screen open for another try.
                if (result != null) {
                    Log.d("MycardFragment result:", result.getStatus() + "");
                    JsonResponse data = result.getData();
                    if (data != null) {
                        int code = data.getInt("code");
                        if (code == 100000) {
                            String url = data.getString("url");
                            // Read before the branch because both outcomes pass oid on as orderId.
                            int oid = data.getInt(ApiKeys.Params.oid);
                            // With no url the payment ends here. code, msg, oid and extraInfo from
                            // the reply become the activity result before finishing. code is read
                            // again, so on this path it is always 100000.
                            if (TextUtils.isEmpty(url)) {
                                Intent intent = new Intent();
                                intent.putExtra(
                                        ApiKeys.Params.code,
                                        data.getInt(ApiKeys.Params.code));
                                intent.putExtra(
                                        ApiKeys.Params.msg,
                                        data.getString(ApiKeys.Params.msg));
                                intent.putExtra(
                                        ApiKeys.Params.orderId, oid);
                                intent.putExtra(
                                        ApiKeys.Params.extraInfo,
                                        data.getString(ApiKeys.Params.extraInfo));

                                getActivity().setResult(Activity.RESULT_OK,
                                        intent);
                                getActivity().finish();
                            } else {
                                // With a url the flow goes on in a web page, and the reply's
                                // extraInfo is passed along.
                                showPayResult(oid,
                                        data.getString(ApiKeys.Params.extraInfo), url);
                            }
                        } else {
                            Toast.makeText(
                                    getActivity(),
                                    ResourceUtil.getString(getActivity(),
                                            "pay_error"),
                                    Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(
                                getActivity(),
                                ResourceUtil.getString(getActivity(),
                                        "pay_error"),
                                Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(
                            getActivity(),
                            ResourceUtil.getString(getActivity(),
                                    "pay_error"),
                            Toast.LENGTH_SHORT).show();
                }
                super.onPostExecute(result);
            }
        } .startIfOnline();
    }

    /**
     * Sets the activity result first, with code 3, msg "Return back", the order id and extraInfo,
     * so the activity already has a result if it ends from the web page. Then it replaces the
     * screen with WebPayFragment on the url.
     */
    private void showPayResult(int oid, String extraInfo, String url) {
        Intent intent = new Intent();
        intent.putExtra(ApiKeys.Params.code, 3);
        intent.putExtra(ApiKeys.Params.msg, "Return back");
        intent.putExtra(ApiKeys.Params.orderId, oid);
        intent.putExtra(ApiKeys.Params.extraInfo, extraInfo);
        getActivity().setResult(Activity.RESULT_OK, intent);

        FragmentTransaction trans = getFragmentManager().beginTransaction();
        // On the back stack, so back leaves the web page and returns to the card screen.
        trans.addToBackStack(null);
        WebPayFragment fragment = new WebPayFragment();
        Bundle args = new Bundle();
        args.putString(ApiKeys.Params.url, url);
        fragment.setArguments(args);
        trans.replace(ResourceUtil.getId(getActivity(), "container"),
                fragment).commit();
    }
}
