/*
 * Shows a web page in a WebView and exposes a JSPassport object to its scripts under the name sdk.
 * The url comes from the fragment arguments. Each link the page follows is loaded by the fragment
 * itself, after it adds or removes the sdk object by comparing the link's host with
 * ApiClient.baseUrl. A progress bar tracks loading, and the back key walks back through the
 * WebView history before leaving the screen.
 */
package com.lormebex.sdk.a.web;

import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.lormebex.sdk.ApiKeys;
import com.lormebex.sdk.net.api.ApiClient;
import com.lormebex.sdk.util.ResourceUtil;
import com.lormebex.sdk.web.JSPassport;

public class WebFragment extends Fragment {

    private final String TAG = "WebFragment";
    private WebView webView;
    private ProgressBar progressBar;
    /**
     * Replaced by the url argument in onActivityCreated.
     */
    String url = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(ResourceUtil.getLayoutId(getActivity(), "fragment_web"),
                container, false);

        webView = (WebView) view.findViewById(ResourceUtil.getId(getActivity(), "mycard_web"));
        progressBar = (ProgressBar) view.findViewById(ResourceUtil.getId(getActivity(), "loading_prog"));

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The arguments must be set and must carry the url key.
        url = getArguments().getString(ApiKeys.Params.url);

        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(webChromeClient);
        // Scripts, DOM storage and script-opened windows are all enabled.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // The first page from the url argument gets the object without the host check below, which
        // runs only when a page navigates.
        webView.addJavascriptInterface(new JSPassport(getActivity()), "sdk");
        webView.loadUrl(url);

    }

    private WebViewClient webViewClient = new WebViewClient() {

        @Override
        public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
            // Any certificate error stops the load, and there is no path that proceeds.
            sslErrorHandler.cancel();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // The bridge is offered only to pages of the SDK's server, not to outside sites.
            if (Uri.parse(ApiClient.baseUrl).getHost().equalsIgnoreCase(Uri.parse(url).getHost())) {
                // The object is changed before loadUrl so that the page loaded next sees the
                // change.
                view.addJavascriptInterface(new JSPassport(getActivity()), "sdk");
            } else {
                view.removeJavascriptInterface("sdk");
            }
            view.loadUrl(url);
            // true stops the WebView from loading the url itself as well, since loadUrl above
            // already started it.
            return true;
        }

        public void onPageStarted(WebView webView, String url, Bitmap favicon) {
            // Shown at each page start and hidden in onPageFinished.
            progressBar.setVisibility(View.VISIBLE);
        }

        public void onPageFinished(WebView webView, String url) {
            progressBar.setVisibility(View.GONE);
        }

        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Only logs the code and description, then leaves the default handling in place.
            Log.d(TAG, "web error:" + errorCode + "," + description);
            super.onReceivedError(view, errorCode, description, failingUrl);

        }

        @Override
        public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
            // Only a back key press with history is consumed. Otherwise the default handling runs,
            // so back can leave the screen.
            if(event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK && view.canGoBack()){
                view.goBack();
                return true;
            }
            return super.shouldOverrideKeyEvent(view, event);
        }

    };

    private WebChromeClient webChromeClient = new WebChromeClient(){

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // newProgress runs from 0 to 100 and is copied straight to the bar.
            progressBar.setProgress(newProgress);
            super.onProgressChanged(view, newProgress);
        }

    };
}
