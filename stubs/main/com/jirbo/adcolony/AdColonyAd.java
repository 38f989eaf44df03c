/*
 * Stand-in for the AdColony SDK (ad service, not rebuilt): called members only.
 */
package com.jirbo.adcolony;

public abstract class AdColonyAd {
	final String zoneId;
	AdColonyAdListener listener;

	AdColonyAd(String zoneId) {
		this.zoneId = zoneId;
	}

	public int getAvailableViews() {
		return AdColony.availableViews(zoneId);
	}

	public boolean isReady() {
		return getAvailableViews() > 0;
	}
}
