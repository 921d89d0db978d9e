/*
 * Runs a payment through the Easy2Pay SDK inside the wallet screen that WalletFragment provides.
 * onActivityCreated builds the Easy2Pay client from the payment's merchant id and key and
 * registers this fragment as its listener. submitPayment asks the server at /v1/order/generate.do
 * for an order id and, when that succeeds, passes the id, the user tag and the selected amount to
 * Easy2Pay.purchase. The SDK answers through onEvent, onPurchaseResult and onError, which post
 * their dialogs and logging to the handler. The extraInfo field links the submit step to the
 * purchase result, and onPause and onResume forward the fragment lifecycle to the client.
 */
package com.lormebex.sdk.a.payment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.android.easy2pay.Easy2Pay;
import com.android.easy2pay.Easy2PayListener;
import com.lormebex.sdk.ApiKeys.Params;
import com.lormebex.sdk.GumpSDK;
import com.lormebex.sdk.NetTask;
import com.lormebex.sdk.PaymentActivity;
import com.lormebex.sdk.bean.Payment;
import com.lormebex.sdk.json.JsonResponse;
import com.lormebex.sdk.net.api.ApiClient;
import com.lormebex.sdk.net.api.ApiResponse;
import com.lormebex.sdk.payment.ui.WalletFragment;
import com.lormebex.sdk.util.ResourceUtil;

import java.math.BigDecimal;

public class Easy2PayFragment extends WalletFragment implements Easy2PayListener {
    /**
     * Set by each submitPayment call and read again in onPurchaseResult, so the result returned to
     * the activity carries the extraInfo of the latest submitted order.
     */
    String extraInfo;

