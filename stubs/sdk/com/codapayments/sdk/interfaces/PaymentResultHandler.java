// Stand-in for the Coda Payments SDK: callback interface the paying screen implements.
package com.codapayments.sdk.interfaces;

import com.codapayments.sdk.model.PayResult;

public interface PaymentResultHandler {
	void handleClose(PayResult payResult);

	void handleResult(PayResult payResult);
}
