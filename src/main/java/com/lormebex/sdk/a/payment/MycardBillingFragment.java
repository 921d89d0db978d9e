/*
 * Billing screen with two drop-down pickers, one for factory and one for product. On activity
 * creation it reads the payment and the payInfo bundle from its arguments, then fetches the
 * factory list from /v1/pay/mycard_billing_info.do. The first factory is shown and its products
 * are fetched from the same endpoint. Picking another factory reloads the products, and picking a
 * product stores it in selectedProduct. The pay button posts the chosen product's price and id to
 * /p/pay.do instead of the amount passed in. Every network call runs in a NetTask, and its result
 * is applied in onPostExecute.
 */
package com.lormebex.sdk.a.payment;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lormebex.sdk.ApiKeys;
import com.lormebex.sdk.GumpSDK;
import com.lormebex.sdk.NetTask;
import com.lormebex.sdk.PaymentActivity;
import com.lormebex.sdk.adapter.OptionAdapter;
import com.lormebex.sdk.bean.FactoryInfo;
import com.lormebex.sdk.bean.Payment;
import com.lormebex.sdk.bean.ProductInfo;
import com.lormebex.sdk.json.JsonArray;
import com.lormebex.sdk.json.JsonResponse;
import com.lormebex.sdk.net.api.ApiClient;
import com.lormebex.sdk.net.api.ApiResponse;
import com.lormebex.sdk.payment.ui.BasePayFragment;
import com.lormebex.sdk.util.ResourceUtil;

import java.util.ArrayList;
import java.util.List;

public class MycardBillingFragment extends BasePayFragment {

    private TextView introText;
    /**
     * Gateway whose id is reported and sent as subPayGateId. It is filled from the arguments in
     * onActivityCreated, so it is null before then.
     */
    protected Payment payment;
    private RelativeLayout cardChoice;
    private TextView cardText;
    private ImageView cardArrow;
    private RelativeLayout amountChoice;
    private TextView amountText;
    private ImageView amountArrow;
    protected TextView summaryTitle;
    private Button payButton;
    protected String extraInfo;
    /**
     * Read from payInfo, but pay sends selectedProduct.price as the amount instead.
     */
    protected Float amount;
    protected String product;
    protected String serverId;
    protected String roleId;
    /**
     * Built on the first non-empty product list and reused after that. Later lists only replace
     * the adapter's items.
     */
    private PopupWindow productPopup;
    /**
     * Built only when it is still null, on the first factory list that arrives.
     */
    private PopupWindow factoryPopup;
    /**
     * Kept so that a new product list can be swapped into the existing popup without rebuilding
     * it.
     */
    private OptionAdapter productAdapter;
    /**
     * Null until a product list loads, and set back to null when a load fails or returns no rows.
     * pay returns early while it is null.
     */
    protected ProductInfo selectedProduct;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Views are found by name through ResourceUtil, so the layout must define intro,
        // summary_title, pay, card_choice, tv_card, amount_choice, tv_amount and arrow_tag.
        View view = inflater.inflate(
                ResourceUtil.getLayoutId(getActivity(), "fragment_billing"), container,
                false);

        introText = (TextView) view.findViewById(ResourceUtil.getId(getActivity(),
                "intro"));
        summaryTitle = (TextView) view.findViewById(ResourceUtil.getId(
                getActivity(), "summary_title"));
        payButton = (Button) view.findViewById(ResourceUtil.getId(getActivity(),
                "pay"));

        cardChoice = (RelativeLayout) view.findViewById(ResourceUtil.getId(
                getActivity(), "card_choice"));
        cardText = (TextView) view.findViewById(ResourceUtil.getId(getActivity(),
                "tv_card"));
        // Both choice rows contain a view with id arrow_tag, so each arrow is looked up inside its
        // own row. A lookup over the whole view would find the same arrow both times.
        cardArrow = (ImageView) cardChoice.findViewById(ResourceUtil.getId(
                getActivity(), "arrow_tag"));
        amountChoice = (RelativeLayout) view.findViewById(ResourceUtil.getId(
                getActivity(), "amount_choice"));
        amountText = (TextView) view.findViewById(ResourceUtil.getId(getActivity(),
                "tv_amount"));
        amountArrow = (ImageView) amountChoice.findViewById(ResourceUtil.getId(
                getActivity(), "arrow_tag"));

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The arguments must hold a payment parcelable and a payInfo bundle, because both are
        // dereferenced below without checks.
        Bundle args = getArguments();
        payment = args.getParcelable(ApiKeys.Params.payment);
        final Bundle payInfo = args.getBundle(ApiKeys.Params.payInfo);
        // Bundle.getFloat gives 0 when the key is absent.
        amount = payInfo.getFloat(ApiKeys.Params.amount);
        product = payInfo.getString(ApiKeys.Params.product);
        extraInfo = payInfo.getString(ApiKeys.Params.extraInfo);
        serverId = payInfo.getString(ApiKeys.Params.serverId);
        roleId = payInfo.getString(ApiKeys.Params.roleId);

