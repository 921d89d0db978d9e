/*
 * Shared base for payment fragments. It turns a payment server reply into an activity result, then
 * opens a web result page, shows a toast or closes the activity. It also sends analytics pings on
 * background threads. handlePayResponse calls openResultPage when a url comes back, and
 * openResultPage swaps a WebPayFragment into the host's container view. Each report method takes
 * the activity on the calling thread, then starts its own thread that builds a client for the
 * stats host and sends one event.
 */
package com.lormebex.sdk.payment.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.lormebex.sdk.ApiKeys;
import com.lormebex.sdk.GumpSDK;
import com.lormebex.sdk.a.payment.WebPayFragment;
import com.lormebex.sdk.net.api.ApiClient;
import com.lormebex.sdk.net.api.RequestConfig;
import com.lormebex.sdk.net.api.ApiResponse;
import com.lormebex.sdk.json.JsonResponse;
import com.lormebex.sdk.json.ParamException;
import com.lormebex.sdk.util.DeviceUtil;
import com.lormebex.sdk.util.ResourceUtil;

public class BasePayFragment extends Fragment {

    /**
     * orderId and extraInfo are accepted but only url reaches the web page. The page opens in the
     * given activity, so a fragment that pays without being attached can open it too.
     */
    protected void openResultPage(Context context, String orderId, String extraInfo, String url) {

        // The context must be a FragmentActivity, or this cast throws ClassCastException.
        FragmentTransaction transaction = ((FragmentActivity) context).getSupportFragmentManager().beginTransaction();
        // Adding to the back stack lets Back return from the web page to the payment form.
        transaction.addToBackStack(null);
        WebPayFragment fragment = new WebPayFragment();
        Bundle bundle = new Bundle();
        bundle.putString(ApiKeys.Params.url, url);
        fragment.setArguments(bundle);
        // The container id is found by name, and commit schedules the replacement rather than
        // running it at once.
        transaction.replace(ResourceUtil.getId(context, "container"), fragment).commit();
    }

    /**
     * Code 100000 marks success. On success the result is set before branching, so it stays set
     * whichever page follows. When no url comes back, urlRequired chooses between a toast and
     * closing the activity. The result goes to the given context's activity.
     */
    protected void handlePayResponse(Context context, ApiResponse response, String extraInfo, boolean urlRequired) {
        if (response != null) {
            JsonResponse result = response.getData();
            if (result != null && result.getInt("code") == 100000) {
                // The order id and result url are read from the oid and url keys of the reply.
                String orderId = result.getString(ApiKeys.Params.oid);
                String url = result.getString(ApiKeys.Params.url);

                Intent intent = new Intent();
                // The success code is copied into the result so the caller sees the same 100000.
                intent.putExtra(ApiKeys.Params.code, 100000);
                intent.putExtra(ApiKeys.Params.msg, result.getString(ApiKeys.Params.msg));
                intent.putExtra(ApiKeys.Params.orderId, orderId);
                intent.putExtra(ApiKeys.Params.extraInfo, extraInfo);
                ((Activity) context).setResult(Activity.RESULT_OK, intent);
                // prepare to open result page
                if (!TextUtils.isEmpty(url)) {
                    // When a result page will follow, the intent's code is set to -3.
                    intent.putExtra(ApiKeys.Params.code, -3);
                    openResultPage(context, orderId, extraInfo, url);
                } else {
                    if (urlRequired) {
                        // With urlRequired set, a success without a url is shown to the user as an
                        // error and the page stays open.
                        Toast.makeText(context, ResourceUtil.getString(context, "pay_error"), Toast.LENGTH_SHORT).show();
                    } else {
                        ((Activity) context).finish();
                    }
                }
            } else {
                // A reply with no data or any code other than 100000 gives the same pay_error
                // toast as a missing reply.
                Toast.makeText(context, ResourceUtil.getString(context, "pay_error"), Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(context, ResourceUtil.getString(context, "pay_error"), Toast.LENGTH_SHORT).show();
        }
    }



    /**
     * Sends a page_view event tagged with module pay. Unlike the other report method it is public.
     */
    public void reportPageView(final String pageId) {
        // The activity is taken here on the caller's thread because getActivity returns null once
        // the fragment is detached.
        final Context context = getActivity();
        new Thread() {

            @Override
            public void run() {
                // Each call builds a new client with a default RequestConfig.
                ApiClient client = ApiClient.create(context, "http://stats.example");
                client.setConfig(new RequestConfig());
                JsonResponse payload = new JsonResponse();
                // A ParamException is only printed, and the event is still sent with whatever the
                // payload holds.
                try {
                    payload.put("pageId", pageId);
                    payload.put("module", "pay");
                } catch (ParamException e) {
                    e.printStackTrace();
                }

                // execute blocks, which is why the request runs on its own thread and not on the
                // main thread.
                ApiResponse response = client.path("ping?app=sdk&stream=sce")
                        .param("timestamp", System.currentTimeMillis())
                        .param("sdk_app_id", GumpSDK.appId)
                        .param("event", "page_view")
                        .param("payload", payload)
                        .param("device_id", DeviceUtil.getDeviceId(context))
                        .execute();
                Log.d("basepay", "ping?app=sdk&stream=sce," + response.getBody());
            }
        }.start();
    }

    /**
     * Sends a submit_pay event carrying the payment gate id. The reply is not read or logged.
     */
    protected void reportSubmitPay(final String paygateId) {
        final Context context = getActivity();
        new Thread() {

            @Override
            public void run() {
                ApiClient client = ApiClient.create(context, "http://stats.example");
                client.setConfig(new RequestConfig());
                JsonResponse payload = new JsonResponse();
                try {
                    payload.put("paygateId", paygateId);
                } catch (ParamException e) {
                    e.printStackTrace();
                }

                client.path("ping?app=sdk&stream=sce")
                        .param("timestamp", System.currentTimeMillis())
                        .param("sdk_app_id", GumpSDK.appId)
                        .param("event", "submit_pay")
                        .param("payload", payload)
                        .param("device_id", DeviceUtil.getDeviceId(context))
                        .execute();
            }
        }.start();
    }
}
