/*
 * Lets the user pick one of up to six preset amounts from payment.ratios and buys the matching
 * Google Play in-app product through IabHelper. onActivityCreated reads the payment and payInfo
 * bundles, fills the radio buttons, wires the pay button and starts helper setup, which then
 * checks the inventory. Pressing pay generates a server order, launchPurchase opens the purchase
 * flow with the order id as extra data, and purchaseListener sends the purchase to the server,
 * consumes it and returns a result to the activity. The static iabHelper is shared by all
 * listeners; onDestroy disposes it and sets it to null, which they check, and onActivityResult
 * must forward results to it for the flow to finish.
 */
package com.lormebex.sdk.a.payment;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import com.lormebex.sdk.ApiKeys.Params;
import com.lormebex.sdk.GumpSDK;
import com.lormebex.sdk.NetTask;
import com.lormebex.sdk.PaymentActivity;
import com.lormebex.sdk.bean.Payment;
import com.lormebex.sdk.bean.Ratio;
import com.lormebex.sdk.json.JsonResponse;
import com.lormebex.sdk.net.api.ApiClient;
import com.lormebex.sdk.net.api.ApiResponse;
import com.lormebex.sdk.payment.ui.BasePayFragment;
import com.lormebex.sdk.util.ResourceUtil;
import com.lormebex.sdk.view.RadioGroup;
import com.inapp.billing.iab.util.IabHelper;
import com.inapp.billing.iab.util.IabResult;
import com.inapp.billing.iab.util.Inventory;
import com.inapp.billing.iab.util.Purchase;

import java.util.List;

public class GooglePayFragment extends BasePayFragment {
        /**
         * Replaced by payment.publicKey in onActivityCreated before the helper is built with it.
         */
        private String publicKey="";
	private RadioGroup choiceGroup;
	private Button payButton;
	private TextView introText;
	/**
	 * Parallel to choiceNames and to payment.ratios: index i of each describes the same choice, so
	 * at most the first six ratios can be offered.
	 */
	private RadioButton[] choiceButtons=new RadioButton[6];
	private String[] choiceNames={"choice1","choice2","choice3","choice4","choice5","choice6"};
	private Payment payment;

	private String extraInfo;
	/**
	 * Set when an order is generated and later returned by verifyPurchase; a new order replaces
	 * it.
	 */
	private String orderId;
	
	// The helper object
    public static IabHelper iabHelper;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(ResourceUtil.getLayoutId(getActivity(), "fragment_gp"), container, false);
		choiceGroup = (RadioGroup)v.findViewById(ResourceUtil.getId(getActivity(), "choices"));
		payButton = (Button)v.findViewById(ResourceUtil.getId(getActivity(), "pay"));
		introText = (TextView)v.findViewById(ResourceUtil.getId(getActivity(), "intro"));
		for(int i=0;i<choiceButtons.length;i++){
			// Each choiceNames entry is looked up by name in fragment_gp; findViewById returns
			// null for a name missing from the layout.
			choiceButtons[i]= (RadioButton)v.findViewById(ResourceUtil.getId(getActivity(), choiceNames[i]));
		}

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Bundle params=getArguments();
		// Both the payment parcelable and the payInfo bundle must be in the arguments, since their
		// fields are read at once.
		payment=params.getParcelable(Params.payment);
		publicKey=payment.publicKey;

		Bundle payInfo=params.getBundle(Params.payInfo);
		float amount=payInfo.getFloat(Params.amount);
		this.extraInfo=payInfo.getString(Params.extraInfo);
		final String serverId=payInfo.getString(Params.serverId);
		final String roleId=payInfo.getString(Params.roleId);

		((PaymentActivity)getActivity()).setTitleText(ResourceUtil.getString(getActivity(), "title_gp"));
		if(payment.ratios!=null&&!payment.ratios.isEmpty()){
			int len=choiceButtons.length;
			for(int i=0;i<len;i++){
				if(i<payment.ratios.size()){
					Ratio r=payment.ratios.get(i);
					choiceButtons[i].setText(r.amount+" "+payment.currency);
					// Exact equality decides the preselection; if several ratios match the
					// incoming amount, the last one sets both the intro text and the checked
					// button.
					if(r.amount==amount){
						introText.setText(r.quantity+""+r.name);
                        choiceGroup.check(choiceButtons[i].getId());
					}
				}else{
					// INVISIBLE keeps the space of unused buttons: with four ratios, choice5 and
					// choice6 are hidden but still take up room.
					choiceButtons[i].setVisibility(View.INVISIBLE);
				}
			}
		}else{
			// Without ratios the whole choice group is removed from the layout.
			choiceGroup.setVisibility(View.GONE);
		}

