/*
 * Pays through CodaSDK in two steps. submitPayment first asks the server at /v1/order/generate.do
 * for an order. On a reply with code 100000 it passes that order id to codaSDK.pay, together with
 * one item priced at selectedAmount and the merchant key and channel and product ids chosen for
 * the gateway. CodaSDK then calls back through the PaymentResultHandler methods, and both
 * handleClose and handleResult go to handlePayResult. merchantKey, the current ids and orderTag
 * are set in submitPayment and read by the later callbacks, so submitPayment must run first.
 */
package com.lormebex.sdk.a.payment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.codapayments.sdk.CodaSDK;
import com.codapayments.sdk.interfaces.PaymentResultHandler;
import com.codapayments.sdk.model.ItemInfo;
import com.codapayments.sdk.model.PayInfo;
import com.codapayments.sdk.model.PayResult;
import com.lormebex.sdk.ApiKeys.Params;
import com.lormebex.sdk.GumpSDK;
import com.lormebex.sdk.NetTask;
import com.lormebex.sdk.json.JsonResponse;
import com.lormebex.sdk.bean.Payment;
import com.lormebex.sdk.net.api.ApiClient;
import com.lormebex.sdk.net.api.ApiResponse;
import com.lormebex.sdk.util.ResourceUtil;
import com.lormebex.sdk.payment.ui.WalletFragment;

import java.util.ArrayList;

public class CodaPayFragment extends WalletFragment implements PaymentResultHandler{

	private final String environment = "Production";
	private final String keyPrimary = "YOUR_CODA_API_KEY_1";
	private final String keySecondary = "YOUR_CODA_API_KEY_2";

	/**
	 * Each secondary or primary pair is chosen together by gateway id in submitPayment.
	 */
	private final short channelIdSecondary = 608;
	private final short productIdSecondary = 608;

	private final short channelIdPrimary = 702;
	private final short productIdPrimary = 702;

	private String merchantKey;
	private short currentChannelId;
	private short currentProductId;

	/**
	 * Holds the caller's extraInfo from submitPayment so handlePayResult can return it in the
	 * result Intent.
	 */
	private String orderTag;

	@Override
	protected void submitPayment(final Context context, final Payment payment,
			Bundle extras) {
		reportSubmitPay(payment.id + "");
		final String product = extras.getString(Params.product);
		orderTag = extras.getString(Params.extraInfo);
		final String serverId = extras.getString(Params.serverId);
		final String roleId = extras.getString(Params.roleId);

		// Gateway 1020000 selects the primary key with the 702 ids; gateway 1019000 selects the
		// secondary key with the 608 ids.
		if(payment.id == 1020000){
			merchantKey = keyPrimary;
			currentChannelId = channelIdPrimary;
			currentProductId = productIdPrimary;
		}

		if(payment.id == 1019000){
			merchantKey = keySecondary;
			currentChannelId = channelIdSecondary;
			currentProductId = productIdSecondary;
		}

		new NetTask<Void, Void, ApiResponse>(context) {
			@Override
			protected ApiResponse doInBackground(Void... params) {
				ApiClient client = ApiClient.getInstance(context);

				// selectedAmount is inherited from WalletFragment and is reused as the item price
				// in the pay call, so the order and the payment carry the same amount.
				return client.path("/v1/order/generate.do")
						.param(Params.appId, GumpSDK.appId)
						.param(Params.appKey, GumpSDK.appKey)
						.param(Params.userId, GumpSDK.payTag)
						.param(Params.serverId, serverId)
						.param(Params.roleId, roleId)
						.param(Params.product, product)
						.param(Params.amount, selectedAmount)
						.param(Params.extraInfo, orderTag)
						.param("payType","coda")
						.param(Params.subPayGateId, payment.id)
						.param(Params.channelId, GumpSDK.channelId).execute();
			}

			@Override
			protected void onPostExecute(ApiResponse response) {
				if(response!=null){
					Log.d("CodaFragment", "result:"+response.getBody());

					JsonResponse result = response.getData();
					// Only code 100000 reaches CodaSDK; a null response, a missing body or any
					// other code shows the pay_error toast instead.
					if(result!=null && result.getInt("code") == 100000) {
						String orderId = result.getObject("data").getString(Params.orderId);

						// This class implements PaymentResultHandler, and handleClose and
						// handleResult below are its callbacks for this payment.
						CodaSDK codaSDK = CodaSDK.getInstance(getActivity(), CodaPayFragment.class);
						ArrayList<ItemInfo> items = new ArrayList<ItemInfo>();
						// A single item whose id and name are both the product string, priced at
						// selectedAmount, with 0 as the last field.
						items.add(new ItemInfo(product, product, selectedAmount, (short) 0));
						codaSDK.pay(new PayInfo(merchantKey, orderId, currentChannelId, currentProductId, environment, items));
					} else {
						Toast.makeText(context, ResourceUtil.getString(context, "pay_error"), Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(context, ResourceUtil.getString(context, "pay_error"), Toast.LENGTH_SHORT).show();
				}
				super.onPostExecute(response);
			}
		}.startIfOnline();
	}


	@Override
	public void handleClose(PayResult payResult) {
		Log.d("CodaFragment", "handle close,"+payResult.getResultDesc());
		handlePayResult(payResult);
	}

	@Override
	public void handleResult(PayResult payResult) {
		Log.d("CodaFragment", "handle Result,"+payResult.getResultDesc());
		handlePayResult(payResult);
	}

	/**
	 * On success the activity finishes with RESULT_OK and an Intent carrying code 100000, the
	 * SDK's description and order id, and orderTag. Any other code shows a toast and leaves the
	 * screen open so the user can try again.
	 */
	private void handlePayResult(PayResult payResult) {
		if(payResult.getResultCode() == 0) { //result code 0=success;
			Intent data = new Intent();
			data.putExtra(Params.code, 100000);
			data.putExtra(Params.msg, payResult.getResultDesc());
			data.putExtra(Params.orderId, payResult.getOrderId());
			data.putExtra(Params.extraInfo, orderTag);
			getActivity().setResult(Activity.RESULT_OK, data);
			getActivity().finish();
		}else if(getActivity()!=null) {
			Toast.makeText(getActivity(), ResourceUtil.getString(getActivity(), "pay_error"), Toast.LENGTH_SHORT).show();
		}
	}
}
