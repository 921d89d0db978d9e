/*
 * Hosts a web payment page. The caller puts the page address under Params.url in the arguments,
 * and onCreateView inflates the layout and finds the WebView and progress bar. onActivityCreated
 * then sets the two clients, turns on JavaScript and DOM storage, exposes a JSPay object to the
 * page and loads the address. The clients show, advance and hide the progress bar as pages load.
 */
package com.lormebex.sdk.a.payment;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.lormebex.sdk.ApiKeys.Params;
import com.lormebex.sdk.util.ResourceUtil;
import com.lormebex.sdk.web.JSPay;

public class WebPayFragment extends Fragment {
	String url = "";
	private WebView webView;
	private ProgressBar progressBar;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View contentView = inflater.inflate(
				ResourceUtil.getLayoutId(getActivity(), "fragment_web"), container,
				false);

		webView = (WebView) contentView.findViewById(ResourceUtil.getId(
				getActivity(), "mycard_web"));

		progressBar = (ProgressBar) contentView.findViewById(ResourceUtil.getId(
				getActivity(), "loading_prog"));

		return contentView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The arguments must be set before the fragment starts; YandexPayFragment supplies them
		// when it opens this page.
		Bundle extras = getArguments();
		url = extras.getString(Params.url);

		webView.setWebViewClient(webViewClient);
		webView.setWebChromeClient(webChromeClient);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		// Pages reach JSPay under the JavaScript name sdk, which works only because JavaScript is
		// enabled above.
		webView.addJavascriptInterface(new JSPay(getActivity()), "sdk");
		webView.loadUrl(url);
	}

	private WebViewClient webViewClient = new WebViewClient() {

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler,
				SslError error) {
			// Refuse pages whose certificate cannot be verified
			handler.cancel();
		}

		// Every link is loaded in this same WebView instead of another app, and returning true
		// tells WebView the navigation is handled here.
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// progressBar is found in onCreateView, so these callbacks depend on the view having
			// been created first.
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			progressBar.setVisibility(View.GONE);
		}
	};

	private WebChromeClient webChromeClient = new WebChromeClient() {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			progressBar.setProgress(newProgress);
			super.onProgressChanged(view, newProgress);
		}
	};

}