    /**
     * Null until onActivityCreated runs; submitPayment, onPause and onResume all dereference it,
     * so they depend on that method having run first.
     */
    private Easy2Pay easy2Pay;
        /**
         * Created without a Looper argument, so it is bound to the looper of the thread that
         * constructs the fragment; every listener callback below builds its dialog and log line
         * through this handler.
         */
        private Handler handler = new Handler();

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((PaymentActivity) getActivity()).setTitleText(ResourceUtil.getString(getActivity(), "title_easy2pay"));
        summaryTitle.setText(ResourceUtil.getString(getActivity(), "summary_title"));
        // gateway 1006000 gets the Thai interface, every other one the English one
        easy2Pay= new Easy2Pay(getActivity(),
                payment.merchantId,
                payment.merchantKey,
                60,
                true,
                payment.id==1006000 ? Easy2Pay.Language.TH : Easy2Pay.Language.EN);
        // Registers this fragment so the three listener methods below receive the SDK's events,
        // results and errors for purchases started in submitPayment.
        easy2Pay.setEasy2PayListener(this);
    }

    /**
     * Collects the order fields from info, reports the submit, then generates a server order on a
     * NetTask; the Easy2Pay purchase starts only inside onPostExecute, after the order call
     * succeeded, so every purchase is tied to a server order id.
     */
    @Override
    protected void submitPayment(final Context context, final Payment payment, Bundle info) {
        // The gateway id is sent as text, e.g. 1006000 becomes "1006000"; this happens before any
        // network request, so the submit is reported whatever the outcome of the order call.
        reportSubmitPay(payment.id+"");
        final String product = info.getString(Params.product);
        // Stored in the field rather than a local so onPurchaseResult can return it later.
        extraInfo = info.getString(Params.extraInfo);
        final String serverId = info.getString(Params.serverId);
        final String roleId = info.getString(Params.roleId);

        new NetTask<Void, Void, ApiResponse>(context) {
            @Override
            protected ApiResponse doInBackground(Void... arg0) {
                // payType is fixed to "easy2pay" and subPayGateId carries payment.id; userId is
                // GumpSDK.payTag, the same value later handed to Easy2Pay as its user id.
                return ApiClient.getInstance(context).path("/v1/order/generate.do")
                        .param(Params.appId, GumpSDK.appId)
                        .param(Params.appKey,GumpSDK.appKey)
                        .param(Params.userId, GumpSDK.payTag)
                        .param(Params.serverId, serverId)
                        .param(Params.roleId, roleId)
                        .param("payType", "easy2pay")
                        .param(Params.product, product)
                        .param(Params.amount, selectedAmount)
                        .param(Params.extraInfo, extraInfo)
                        .param(Params.subPayGateId,payment.id)
                        .param(Params.channelId,GumpSDK.channelId)
                        .execute();
            }

            @Override
            protected void onPostExecute(ApiResponse response) {
                // A null response, a body without JSON and a code other than 100000 all end in the
                // same pay_error toast; no purchase starts and no activity result is set.
                if (response != null) {
                    Log.d("Easy2PayFragment",response.getBody()+"");
                    JsonResponse jsonResponse = response.getData();
                    if (jsonResponse != null && jsonResponse.getInt("code") == 100000) {
                        String orderId = jsonResponse.getObject("data").getString(Params.orderId);
                        // The amount is printed, parsed as a BigDecimal, stripped of trailing
                        // zeros and printed without an exponent: a value shown as 50.0 becomes
                        // 5E+1 after stripTrailingZeros and "50" after toPlainString, while 12.50
                        // becomes "12.5".
                        easy2Pay.purchase(orderId, GumpSDK.payTag + "", new BigDecimal(selectedAmount + "").stripTrailingZeros().toPlainString());
                    } else {
                        Toast.makeText(context, ResourceUtil.getString(context, "pay_error"), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(context, ResourceUtil.getString(context, "pay_error"), Toast.LENGTH_SHORT).show();
                }
                // Called last in every branch, after the toast or the purchase call.
                super.onPostExecute(response);
            }
        }.startIfOnline();
    }

        /**
         * Any other event id is dropped without logging; for the three handled ids the log line is
         * written from the handler's thread, with the description after a blank line.
         */
        @Override
        public void onEvent(final String ptxId, final String userId, final String txId, final int eventId, final String description) {
                // progress events of a purchase are only logged
                if (eventId == 201 || eventId == 202 || eventId == 203) {
                        handler.post(new Runnable() {
                                public void run() {
                                        String message = "onEvent(ptxId="+ptxId+", userId="+userId+", txId="+txId + ") -- \n\n"+description;
                                        Log.w("Easy2Pay", message);
                                }
                        });
                }
        }

        /**
         * Shows the raw callback fields in a dialog and sets the activity result only when the
         * user taps OK; the result carries the mapped code, the description as msg, ptxId as
         * orderId and the stored extraInfo.
         */
        @Override
    public void onPurchaseResult(final String ptxId, final String userId, final String txId, final String priceId, final int purchaseCode, final String description) {
            handler.post(new Runnable() {
                    public void run() {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            // With cancelling turned off, back and outside touches do not close
                            // the dialog, so OK, the only place the result is set, is the way out
                            // of it.
                            builder.setCancelable(false);
                            String message = "[Technical info]\nptxId  = "+ptxId+"\nuserId = "+userId+"\ntxId   = "+txId+"\npriceId      = "+priceId+"\npurchaseCode = "+purchaseCode+"\ndescription  = "+description+"\n";
                            builder
                                    .setMessage(message)
                                    .setPositiveButton("OK",new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog,
                                                                    int which) {
                                                            Intent intent = new Intent();
                                                            // purchase code 100 is a charged purchase; any other is passed on
                                                            intent.putExtra(Params.code, purchaseCode == 100 ? 100000 : purchaseCode);
                                                            intent.putExtra(Params.msg, description);
                                                            // ptxId from the SDK, not the server response, is
                                                            // what goes back as orderId; submitPayment passed
                                                            // the server order id as the first argument of
                                                            // purchase.
                                                            intent.putExtra(Params.orderId, ptxId);
                                                            intent.putExtra(Params.extraInfo, extraInfo);
                                                            // Only records the result; this method does not call
                                                            // finish(), so the activity stays open after OK.
                                                            getActivity().setResult(PaymentActivity.RESULT_OK, intent);
                                                    }
                                            }
                                    )
                                    .show();
                            String message2 = "onPurchaseResult(ptxId="+ptxId+", userId="+userId+", txId="+txId+", priceId="+priceId+");\n\nPurchareCode("+purchaseCode+") -- "+description;
                            // Logged right after show() returns, so the line is written when the
                            // dialog appears, not when OK is tapped.
                            Log.w("Easy2Pay", message2);
                    }
            });
    }

        /**
         * Each handled error id shows a dialog with a fixed message, which cancelling cannot
         * close, plus an OK button that only closes it, then logs the details; ids 301 and 304
         * share the same message. No branch sets an activity result, so the caller is not told of
         * the error from here.
         */
        @Override
        public void onError(final String ptxId, final String userId, final String txId, final int errorId, final String description) {
                switch (errorId) {
                        case 301:
                                handler.post(new Runnable() {
                                        public void run() {
                                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                                builder.setCancelable(false);
                                                builder
                                                        .setMessage("Price ID is invalid or your mobile network does not support!")
                                                        .setPositiveButton("OK",null)
                                                        .show();
                                                String message = "onError(ptxId="+ptxId+", userId="+userId+", txId="+txId+");\n\nError("+errorId+") -- "+description;
                                                Log.w("Easy2Pay", message);
                                        }
                                });
                                break;
                        case 303:
                                handler.post(new Runnable() {
                                        public void run() {
                                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                                builder.setCancelable(false);
                                                builder
                                                        .setMessage("Sorry! I can not detect your mobile country and network code. It may cause of you are not inserted a sim card.")
                                                        .setPositiveButton("OK",null)
                                                        .show();
                                                String message = "onError(ptxId="+ptxId+", userId="+userId+", txId="+txId+");\n\nError("+errorId+") -- "+description;
                                                Log.w("Easy2Pay", message);
                                        }
                                });
                                break;
                        case 304:
                                handler.post(new Runnable() {
                                        public void run() {
                                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                                builder.setCancelable(false);
                                                builder
                                                        .setMessage("Price ID is invalid or your mobile network does not support!")
                                                        .setPositiveButton("OK",null)
                                                        .show();
                                                String message = "onError(ptxId="+ptxId+", userId="+userId+", txId="+txId+");\n\nError("+errorId+") -- "+description;
                                                Log.w("Easy2Pay", message);
                                        }
                                });
                                break;
                        case 305:
                                handler.post(new Runnable() {
                                        public void run() {
                                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                                builder.setCancelable(false);
                                                builder
                                                        .setMessage("SNS sending fail!")
                                                        .setPositiveButton("OK",null)
                                                        .show();
                                                String message = "onError(ptxId="+ptxId+", userId="+userId+", txId="+txId+");\n\nError("+errorId+") -- "+description;
                                                Log.w("Easy2Pay", message);
                                        }
                                });
                                break;
                        case 306:
                                handler.post(new Runnable() {
                                        public void run() {
                                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                                builder.setCancelable(false);
                                                builder
                                                        .setMessage("Charging fail! Please try again later.")
                                                        .setPositiveButton("OK",null)
                                                        .show();
                                                String message = "onError(ptxId="+ptxId+", userId="+userId+", txId="+txId+");\n\nError("+errorId+") -- "+description;
                                                Log.w("Easy2Pay", message);
                                        }
                                });
                                break;
                        case 302:
                                handler.post(new Runnable() {
                                        public void run() {
                                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                                builder.setCancelable(false);
                                                builder
                                                        .setMessage("SDK internal error (error code: 302)!")
                                                        .setPositiveButton("OK",null)
                                                        .show();
                                                String message = "onError(ptxId="+ptxId+", userId="+userId+", txId="+txId+");\n\nError("+errorId+") -- "+description;
                                                Log.w("Easy2Pay", message);
                                        }
                                });
                                break;
                        // Error ids outside 301 to 306 are ignored: no dialog, no log.
                        default:
                                break;
                }
        }

        /**
         * Forwards the pause to the SDK; easy2Pay is already set, since onActivityCreated runs
         * before a fragment is resumed or paused.
         */
        @Override
        public void onPause() {
                super.onPause();
                easy2Pay.onActivityPause();
        }

        /**
         * Forwards the resume to the SDK after the superclass has resumed.
         */
        @Override
        public void onResume() {
                super.onResume();
                easy2Pay.onActivityResume();
        }
}
