/*
 * Stand-in for the AdColony SDK (ad service, not rebuilt): called members only.
 */
package com.jirbo.adcolony;

public interface AdColonyAdAvailabilityListener {
	void onAdColonyAdAvailabilityChange(boolean available, String zoneId);
}
