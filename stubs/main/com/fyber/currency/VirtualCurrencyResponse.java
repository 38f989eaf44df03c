/*
 * Stand-in for the Fyber (SponsorPay) SDK (ad service, not rebuilt): called members only.
 */
package com.fyber.currency;

public class VirtualCurrencyResponse {
	private final double deltaOfCoins;

	public VirtualCurrencyResponse(double deltaOfCoins) {
		this.deltaOfCoins = deltaOfCoins;
	}

	public double getDeltaOfCoins() {
		return deltaOfCoins;
	}
}
