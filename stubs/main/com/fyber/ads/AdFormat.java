/*
 * Stand-in for the Fyber (SponsorPay) SDK (ad service, not rebuilt): called members only.
 */
package com.fyber.ads;

public enum AdFormat {
	OFFER_WALL,
}
