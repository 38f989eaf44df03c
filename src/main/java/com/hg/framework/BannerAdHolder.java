/*
 * Wraps one LevelPlay banner view, built at construction for the activity from FrameworkWrapper,
 * and forwards load, listener and destroy calls to it. Every method checks the view for null, so
 * calls after release or destroy do nothing, and getView then returns null; onPause and onResume
 * are empty.
 */
package com.hg.framework;

import android.app.Activity;
import android.view.View;

import com.unity3d.mediation.LevelPlayAdSize;
import com.unity3d.mediation.banner.LevelPlayBannerAdView;
import com.unity3d.mediation.banner.LevelPlayBannerAdViewListener;

class BannerAdHolder {

	private LevelPlayBannerAdView bannerView;

	BannerAdHolder(String unitId, LevelPlayAdSize adSize) {
		create(unitId, adSize);
	}

	void release() {
		// The listener is cleared first because setListener does nothing once destroy has set the
		// view to null.
		setListener(null);
		destroy();
	}

	void destroy() {
		if (bannerView != null) {
			bannerView.destroy();
			bannerView = null;
		}
	}

	View getView() {
		if (bannerView != null) {
			return bannerView;
		}
		return null;
	}

	void load() {
		if (bannerView != null) {
			bannerView.loadAd();
		}
	}

	void onPause() {
	}

	void onResume() {
	}
	
	@SuppressWarnings("deprecation")
	void setListener(LevelPlayBannerAdViewListener listener) {
		if (bannerView != null) {
			bannerView.setBannerListener(listener);
		}
	}
	
	void create(String unitId, LevelPlayAdSize adSize) {

		Activity activity = FrameworkWrapper.getActivity();
		LevelPlayBannerAdView.Config config =
			new LevelPlayBannerAdView.Config.Builder()
				.setAdSize(adSize)
				.build();

		bannerView = new LevelPlayBannerAdView(activity, unitId, config);

	}
}
