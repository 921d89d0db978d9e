/*
 * Base fragment that sends three analytics events to the stats host. It sends page_view tagged
 * with module passport, plus submit and submit_success, both carrying a module name from the
 * caller. Each method takes the activity on the calling thread, then starts a thread that builds a
 * new client and a JSON payload. That thread sends one blocking request with a timestamp, app id,
 * event name, payload and device id. Only page_view logs the reply body.
 */
package com.lormebex.sdk.payment.ui;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.lormebex.sdk.GumpSDK;
import com.lormebex.sdk.net.api.ApiClient;
import com.lormebex.sdk.net.api.RequestConfig;
import com.lormebex.sdk.net.api.ApiResponse;
import com.lormebex.sdk.json.JsonResponse;
import com.lormebex.sdk.json.ParamException;
import com.lormebex.sdk.util.DeviceUtil;

public class StatsFragment extends Fragment {
    protected void reportPageView(final String pageId) {
        // The activity is taken before the thread starts because getActivity returns null after
        // the fragment detaches.
        final Context context = getActivity();
        new Thread() {

            @Override
            public void run() {
                ApiClient client = ApiClient.create(context, "http://stats.example");
                client.setConfig(new RequestConfig());
                JsonResponse payload = new JsonResponse();
                // A ParamException is only printed, and the request is still sent with the payload
                // as it stands.
                try {
                    payload.put("pageId", pageId);
                    payload.put("module", "passport");
                } catch (ParamException e) {
                    e.printStackTrace();
                }


                // The blocking execute runs on this worker thread, off the main thread.
                ApiResponse response = client.path("ping?app=sdk&stream=sce")
                        .param("timestamp", System.currentTimeMillis())
                        .param("sdk_app_id", GumpSDK.appId)
                        .param("event", "page_view")
                        .param("payload", payload)
                        .param("device_id", DeviceUtil.getDeviceId(context))
                        .execute();
                // The reply body is logged under the basepay tag.
                Log.d("basepay", "ping?app=sdk&stream=sce," + response.getBody());
            }
        }.start();
    }

    /**
     * Sends a submit event for the given module without reading the reply.
     */
    protected void reportSubmit(final String module) {
        final Context context = getActivity();
        new Thread() {

            @Override
            public void run() {
                ApiClient client = ApiClient.create(context, "http://stats.example");
                client.setConfig(new RequestConfig());
                JsonResponse payload = new JsonResponse();
                try {
                    payload.put("module", module);
                } catch (ParamException e) {
                    e.printStackTrace();
                }

                client.path("ping?app=sdk&stream=sce")
                        .param("timestamp", System.currentTimeMillis())
                        .param("sdk_app_id", GumpSDK.appId)
                        .param("event", "submit")
                        .param("payload", payload)
                        .param("device_id", DeviceUtil.getDeviceId(context))
                        .execute();
            }
        }.start();
    }

    /**
     * Sends a submit_success event for the given module. Only the event name differs from
     * reportSubmit.
     */
    protected void reportSubmitSuccess(final String module) {
        final Context context = getActivity();
        new Thread() {

            @Override
            public void run() {
                ApiClient client = ApiClient.create(context, "http://stats.example");
                client.setConfig(new RequestConfig());
                JsonResponse payload = new JsonResponse();
                try {
                    payload.put("module", module);
                } catch (ParamException e) {
                    e.printStackTrace();
                }


                client.path("ping?app=sdk&stream=sce")
                        .param("timestamp", System.currentTimeMillis())
                        .param("sdk_app_id", GumpSDK.appId)
                        .param("event", "submit_success")
                        .param("payload", payload)
                        .param("device_id", DeviceUtil.getDeviceId(context))
                        .execute();
            }
        }.start();
    }
}
