/*
 * Stand-in for the Unity LevelPlay ads SDK (ad service, not rebuilt): called members only.
 */
package com.unity3d.mediation.banner;

import com.unity3d.mediation.LevelPlayAdError;
import com.unity3d.mediation.LevelPlayAdInfo;

public interface LevelPlayBannerAdViewListener {
	void onAdLoaded(LevelPlayAdInfo info);

	void onAdLoadFailed(LevelPlayAdError error);

	default void onAdDisplayed(LevelPlayAdInfo info) {
	}

	default void onAdClicked(LevelPlayAdInfo info) {
	}

	default void onAdLeftApplication(LevelPlayAdInfo info) {
	}
}
