/*
 * Offers three payment routes on one screen. The money, bank and cash buttons each call
 * submitPayment with the base payment or its bankPayment or cashPayment, and all three share the
 * inherited extras. submitPayment posts the order to /p/pay.do. When the reply has code 100000 and
 * a non-empty url, it records a result on the activity and swaps in a WebPayFragment that loads
 * that url; any other non-null reply shows the pay_error toast. Views are found in onCreateView
 * and handlers attached in onActivityCreated, so the buttons exist before they get listeners.
 */
package com.lormebex.sdk.a.payment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.lormebex.sdk.ApiKeys.Params;
import com.lormebex.sdk.GumpSDK;
import com.lormebex.sdk.NetTask;
import com.lormebex.sdk.PaymentActivity;
import com.lormebex.sdk.json.JsonResponse;
import com.lormebex.sdk.bean.Payment;
import com.lormebex.sdk.net.api.ApiClient;
import com.lormebex.sdk.net.api.ApiResponse;
import com.lormebex.sdk.util.ResourceUtil;
import com.lormebex.sdk.payment.ui.AmountFragment;

public class YandexPayFragment extends AmountFragment {
	private Button moneyButton, bankButton, cashButton;

	@Override
	protected void submitPayment(final Context context, final Payment payment,
			Bundle extras) {
		// The reported id belongs to the Payment argument, so each button reports its own route.
		reportSubmitPay(payment.id + "");


		final String product = extras.getString(Params.product);
		final String serverId = extras.getString(Params.serverId);
		final String roleId = extras.getString(Params.roleId);
		final String extraInfo = extras.getString(Params.extraInfo);

		new NetTask<Void, Void, ApiResponse>(getActivity()) {
			@Override
			protected ApiResponse doInBackground(Void... params) {
				ApiClient client = ApiClient.getInstance(getActivity());

				// Inside this task, payment is the method parameter, not the inherited field, so
				// the bank or cash gateway id is what goes out as subPayGateId.
				return client
						.path("/p/pay.do")
						.param(Params.appId, GumpSDK.appId)
						.param(Params.appKey, GumpSDK.appKey)
						.param(Params.from, "sdk")
						.param(Params.userId, GumpSDK.payTag)
						.param(Params.serverId, serverId)
						.param(Params.roleId, roleId)
						.param(Params.product, product)
						.param(Params.amount, selectedAmount)
						.param(Params.extraInfo, extraInfo)
						.param(Params.subPayGateId, payment.id)
						.param(Params.channelId, GumpSDK.channelId)
						.execute();

			}

			@Override
			protected void onPostExecute(ApiResponse response) {
				// A null response goes straight to super.onPostExecute with no toast.
				if (response != null) {
					Log.d("YandexFragment result:", response.getBody() + "");
					JsonResponse result = response.getData();
					if (result != null && result.getInt("code") == 100000) {
						String url = result.getString("url");
						int orderId = result.getInt(Params.oid);
						// An empty url falls through to the error toast even when the code is
						// 100000.
						if (!TextUtils.isEmpty(url)) {

							showResultFragment(orderId, result.getString(Params.extraInfo), url);
							// This early return still calls super.onPostExecute, just as the path
							// below does.
							super.onPostExecute(response);
							return;
						}
					}
					Toast.makeText(getActivity(),
							ResourceUtil.getString(getActivity(), "pay_error"),
							Toast.LENGTH_SHORT).show();
				}
				super.onPostExecute(response);
			}
		}.startIfOnline();
	}

	/**
	 * The result is set before the web page opens, with code 3, the message Return back, the order
	 * id and extraInfo, so that data is what the caller receives when the activity later finishes.
	 */
	private void showResultFragment(int orderId, String extraInfo, String url) {
		Intent data = new Intent();
		data.putExtra(Params.code, 3);
		data.putExtra(Params.msg, "Return back");
		data.putExtra(Params.orderId, orderId);
		data.putExtra(Params.extraInfo, extraInfo);
		getActivity().setResult(Activity.RESULT_OK, data);

		FragmentTransaction ft = getFragmentManager().beginTransaction();
		// The back stack entry lets Back return from the web page to this screen.
		ft.addToBackStack(null);
		WebPayFragment yandexWeb = new WebPayFragment();

		Bundle bd = new Bundle();
		bd.putString(Params.url, url);
		yandexWeb.setArguments(bd);

		// The web page replaces whatever fills the container view; WebPayFragment reads the url
		// from these arguments in onActivityCreated.
		ft.replace(ResourceUtil.getId(getActivity(), "container"), yandexWeb)
				.commit();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View contentView = inflater.inflate(
				ResourceUtil.getLayoutId(getActivity(), "fragment_yandex"), container,
				false);

		// bindViews is inherited and runs on the same layout before the three buttons are looked
		// up.
		bindViews(contentView);
		moneyButton = (Button) contentView.findViewById(ResourceUtil.getId(
				getActivity(), "money"));
		bankButton = (Button) contentView.findViewById(ResourceUtil.getId(
				getActivity(), "bank"));
		cashButton = (Button) contentView.findViewById(ResourceUtil.getId(
				getActivity(), "cash"));

		return contentView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		moneyButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// payment and extras here are the inherited fields; the bank and cash buttons pass
				// the sub-payments of the same payment.
				submitPayment(getActivity(), payment, extras);
			}
		});

		bankButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				submitPayment(getActivity(), payment.bankPayment, extras);
			}
		});

		cashButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				submitPayment(getActivity(), payment.cashPayment, extras);
			}
		});

		((PaymentActivity) getActivity()).setTitleText(payment
				.getTitle(getActivity()));

		// summaryTitle is inherited and is relabelled after the title is set.
		summaryTitle.setText(ResourceUtil.getString(getActivity(), "summary_title"));
	}
}
