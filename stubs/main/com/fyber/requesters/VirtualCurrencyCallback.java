/*
 * Stand-in for the Fyber (SponsorPay) SDK (ad service, not rebuilt): called members only.
 */
package com.fyber.requesters;

import com.fyber.currency.VirtualCurrencyErrorResponse;
import com.fyber.currency.VirtualCurrencyResponse;

public interface VirtualCurrencyCallback {
	void onSuccess(VirtualCurrencyResponse response);

	void onError(VirtualCurrencyErrorResponse response);

	void onRequestError(RequestError error);
}
