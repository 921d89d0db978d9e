// Stand-in for the Coda Payments SDK: answers unpaid unless a test calls setPaid(true); results go to the live handler fragment on the main thread.
package com.codapayments.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.codapayments.sdk.interfaces.PaymentResultHandler;
import com.codapayments.sdk.model.PayInfo;
import com.codapayments.sdk.model.PayResult;

public class CodaSDK {
	private static volatile boolean paid = false;

	private final Activity activity;
	private final Class<?> handlerClass;

	private CodaSDK(Activity activity, Class<?> handlerClass) {
		this.activity = activity;
		this.handlerClass = handlerClass;
	}

	/** Test hook: true makes the next payments succeed, false (the default) makes them close unpaid. */
	public static void setPaid(boolean isPaid) {
		paid = isPaid;
	}

	public static CodaSDK getInstance(Activity activity, Class<?> handlerClass) {
		return new CodaSDK(activity, handlerClass);
	}

	public void pay(final PayInfo payInfo) {
		final boolean success = paid;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				PaymentResultHandler handler = findHandler();
				if (handler == null) {
					Log.w("CodaSDK", "no live " + handlerClass.getName() + " to answer order " + payInfo.getOrderId());
					return;
				}
				if (success) {
					handler.handleResult(new PayResult(0, "Payment successful", payInfo.getOrderId()));
				} else {
					handler.handleClose(new PayResult(1, "Payment cancelled", payInfo.getOrderId()));
				}
			}
		});
	}

	private PaymentResultHandler findHandler() {
		if (!(activity instanceof FragmentActivity) || activity.getWindow() == null) {
			return null;
		}
		Object found = find((FragmentActivity) activity, activity.getWindow().getDecorView());
		return found instanceof PaymentResultHandler ? (PaymentResultHandler) found : null;
	}

	private Fragment find(FragmentActivity fa, View view) {
		if (view.getId() != View.NO_ID) {
			Fragment f = fa.getSupportFragmentManager().findFragmentById(view.getId());
			if (handlerClass.isInstance(f)) {
				return f;
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				Fragment f = find(fa, group.getChildAt(i));
				if (f != null) {
					return f;
				}
			}
		}
		return null;
	}
}
