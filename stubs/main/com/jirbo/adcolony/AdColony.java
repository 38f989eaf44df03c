/*
 * Stand-in for the AdColony SDK (ad service, not rebuilt): called members only.
 * configure puts the zones in "loading"; on the main looper they turn "active" with one ad
 * available. Tests drive a zone's status, availability and reward through the static setters.
 */
package com.jirbo.adcolony;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;

public class AdColony {
	static final HashMap<String, String> sStatus = new HashMap<String, String>();
	static final HashMap<String, Integer> sViews = new HashMap<String, Integer>();
	static final HashMap<String, AdColonyV4VCReward> sRewards = new HashMap<String, AdColonyV4VCReward>();
	static final ArrayList<AdColonyAdAvailabilityListener> sAvailabilityListeners = new ArrayList<AdColonyAdAvailabilityListener>();
	static final ArrayList<AdColonyV4VCListener> sV4VCListeners = new ArrayList<AdColonyV4VCListener>();

	public static void configure(Activity activity, String clientOptions, String appId, String... zoneIds) {
		for (final String zone : zoneIds) {
			sStatus.put(zone, "loading");
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					sStatus.put(zone, "active");
					setZoneAvailable(zone, true);
				}
			});
		}
	}

	/** "active", "loading", "off", "invalid"; "unknown" for a zone never configured. */
	public static String statusForZone(String zoneId) {
		final String status = sStatus.get(zoneId);
		return status != null ? status : "unknown";
	}

	public static void setZoneStatus(String zoneId, String status) {
		sStatus.put(zoneId, status);
	}

	/** One ad to show when available, none otherwise; listeners hear the change. */
	public static void setZoneAvailable(String zoneId, boolean available) {
		sViews.put(zoneId, available ? 1 : 0);
		for (AdColonyAdAvailabilityListener listener : new ArrayList<AdColonyAdAvailabilityListener>(sAvailabilityListeners)) {
			listener.onAdColonyAdAvailabilityChange(available, zoneId);
		}
	}

	/** The reward a rewarded ad of the zone gives when it has been watched. */
	public static void setZoneReward(String zoneId, String name, int amount) {
		sRewards.put(zoneId, new AdColonyV4VCReward(amount > 0, name, amount));
	}

	static int availableViews(String zoneId) {
		final Integer views = sViews.get(zoneId);
		return views != null && "active".equals(statusForZone(zoneId)) ? views : 0;
	}

	/**
	 * Plays the whole ad at once: start, reward and finish callbacks fire before show returns,
	 * while AdColony first plays a video.
	 */
	static void play(AdColonyAd ad, boolean rewarded) {
		if (ad.listener != null) ad.listener.onAdColonyAdStarted(ad);
		final int views = availableViews(ad.zoneId) - 1;
		sViews.put(ad.zoneId, views);
		final AdColonyV4VCReward reward = sRewards.get(ad.zoneId);
		if (rewarded && reward != null) {
			for (AdColonyV4VCListener listener : new ArrayList<AdColonyV4VCListener>(sV4VCListeners)) {
				listener.onAdColonyV4VCReward(reward);
			}
		}
		if (ad.listener != null) ad.listener.onAdColonyAdAttemptFinished(ad);
		if (views <= 0) setZoneAvailable(ad.zoneId, false);
	}

	public static void addAdAvailabilityListener(AdColonyAdAvailabilityListener listener) {
		sAvailabilityListeners.add(listener);
	}

	public static void removeAdAvailabilityListener(AdColonyAdAvailabilityListener listener) {
		sAvailabilityListeners.remove(listener);
	}

	public static void addV4VCListener(AdColonyV4VCListener listener) {
		sV4VCListeners.add(listener);
	}

	public static void removeV4VCListener(AdColonyV4VCListener listener) {
		sV4VCListeners.remove(listener);
	}

	// Ads are not played in the background here, so pausing has nothing to hold.
	public static void resume(Activity activity) {
	}

	public static void pause() {
	}
}
