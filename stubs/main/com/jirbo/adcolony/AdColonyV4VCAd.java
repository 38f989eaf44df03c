/*
 * Stand-in for the AdColony SDK (ad service, not rebuilt): called members only.
 */
package com.jirbo.adcolony;

public class AdColonyV4VCAd extends AdColonyAd {
	public AdColonyV4VCAd(String zoneId) {
		super(zoneId);
	}

	public AdColonyV4VCAd withListener(AdColonyAdListener listener) {
		this.listener = listener;
		return this;
	}

	public int getRewardAmount() {
		final AdColonyV4VCReward reward = AdColony.sRewards.get(zoneId);
		return reward != null ? reward.amount() : 0;
	}

	public void show() {
		AdColony.play(this, true);
	}
}
