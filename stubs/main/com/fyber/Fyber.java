/*
 * Stand-in for the Fyber (SponsorPay) SDK (ad service, not rebuilt): called members only.
 * The service's side: a started session, whether an offer wall is available, and the credits
 * earned since the last currency request. Tests drive them through the static setters.
 */
package com.fyber;

import android.app.Activity;

public class Fyber {
	private static String sAppId;
	private static boolean sOfferWallAvailable = true;
	private static double sUnclaimedCoins = 0;

	private final String appId;

	private Fyber(String appId) {
		this.appId = appId;
	}

	public static Fyber with(String appId, Activity activity) {
		return new Fyber(appId);
	}

	public Fyber withSecurityToken(String securityToken) {
		return this;
	}

	public Fyber withUserId(String userId) {
		return this;
	}

	public void start() {
		sAppId = appId;
	}

	public static boolean isStarted() {
		return sAppId != null;
	}

	public static void setOfferWallAvailable(boolean available) {
		sOfferWallAvailable = available;
	}

	public static boolean isOfferWallAvailable() {
		return sOfferWallAvailable;
	}

	/** The user earns coins on the offer wall; the next currency request collects them. */
	public static void earn(double coins) {
		sUnclaimedCoins += coins;
	}

	public static double collect() {
		final double coins = sUnclaimedCoins;
		sUnclaimedCoins = 0;
		return coins;
	}
}
