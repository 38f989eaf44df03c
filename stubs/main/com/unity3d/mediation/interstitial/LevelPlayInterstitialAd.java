/*
 * Stand-in for the Unity LevelPlay ads SDK (ad service, not rebuilt): called members only.
 * loadAd fills unless the test made the unit fail; showAd displays and closes the loaded ad.
 */
package com.unity3d.mediation.interstitial;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.unity3d.mediation.AdUnits;
import com.unity3d.mediation.LevelPlayAdError;
import com.unity3d.mediation.LevelPlayAdInfo;

public class LevelPlayInterstitialAd {
	private final String adUnitId;
	private LevelPlayInterstitialAdListener listener;
	private boolean loaded;

	public LevelPlayInterstitialAd(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setListener(LevelPlayInterstitialAdListener listener) {
		this.listener = listener;
	}

	/** Answers on the main looper, as the service does. */
	public void loadAd() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				loaded = AdUnits.fills(adUnitId);
				if (listener == null) return;
				if (loaded) listener.onAdLoaded(new LevelPlayAdInfo(adUnitId));
				else listener.onAdLoadFailed(new LevelPlayAdError(509, "No fill"));
			}
		});
	}

	public boolean isAdReady() {
		return loaded;
	}

	public static boolean isPlacementCapped(String placement) {
		return AdUnits.isCapped(placement);
	}

	/**
	 * Reports displayed and closed at once, ignoring activity and placement; a real ad shows
	 * first.
	 */
	public void showAd(Activity activity, String placement) {
		final LevelPlayAdInfo info = new LevelPlayAdInfo(adUnitId);
		if (!loaded) {
			if (listener != null) listener.onAdDisplayFailed(new LevelPlayAdError(510, "No ad loaded"), info);
			return;
		}
		loaded = false;
		if (listener != null) {
			listener.onAdDisplayed(info);
			listener.onAdClosed(info);
		}
	}
}
