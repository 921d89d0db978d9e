/*
 * Shows the payment methods the server returns for GumpSDK.appId and GumpSDK.channelId, and swaps
 * in the screen of the one picked. onCreateView inflates the layout and keeps the list.
 * onActivityCreated sets the host's title and runs a NetTask whose background step fetches and
 * parses the methods, after which showPayments fills the list. The host must be a PaymentActivity
 * with a view named container, and the fragment's arguments must hold the payInfo Bundle that each
 * method screen receives.
 */
package com.lormebex.sdk.a.payment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lormebex.sdk.ApiKeys.Params;
import com.lormebex.sdk.GumpSDK;
import com.lormebex.sdk.NetTask;
import com.lormebex.sdk.PaymentActivity;
import com.lormebex.sdk.bean.Payment;
import com.lormebex.sdk.json.JsonArray;
import com.lormebex.sdk.json.JsonResponse;
import com.lormebex.sdk.net.api.ApiClient;
import com.lormebex.sdk.parser.ResponseParser;
import com.lormebex.sdk.util.ResourceUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the payment methods the server offers for this app; a pick opens that method's screen
 * (named by payment.ui in this package) with the payment and the payInfo arguments.
 */
public class PayFragment extends Fragment {
	private ListView payList;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(ResourceUtil.getLayoutId(getActivity(), "fragment_pay"), container, false);
		payList = (ListView) view.findViewById(ResourceUtil.getId(getActivity(), "pay_list"));
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		((PaymentActivity) getActivity()).setTitleText(ResourceUtil.getString(getActivity(), "title_pay"));
		new NetTask<Void, Void, List<Payment>>(getActivity()) {
			@Override
			protected List<Payment> doInBackground(Void... params) {
				JsonResponse result = ApiClient.getInstance(getActivity()).path("/v1/pay/payments.do")
						.param(Params.appId, GumpSDK.appId)
						.param(Params.channelId, GumpSDK.channelId)
						.execute().getData();
				List<Payment> payments = new ArrayList<Payment>();
				// A failed request, a body that isn't JSON, or an answer without data or payments
				// all give an empty list rather than an error.
				JsonArray array = result == null || result.getObject("data") == null ? null
						: result.getObject("data").getJsonArray("payments");
				for (int i = 0; array != null && i < array.length(); i++) {
					payments.add(ResponseParser.parsePayment(array.getObject(i)));
				}
				return payments;
			}

			@Override
			protected void onPostExecute(List<Payment> payments) {
				showPayments(payments);
				super.onPostExecute(payments);
			}
		}.startIfOnline();
	}

	private void showPayments(final List<Payment> payments) {
		List<String> titles = new ArrayList<String>();
		for (Payment payment : payments) {
			// titles is built in the order of payments, so a clicked position indexes the same
			// Payment.
			titles.add(payment.getTitle(getActivity()));
		}
		payList.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, titles));
		payList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Payment payment = payments.get(position);
				Bundle args = new Bundle();
				args.putParcelable(Params.payment, payment);
				args.putBundle(Params.payInfo, getArguments().getBundle(Params.payInfo));
				// The method's screen is the class named by payment.ui in this package, so ui
				// "Easy2PayFragment" instantiates com.lormebex.sdk.a.payment.Easy2PayFragment.
				// addToBackStack lets Back return to this list.
				getFragmentManager().beginTransaction().addToBackStack(null)
						.replace(ResourceUtil.getId(getActivity(), "container"),
								Fragment.instantiate(getActivity(), "com.lormebex.sdk.a.payment." + payment.ui, args))
						.commit();
			}
		});
	}
}
