/*
 * Stand-in for the Fyber (SponsorPay) SDK (ad service, not rebuilt): called members only.
 * Answers on the main looper: the offer wall's intent when one is available.
 */
package com.fyber.requesters;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.fyber.Fyber;
import com.fyber.ads.AdFormat;

public class OfferWallRequester {
	public static final String ACTION_OFFER_WALL = "com.fyber.OFFER_WALL";
	private final RequestCallback callback;

	private OfferWallRequester(RequestCallback callback) {
		this.callback = callback;
	}

	public static OfferWallRequester create(RequestCallback callback) {
		return new OfferWallRequester(callback);
	}

	public void request(Context context) {
		new Handler(Looper.getMainLooper()).post(() -> {
			if (!Fyber.isStarted()) callback.onRequestError(new RequestError("SDK not started"));
			else if (Fyber.isOfferWallAvailable()) callback.onAdAvailable(new Intent(ACTION_OFFER_WALL));
			else callback.onAdNotAvailable(AdFormat.OFFER_WALL);
		});
	}
}
