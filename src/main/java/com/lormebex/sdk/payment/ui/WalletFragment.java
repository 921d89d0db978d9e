/*
 * Wallet payment screen base that inflates the amount-choice layout and sends the chosen payment
 * through the subclass's submitPayment when pay is tapped.
 */
package com.lormebex.sdk.payment.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.lormebex.sdk.util.ResourceUtil;

public abstract class WalletFragment extends AmountFragment {
    protected Button payButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(ResourceUtil.getLayoutId(getActivity(), "fragment_wallet_amount_choice"), container, false);
        // Binding must happen here, before super.onActivityCreated runs initAmount, which writes
        // to these views.
        bindViews(view);
        payButton = (Button) view.findViewById(ResourceUtil.getId(getActivity(), "pay"));
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        // The parent call loads payment and extras before the click handler can pass them on.
        super.onActivityCreated(savedInstanceState);
        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selected amount is not passed, so subclasses read selectedAmount themselves.
                submitPayment(getActivity(), payment, extras);
            }
        });
    }
}
