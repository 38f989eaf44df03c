/*
 * Stand-in for the Fyber (SponsorPay) SDK (ad service, not rebuilt): called members only.
 * Answers on the main looper with the coins earned since the last request.
 */
package com.fyber.requesters;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.fyber.Fyber;
import com.fyber.currency.VirtualCurrencyResponse;

public class VirtualCurrencyRequester {
	private final VirtualCurrencyCallback callback;

	private VirtualCurrencyRequester(VirtualCurrencyCallback callback) {
		this.callback = callback;
	}

	public static VirtualCurrencyRequester create(VirtualCurrencyCallback callback) {
		return new VirtualCurrencyRequester(callback);
	}

	public void request(Context context) {
		new Handler(Looper.getMainLooper()).post(() -> {
			if (!Fyber.isStarted()) callback.onRequestError(new RequestError("SDK not started"));
			else callback.onSuccess(new VirtualCurrencyResponse(Fyber.collect()));
		});
	}
}