		// Maps the checked id back to its ratio by position, choice1 to index 0 up to choice6 to
		// index 5, and shows that ratio's quantity and name.
		choiceGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					Ratio r=null;
					if(checkedId==ResourceUtil.getId(getActivity(), "choice1")){
						r = payment.ratios.get(0);
					}else if(checkedId==ResourceUtil.getId(getActivity(), "choice2")){
						r = payment.ratios.get(1);
					}else if(checkedId==ResourceUtil.getId(getActivity(), "choice3")){
						r = payment.ratios.get(2);
					}else if(checkedId==ResourceUtil.getId(getActivity(), "choice4")){
						r = payment.ratios.get(3);
					}else if(checkedId==ResourceUtil.getId(getActivity(), "choice5")){
						r = payment.ratios.get(4);
					}else if(checkedId==ResourceUtil.getId(getActivity(), "choice6")){
						r = payment.ratios.get(5);
					}
					if(r!=null){
						introText.setText(r.quantity+""+r.name);
					}
				}
			});
		// The listener is attached first, so this default check of choice6 also updates the intro
		// text; -1 is taken as nothing checked after the amount matching above.
		if (choiceGroup.getCheckedRadioButtonId()==-1) {
			choiceGroup.check(ResourceUtil.getId(getActivity(), "choice6"));
		}
		// Finds which choiceNames index is checked and orders that ratio's productId at its
		// amount; if no listed button is checked, only the submit report happens.
		payButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					reportSubmitPay(payment.id+"");
					for(int i=0;i<choiceNames.length;i++){
						if(choiceGroup.getCheckedRadioButtonId()==ResourceUtil.getId(getActivity(), choiceNames[i])){
							Ratio r = payment.ratios.get(i);
							Log.d("GoogleFragment", "product "+r.productId+",price:"+r.amount);
							generateOrder(r.productId, extraInfo, r.amount,serverId,roleId);
							break;
						}
					}
				}
			});
		// A new helper is built with the payment's public key each time the activity is created;
		// setup finishes asynchronously in the listener below.
		iabHelper=new IabHelper(getActivity(),publicKey);
		iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				@Override
				public void onIabSetupFinished(IabResult result) {
					Log.d("GoogleFragment", "Setup finished.");
					if (!result.isSuccess()) {
						// Oh noes, there was a problem.
						Log.d("GoogleFragment", "Problem setting up in-app billing: " + result);
						return;
					}

					// Have we been disposed of in the meantime? If so, quit.
					if (iabHelper == null) return;

					// Query owned purchases so that leftover ones get consumed.
					Log.d("GoogleFragment", "Setup successful. Querying inventory.");
					// Continues in inventoryListener once the inventory is loaded.
					iabHelper.queryInventoryAsync(inventoryListener);
				}
			});
	}

	/**
	 * Parameters are final so the anonymous task can read them; the extraInfo parameter shadows
	 * the field but receives the same value from onClick.
	 */
	private void generateOrder(final String product,final String extraInfo,final float amount,final String serverId,final String roleId){
		Log.d("GoogleFragment", "amount:"+amount);
                new NetTask<Void, Void, ApiResponse>(getActivity()){
                    @Override
                    protected ApiResponse doInBackground(Void... params) {
                            // payType is fixed to "gp"; userId is GumpSDK.payTag and subPayGateId
                            // is the payment's id, as in the other payment fragments' order calls.
                            return ApiClient.getInstance(getActivity()).path("/v1/order/generate.do")
                                    .param(Params.appId,GumpSDK.appId)
                                    .param(Params.appKey,GumpSDK.appKey)
                                    .param(Params.product,product)
                                    .param(Params.extraInfo, extraInfo)
                                    .param("payType", "gp")
                                    .param(Params.userId, GumpSDK.payTag)
                                    .param(Params.amount, amount)
                                    .param(Params.serverId,serverId)
                                    .param(Params.roleId,roleId)
                                    .param(Params.subPayGateId,payment.id)
                                    .param(Params.channelId,GumpSDK.channelId)
                                    .execute();
                    }

                    @Override
                    protected void onPostExecute(ApiResponse response) {
                        if (response != null) {
                            Log.d("PaypalFragment",response.getBody()+"");
                            JsonResponse jsonResponse = response.getData();
                            // Any outcome other than code 100000 ends here with no message and no
                            // activity result.
                            if (jsonResponse != null && jsonResponse.getInt("code") == 100000) {
                                // Stored in the field before the purchase starts so verifyPurchase
                                // can return it later.
                                orderId=jsonResponse.getObject("data").getString("orderId");
                                launchPurchase(orderId,product);
                            }
                        }
                        super.onPostExecute(response);
                    }
                }.startIfOnline();
	}

	protected void launchPurchase(final String orderId,final String product){
		 // The request code 10001 ties the result to the handleActivityResult call in
		 // onActivityResult; the order id travels as the purchase's extra data.
		 iabHelper.launchPurchaseFlow(getActivity(), product, 10001,purchaseListener, orderId+"");
	}

	/**
	 * After setup, any owned purchases are consumed in one consumeAllAsync call; a failed query or
	 * an empty inventory ends with logging only.
	 */
	IabHelper.QueryInventoryFinishedListener inventoryListener = new IabHelper.QueryInventoryFinishedListener() {
			@Override
			public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
				Log.d("GoogleFragment", "Query inventory finished.");

				// Have we been disposed of in the meantime? If so, quit.
				if (iabHelper == null) return;

				// Is it a failure?
				if (result.isFailure()) {
					return;
				}

				Log.d("GoogleFragment", "Query inventory was successful.");

				List<Purchase> purchases=inventory.getAllPurchases();
				if(purchases!=null&&!purchases.isEmpty()){
					Log.d("GoogleFragment", "We have gas. Consuming it.");
					iabHelper.consumeAllAsync(purchases, consumeMultiListener);
					return;
				}

				Log.d("GoogleFragment", "Initial inventory query finished; enabling main UI.");
			}
		};

	 /**
	  * Assigned in an instance initializer; on success it starts server verification and
	  * consumption one after the other without waiting on either, while a failed purchase returns
	  * with no activity result.
	  */
	 IabHelper.OnIabPurchaseFinishedListener purchaseListener;
	 {
		 purchaseListener = new IabHelper.OnIabPurchaseFinishedListener() {
				 @Override
				 public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
					 Log.d("GoogleFragment", "Purchase finished: " + result + ", purchase: " + purchase);
					 
					 // if we were disposed of in the meantime, quit.
					 if (iabHelper == null) return;

					 if (result.isFailure()) {
						 return;
					 }
				 
				 Log.d("GoogleFragment", "Purchase successful.");
				 verifyPurchase(purchase);
					 iabHelper.consumeAsync(purchase, consumeListener);
			 }
			 };
	 }
	 
	 // Called when consumption is complete
	 IabHelper.OnConsumeFinishedListener consumeListener = new IabHelper.OnConsumeFinishedListener() {
			 @Override
			 public void onConsumeFinished(Purchase purchase, IabResult result) {
				 Log.d("GoogleFragment", "Consumption finished. Purchase: " + purchase + ", result: " + result);

				 // if we were disposed of in the meantime, quit.
				 if (iabHelper == null) return;

				 Log.d("GoogleFragment", "consume result:"+result);
			 }
		 };
		 
	// Called when multiple consumption is complete
	 IabHelper.OnConsumeMultiFinishedListener consumeMultiListener = new IabHelper.OnConsumeMultiFinishedListener() {

			 @Override
			 public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) {
				 for(IabResult result:results){
					 if(!result.isSuccess()){
						 Log.d("GoogleFragment", "comsume fail :"+result+","+result.getResponse());
					 }
				 }
				 Log.d("GoogleFragment", "multi purchases consumed");
			 }
		 };

		/**
		 * Sends the purchase's original JSON and signature to /v1/pay/gp.do; onPostExecute builds
		 * the result without reading the response, returning code 100000 with the stored orderId
		 * and extraInfo and then finishing the activity.
		 */
		private void verifyPurchase(final Purchase purchase){
            new NetTask<Void, Void, ApiResponse>(getActivity()) {

                @Override
                protected ApiResponse doInBackground(Void... arg0) {
                    return ApiClient.getInstance(getActivity()).path("/v1/pay/gp.do")
                            .param("appId", GumpSDK.appId)
                            .param("channelId",GumpSDK.channelId)
                            .param("purchase",purchase.getOriginalJson())
                            .param("sig",purchase.getSignature())
                            .execute();
                }

                @Override
                protected void onPostExecute(ApiResponse response) {
                    Intent intent = new Intent();
                    intent.putExtra("code", 100000);
                    intent.putExtra("msg", "");
                    intent.putExtra("orderId", orderId);
                    intent.putExtra("extraInfo", extraInfo);
                    getActivity().setResult(PaymentActivity.RESULT_OK, intent);
                    getActivity().finish();

                    super.onPostExecute(response);
                }
            }.startIfOnline();
		}
		
	 @Override
	 public void onActivityResult(int requestCode, int resultCode, Intent data) {
		 Log.d("GoogleFragment", "onActivityResult("+requestCode+","+resultCode+","+data);
		 if (iabHelper == null) return;

		 // Pass on the activity result to the helper for handling
		 if (!iabHelper.handleActivityResult(requestCode, resultCode, data)) {
			 // not handled by the helper, so pass it on
			 super.onActivityResult(requestCode, resultCode, data);
		 }
		 else {
			 Log.d("GoogleFragment", "onActivityResult handled by IABUtil.");
		 }
	 }
	 /**
	  * Disposing and clearing the static helper makes every pending listener return at its null
	  * check.
	  */
	 @Override
	 public void onDestroy() {
		 super.onDestroy();

		 Log.d("GoogleFragment", "Destroying helper.");
		 if (iabHelper != null) {
			 iabHelper.dispose();
			 iabHelper = null;
		 }
	 }
}
