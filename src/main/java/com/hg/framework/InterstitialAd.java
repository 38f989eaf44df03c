/*
 * Wraps one AdColony zone as either a rewarded or a plain video ad, chosen once in the
 * constructor; showing plays the ad only when the SDK reports it ready with views left.
 */
package com.hg.framework;

import com.jirbo.adcolony.AdColonyAdListener;
import com.jirbo.adcolony.AdColonyV4VCAd;
import com.jirbo.adcolony.AdColonyVideoAd;

public class InterstitialAd {
	
	private final AdColonyV4VCAd mRewardedAd;
	
	private final AdColonyVideoAd mDefaultAd;
	
	/**
	 * Exactly one of the two fields is set, and the other methods branch on which.
	 */
	public InterstitialAd(boolean rewarded, String zoneId, AdColonyAdListener listener) {
		if(rewarded) {
			mRewardedAd = new AdColonyV4VCAd(zoneId)
				.withListener(listener);
			mDefaultAd = null;
		} else {
			mDefaultAd = new AdColonyVideoAd(zoneId)
				.withListener(listener);
			mRewardedAd = null;
		}
	}
	
	public int getRewardAmount() {
		// Plain video ads report zero.
		return mRewardedAd != null ? mRewardedAd.getRewardAmount() : 0;
	}
	
	public boolean isReady() {
		boolean ready;
		if(mRewardedAd != null) {
			ready = mRewardedAd.isReady() && mRewardedAd.getAvailableViews() > 0;
		} else if(mDefaultAd != null) {
			ready = mDefaultAd.isReady() && mDefaultAd.getAvailableViews() > 0;
		} else {
			ready = false;
		}
		return ready;
	}
	
	public boolean show() {
		boolean success = false;
		if(isReady()) {
			if(mRewardedAd != null) {
				// True means show was requested, not that the ad finished.
				success = true;
				mRewardedAd.show();
			} else if(mDefaultAd != null) {
				success = true;
				mDefaultAd.show();
			}
		}
		return success;
	}
	
}
