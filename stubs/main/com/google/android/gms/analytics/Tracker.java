/*
 * Stand-in for Google Analytics for Android (analytics service, not rebuilt): called members only.
 * send keeps each hit, with the tracking id and the screen name set at that time, and logs it.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
	private static final List<Map<String, String>> sHits = new ArrayList<Map<String, String>>();
	private final String trackingId;
	private String screenName;

	Tracker(String trackingId) {
		this.trackingId = trackingId;
	}

	/**
	 * Ignored in this stub; the library then sends a screen view on each activity start.
	 */
	public void enableAutoActivityTracking(boolean enabled) {
	}

	public void setScreenName(String screenName) {
		this.screenName = screenName;
	}

	public void send(Map<String, String> params) {
		final Map<String, String> hit = new HashMap<String, String>(params);
		hit.put("&tid", trackingId);
		if (screenName != null) hit.put("&cd", screenName);
		Log.i("GAv4", "hit " + hit);
		synchronized (sHits) {
			sHits.add(hit);
		}
	}

	/** The hits sent so far by all trackers, which are then forgotten. */
	public static List<Map<String, String>> takeSentHits() {
		synchronized (sHits) {
			final List<Map<String, String>> hits = new ArrayList<Map<String, String>>(sHits);
			sHits.clear();
			return hits;
		}
	}
}
