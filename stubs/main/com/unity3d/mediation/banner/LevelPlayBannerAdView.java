/*
 * Stand-in for the Unity LevelPlay ads SDK (ad service, not rebuilt): called members only.
 * The banner view: a load answers on the main looper and, when the unit fills, shows the ad as a
 * plain coloured panel with its unit id.
 */
package com.unity3d.mediation.banner;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.unity3d.mediation.AdUnits;
import com.unity3d.mediation.LevelPlayAdError;
import com.unity3d.mediation.LevelPlayAdInfo;
import com.unity3d.mediation.LevelPlayAdSize;

public class LevelPlayBannerAdView extends FrameLayout {
	private final String adUnitId;
	private LevelPlayBannerAdViewListener listener;
	private boolean destroyed;

	/**
	 * The config and its ad size are ignored here, while the LevelPlay view takes its banner size
	 * from the config.
	 */
	public LevelPlayBannerAdView(Context context, String adUnitId, Config config) {
		super(context);
		this.adUnitId = adUnitId;
	}

	@Deprecated
	public void setBannerListener(LevelPlayBannerAdViewListener listener) {
		this.listener = listener;
	}

	public void loadAd() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (destroyed) return;
				removeAllViews();
				// Fill comes from the AdUnits test settings, not from an ad request to the
				// service.
				if (!AdUnits.fills(adUnitId)) {
					if (listener != null) listener.onAdLoadFailed(new LevelPlayAdError(509, "No fill"));
					return;
				}
				final TextView ad = new TextView(getContext());
				ad.setText("Ad " + adUnitId);
				ad.setTextColor(Color.WHITE);
				ad.setBackgroundColor(Color.rgb(0x1E, 0x5A, 0xA8));
				ad.setGravity(Gravity.CENTER);
				addView(ad, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
				final LevelPlayAdInfo info = new LevelPlayAdInfo(adUnitId);
				if (listener != null) {
					listener.onAdLoaded(info);
					listener.onAdDisplayed(info);
				}
			}
		});
	}

	public void destroy() {
		destroyed = true;
		removeAllViews();
	}

	public static class Config {
		private final LevelPlayAdSize adSize;

		private Config(LevelPlayAdSize adSize) {
			this.adSize = adSize;
		}

		public static class Builder {
			private LevelPlayAdSize adSize;

			public Builder setAdSize(LevelPlayAdSize adSize) {
				this.adSize = adSize;
				return this;
			}

			public Config build() {
				return new Config(adSize);
			}
		}
	}
}