        introText.setText(payment.getSummary(getActivity()));
        ((PaymentActivity) getActivity()).setTitleText(ResourceUtil.getString(
                getActivity(), "title_mycard_billing"));
        summaryTitle.setText(ResourceUtil.getString(getActivity(),
                "summary_title"));
        // The click passes payment and payInfo to pay, which checks selectedProduct itself.
        payButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                pay(getActivity(), payment, payInfo);
            }
        });

        // Starts the chain of factory list, then the first factory's products. Until that chain
        // completes, pay has no product and does nothing.
        loadFactories();
    }

    private void loadFactories() {
        new NetTask<Void, Void, List>(getActivity()) {

            @Override
            protected List doInBackground(Void... params) {
                ApiClient client = ApiClient.getInstance(getActivity());
                // Only appId is sent. The reply's data must hold a JSON array named Table whose
                // rows carry FactoryServiceID and FactoryName.
                ApiResponse ret = client.path("/v1/pay/mycard_billing_info.do")
                        .param(ApiKeys.Params.appId, GumpSDK.appId).execute();

                if (ret != null) {
                    try {
                        JsonArray array = ret
                                .getData().getJsonArray("Table");
                        // A missing Table array, a null reply or any exception while parsing gives
                        // null. onPostExecute treats null the same as an empty list.
                        if (array != null) {
                            List factories = new ArrayList();
                            for (int i = 0; i < array.length(); i++) {
                                JsonResponse o = array.getObject(i);
                                FactoryInfo fac = new FactoryInfo();
                                fac.id = o
                                        .getString("FactoryServiceID");
                                fac.name = o
                                        .getString("FactoryName");
                                factories.add(fac);
                            }
                            return factories;
                        } else {
                            return null;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(List result) {
                // On null or empty nothing changes: cardChoice gets no click listener and
                // selectedProduct stays null, so pay stays inert.
                if (result != null && !result.isEmpty()) {
                    showFactories(result);
                }
                super.onPostExecute(result);
            }
        } .startIfOnline();
    }

    private void showFactories(final List list) {
        // The first factory is preselected, and its products are loaded at the end of this method,
        // so the screen fills without a tap.
        final FactoryInfo factory = (FactoryInfo) list.get(0);
        cardText.setText(factory.name);

        if (factoryPopup == null) {
            ListView lv = new ListView(getActivity());
            // The popup takes the current width of cardChoice and wraps its height to the list.
            factoryPopup = new PopupWindow(lv, cardChoice.getWidth(),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            final OptionAdapter adapter = new OptionAdapter(getActivity(), list);
            lv.setAdapter(adapter);
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> p, View v, int pos,
                        long id) {
                    // The tapped factory replaces the label and starts a new product load. That
                    // load either selects that factory's first product or clears the selection.
                    FactoryInfo fac = (FactoryInfo) p.getAdapter().getItem(pos);
                    cardText.setText(fac.getLabel());
                    factoryPopup.dismiss();
                    loadProducts(fac.id);
                }
            });
            // Runs on every dismissal, whether after a pick, the back key or a touch outside, and
            // turns the arrow back down.
            factoryPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {

                @Override
                public void onDismiss() {
                    cardArrow.setImageResource(ResourceUtil.getDrawableId(getActivity(),
                            "ic_arrow_down"));
                }
            });
            // A background drawable is set together with focusable and outside-touchable so that
            // outside touches and the back key close the popup. On older platform versions
            // PopupWindow ignores outside touches when it has no background.
            factoryPopup.setBackgroundDrawable(new BitmapDrawable());
            factoryPopup.setFocusable(true);
            factoryPopup.setOutsideTouchable(true);
        }

        // Set again on each call, replacing any earlier listener on the row.
        cardChoice.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                factoryPopup.showAsDropDown(cardChoice);
                cardArrow.setImageResource(ResourceUtil.getDrawableId(getActivity(),
                        "ic_arrow_up"));
            }
        });

        loadProducts(factory.id);
    }

    /**
     * Pays for selectedProduct. If no product list has loaded yet, selectedProduct is null and
     * nothing is sent. The activity and payment parameters are not used in the request
     * itself, which uses this.payment.
     */
    protected void pay(final FragmentActivity activity, final Payment payment,
            final Bundle args) {
        if (selectedProduct == null) {
            return;
        }
        // Reported only after the null check, so a tap made before any product has loaded is
        // neither reported nor sent.
        reportSubmitPay(this.payment.id + "");
        new NetTask<Void, Void, ApiResponse>(getActivity()) {

            @Override
            protected ApiResponse doInBackground(Void... voids) {
                ApiClient client = ApiClient.getInstance(getActivity());
                // amount and serviceId come from the chosen product. For example, a row with Price
                // 150 sends amount 150 whatever payInfo held. product, serverId, roleId and
                // extraInfo still come from payInfo.
                ApiResponse ret = client.path("/p/pay.do")
                        .param(ApiKeys.Params.appId, GumpSDK.appId)
                        .param(ApiKeys.Params.appKey, GumpSDK.appKey)
                        .param(ApiKeys.Params.from, "sdk")
                        .param(ApiKeys.Params.userId, GumpSDK.payTag)
                        .param(ApiKeys.Params.serverId, serverId)
                        .param(ApiKeys.Params.roleId, roleId)
                        .param(ApiKeys.Params.product, product)
                        .param(ApiKeys.Params.amount, selectedProduct.price)
                        .param(ApiKeys.Params.extraInfo, extraInfo)
                        .param(ApiKeys.Params.subPayGateId, MycardBillingFragment.this.payment.id)
                        .param(ApiKeys.Params.channelId, GumpSDK.channelId)
                        .param(ApiKeys.Params.serviceId, selectedProduct.productId)
                        .execute();

                return ret;
            }

            @Override
            protected void onPostExecute(ApiResponse result) {
                // Uses the activity captured when pay was called, not a fresh getActivity() call.
                handlePayResponse(activity, result, extraInfo, true);
                super.onPostExecute(result);
            }
        } .startIfOnline();
    }

    /**
     * Asks the same endpoint as the factory list, this time keyed by FactoryServiceID. Each row
     * maps to a product with an integer price. A failure gives null and clears the selection,
     * so no product of another factory is paid.
     */
    private void loadProducts(final String factory) {
        new NetTask<Void, Void, List>(getActivity()) {

            @Override
            protected List doInBackground(Void... params) {
                ApiClient client = ApiClient.getInstance(getActivity());
                // No appId is sent here, only the factory id.
                ApiResponse ret = client.path("/v1/pay/mycard_billing_info.do")
                        .param("FactoryServiceID", factory).execute();

                if (ret != null) {
                    try {
                        JsonArray array = ret
                                .getData().getJsonArray("Table");
                        if (array != null) {
                            // Rows are built in server order, and the first one becomes the
                            // default selection in showProducts.
                            List products = new ArrayList();
                            for (int i = 0; i < array.length(); i++) {
                                JsonResponse o = array.getObject(i);
                                ProductInfo pd = new ProductInfo();
                                pd.productId = o.getString("StoreProductServiceId");
                                pd.productName = o.getString("GameProductName");
                                pd.price = o.getInt("Price");
                                products.add(pd);
                            }
                            return products;
                        } else {
                            return null;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(List result) {
                if (result != null && !result.isEmpty()) {
                    showProducts(result);
                } else {
                    // Clearing the label and removing the row's click listener stops the previous
                    // factory's products from being shown or picked after a failed load.
                    selectedProduct = null;
                    amountText.setText("");
                    amountChoice.setOnClickListener(null);
                }
                super.onPostExecute(result);
            }
        } .startIfOnline();
    }

    private void showProducts(List list) {
        // The first product is selected at once, so pay works without the picker being opened. Its
        // productName is shown as the label.
        selectedProduct = (ProductInfo) list.get(0);
        amountText.setText(selectedProduct.productName);
        // The first list builds the popup. Later lists, after a factory change, reuse it and only
        // swap the adapter's items, then ask the list to redraw.
        if (productPopup == null) {
            ListView lv = new ListView(getActivity());
            productPopup = new PopupWindow(lv, amountChoice.getWidth(),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            productAdapter = new OptionAdapter(getActivity(), list);
            lv.setAdapter(productAdapter);
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> p, View v, int pos,
                        long id) {
                    ProductInfo product = (ProductInfo) p.getAdapter().getItem(
                            pos);
                    amountText.setText(product.getLabel());
                    // The tapped item becomes the product that pay sends. Its label comes from
                    // getLabel, while the preselected one shows productName.
                    selectedProduct = product;
                    productPopup.dismiss();
                }
            });
            productPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {

                @Override
                public void onDismiss() {
                    amountArrow
                            .setImageResource(ResourceUtil.getDrawableId(getActivity(),
                                    "ic_arrow_down"));
                }
            });
            productPopup.setBackgroundDrawable(new BitmapDrawable());
            productPopup.setFocusable(true);
            productPopup.setOutsideTouchable(true);
        } else {
            productAdapter.setItems(list);
            productAdapter.notifyDataSetChanged();
        }

        // Set again on each call, which also restores the listener after a failed load has removed
        // it.
        amountChoice.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                productPopup.showAsDropDown(amountChoice);
                amountArrow.setImageResource(ResourceUtil.getDrawableId(getActivity(),
                        "ic_arrow_up"));
            }
        });
    }
}
