/*
 * Base for payment screens where the user picks an amount from the payment's ratio list before
 * paying. onActivityCreated reads the payment and extras from the fragment arguments, then
 * initAmount shows the first ratio as the default and wires a drop-down list of all ratios.
 * Subclasses must call bindViews on their inflated content before onActivityCreated runs, because
 * initAmount writes to those views. Picking a list entry updates the shown text and
 * selectedAmount, which subclasses read together with payment and extras in their submitPayment.
 */
package com.lormebex.sdk.payment.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.graphics.drawable.BitmapDrawable;

import com.lormebex.sdk.ApiKeys;
import com.lormebex.sdk.bean.Payment;
import com.lormebex.sdk.bean.Ratio;
import com.lormebex.sdk.adapter.OptionAdapter;
import com.lormebex.sdk.util.ResourceUtil;

public abstract class AmountFragment extends BasePayFragment {
    private TextView introView;
    RelativeLayout amountLayout;
    TextView amountText;
    ImageView arrowView;
    PopupWindow amountPopup;

    protected Payment payment;
    protected Bundle extras;
    /**
     * Amount of the ratio currently shown; it starts as the first ratio's amount and changes on
     * each list pick.
     */
    protected float selectedAmount;
    protected TextView summaryTitle;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle args = getArguments();
        payment = args.getParcelable(ApiKeys.Params.payment);
        extras = args.getBundle(ApiKeys.Params.payInfo);

        initAmount();
    }

    protected abstract void submitPayment(Context context, Payment payment, Bundle extras);

    /**
     * Needs payment.ratios to be non-empty, since the first entry is taken as the default.
     */
    protected void initAmount() {
        introView.setText(payment.getSummary(getActivity()));
        Ratio defaultRatio = payment.ratios.get(0);
        // Shown as the amount followed directly by the unit, with no separator.
        amountText.setText(defaultRatio.amount + defaultRatio.unit);
        selectedAmount = defaultRatio.amount;

        amountLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The popup and its listeners are built on the first click only and reused
                // afterwards.
                if (amountPopup == null) {
                    ListView listView = new ListView(getActivity());
                    // The width is the amount row's width at the first click, so later size
                    // changes of the row do not reach the popup.
                    amountPopup = new PopupWindow(listView, amountLayout.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
                    listView.setAdapter(new OptionAdapter(getActivity(), payment.ratios));
                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // The entry is read back from the adapter by position, so it matches
                            // the order of payment.ratios given to OptionAdapter.
                            Ratio ratio = (Ratio) parent.getAdapter().getItem(position);
                            amountText.setText(ratio.amount + ratio.unit);
                            selectedAmount = ratio.amount;
                            // Dismissing here also runs the dismiss listener, which turns the
                            // arrow back down.
                            amountPopup.dismiss();
                        }
                    });
                    amountPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                        @Override
                        public void onDismiss() {
                            // Runs on every dismissal, whether from picking an entry or from an
                            // outside tap, so the arrow always returns to down.
                            arrowView.setImageResource(ResourceUtil.getDrawableId(getActivity(), "ic_arrow_down"));
                        }
                    });
                    // 设置好参数之后再show
                    amountPopup.setBackgroundDrawable(new BitmapDrawable());
                    // A focusable, outside-touchable popup with a background closes on an outside
                    // tap or Back, which still goes through the dismiss listener.
                    amountPopup.setFocusable(true);
                    amountPopup.setOutsideTouchable(true);
                }
                amountPopup.showAsDropDown(amountLayout);
                // The arrow points up while the list is open and is reset only by the dismiss
                // listener.
                arrowView.setImageResource(ResourceUtil.getDrawableId(getActivity(), "ic_arrow_up"));
            }
        });
    }

    /**
     * View ids are looked up by name through ResourceUtil, so the layout must define intro,
     * summary_title, amount_choice, tv_amount and arrow_tag.
     */
    protected void bindViews(View content) {
        introView = (TextView) content.findViewById(ResourceUtil.getId(getActivity(), "intro"));
        summaryTitle = (TextView) content.findViewById(ResourceUtil.getId(getActivity(), "summary_title"));
        amountLayout = (RelativeLayout) content.findViewById(ResourceUtil.getId(getActivity(), "amount_choice"));
        amountText = (TextView) content.findViewById(ResourceUtil.getId(getActivity(), "tv_amount"));
        arrowView = (ImageView) content.findViewById(ResourceUtil.getId(getActivity(), "arrow_tag"));
    }
}
