/*
 * Base for a card payment form that reads a card number and password and passes them to submitCard
 * in a subclass. onCreateView inflates fragment_card and binds the fields, and onActivityCreated
 * then uses those views. It reads the payment and order parameters from the arguments, fills the
 * summary and title, and wires the pay button. On each tap the current field text is sent together
 * with the order parameters.
 */
package com.lormebex.sdk.payment.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lormebex.sdk.ApiKeys;
import com.lormebex.sdk.PaymentActivity;
import com.lormebex.sdk.bean.Payment;
import com.lormebex.sdk.util.ResourceUtil;

public abstract class CardFragment extends BasePayFragment {
    protected EditText cardNoInput;
    private EditText cardPwdInput;
    private Button payButton;

    private TextView summaryView;
    protected TextView summaryTitle;
    protected Payment payment;
    private Bundle extras;

    // paramters
    private Float amount;
    private String product;
    private String extraInfo;
    private String serverId;
    private String roleId;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle args = getArguments();
        payment = args.getParcelable(ApiKeys.Params.payment);
        // The payInfo bundle must be present. A missing amount reads as 0f through
        // Bundle.getFloat, and missing string keys read as null.
        extras = args.getBundle(ApiKeys.Params.payInfo);
        // initialize params
        amount = extras.getFloat(ApiKeys.Params.amount);
        product = extras.getString(ApiKeys.Params.product);
        extraInfo = extras.getString(ApiKeys.Params.extraInfo);
        serverId = extras.getString(ApiKeys.Params.serverId);
        roleId = extras.getString(ApiKeys.Params.roleId);

        summaryView.setText(payment.getSummary(getActivity()));
        // The host activity must be a PaymentActivity, because the title is set through a cast.
        summaryTitle.setText(ResourceUtil.getString(getActivity(),"summary_title"));
        ((PaymentActivity) getActivity()).setTitleText(payment.getTitle(getActivity()));
        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The inputs are read at tap time and passed unchecked, so empty fields arrive as
                // empty strings.
                String cardNo = cardNoInput.getText().toString();
                String cardPwd = cardPwdInput.getText().toString();
                // The stored Float amount is unboxed to float for the call.
                submitCard(product, amount, extraInfo, cardNo, cardPwd, serverId, roleId);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(ResourceUtil.getLayoutId(getActivity(), "fragment_card"), container, false);
        cardNoInput = (EditText) view.findViewById(ResourceUtil.getId(getActivity(), "card_no"));
        cardPwdInput = (EditText) view.findViewById(ResourceUtil.getId(getActivity(), "card_pwd"));
        payButton = (Button) view.findViewById(ResourceUtil.getId(getActivity(), "start_pay"));
        summaryTitle = (TextView) view.findViewById(ResourceUtil.getId(getActivity(), "summary_title"));
        summaryView = (TextView) view.findViewById(ResourceUtil.getId(getActivity(), "summary"));
        return view;
    }

    /**
     * Subclasses send the card and order details to their payment gate here.
     */
    protected abstract void submitCard(String product, float amount, String extraInfo, String cardNo, String cardPwd, String serverId, String roleId);
}
