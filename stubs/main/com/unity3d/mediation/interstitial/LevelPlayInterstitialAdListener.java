/*
 * Stand-in for the Unity LevelPlay ads SDK (ad service, not rebuilt): called members only.
 */
package com.unity3d.mediation.interstitial;

import com.unity3d.mediation.LevelPlayAdError;
import com.unity3d.mediation.LevelPlayAdInfo;

public interface LevelPlayInterstitialAdListener {
	void onAdLoaded(LevelPlayAdInfo info);

	void onAdLoadFailed(LevelPlayAdError error);

	void onAdDisplayed(LevelPlayAdInfo info);

	void onAdDisplayFailed(LevelPlayAdError error, LevelPlayAdInfo info);

	void onAdClicked(LevelPlayAdInfo info);

	void onAdClosed(LevelPlayAdInfo info);

	default void onAdInfoChanged(LevelPlayAdInfo info) {
	}
}
