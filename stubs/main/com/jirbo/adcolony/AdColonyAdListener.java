/*
 * Stand-in for the AdColony SDK (ad service, not rebuilt): called members only.
 */
package com.jirbo.adcolony;

public interface AdColonyAdListener {
	void onAdColonyAdAttemptFinished(AdColonyAd ad);

	void onAdColonyAdStarted(AdColonyAd ad);
}
