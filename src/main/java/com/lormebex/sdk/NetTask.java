/*
 * Base AsyncTask for network work. onPreExecute shows a loading dialog, onPostExecute cancels it,
 * and startIfOnline checks connectivity before starting. Subclasses that override onPostExecute
 * must call super so the dialog closes.
 */
package com.lormebex.sdk;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.lormebex.sdk.util.DeviceUtil;
import com.lormebex.sdk.util.ResourceUtil;

public abstract class NetTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
	Context context;
	public NetTask(Context context) {
		this.context = context;
	}
	ProgressDialog progressDialog = null;
	@Override
	protected void onPostExecute(Result result) {
		
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.cancel();
		}
		super.onPostExecute(result);
	}

	@Override
	protected void onPreExecute() {
		// The context has to be able to host a dialog, such as the Activity that
		// GumpSDK.checkExchange passes in.
		progressDialog = ProgressDialog.show(context, "", ResourceUtil.getString(context, "loading"));
		super.onPreExecute();
	}
	private boolean hasNetwork() {
		boolean hasNet = DeviceUtil.isNetworkAvailable(context);
		if (!hasNet) {
			Toast.makeText(context, ResourceUtil.getString(context, "net_error"), Toast.LENGTH_SHORT).show();
		}
		return hasNet;
	}

	public void startIfOnline() {

		if (hasNetwork()) {
			// Starts with an empty parameter array. Without a network a toast appears instead and
			// the task never runs.
			execute((Params[]) new Void[0]);
		}
	}
}
