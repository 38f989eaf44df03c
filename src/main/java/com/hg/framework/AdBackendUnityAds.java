/*
 * Shows a LevelPlay banner inside an AdBorder and reports its events to AdManager as an AdBackend.
 * The constructor only reads properties; init starts LevelPlay and registers for activity
 * lifecycle events. The init success callback then computes the ad size, builds the border and
 * BannerAdHolder, and sets initialized only when an ad unit id and a non-zero size exist.
 * requestAd and setAdVisibility rebuild the banner view when needed, show or hide the border and
 * start loads, and the banner listener fires events only while the border is visible.
 */
package com.hg.framework;

import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;

import com.hg.framework.manager.AdBackend;
import com.hg.framework.manager.AdBorder;
import com.hg.framework.manager.AdError;
import com.hg.framework.manager.AdManager;
import com.unity3d.mediation.LevelPlay;
import com.unity3d.mediation.LevelPlayAdError;
import com.unity3d.mediation.LevelPlayAdInfo;
import com.unity3d.mediation.LevelPlayAdSize;
import com.unity3d.mediation.LevelPlayConfiguration;
import com.unity3d.mediation.LevelPlayInitError;
import com.unity3d.mediation.LevelPlayInitListener;
import com.unity3d.mediation.banner.LevelPlayBannerAdViewListener;

import java.util.HashMap;

public class AdBackendUnityAds implements AdBackend, IActivityLifecycleListener
{
	private String gameId;
	private final String adUnitId;
	/**
	 * Null until the init success callback runs, and again after dispose.
	 */
	private BannerAdHolder bannerAd;
	/**
	 * Becomes true only in the init success callback, once the identifier and size check out.
	 */
	private boolean initialized = false;
	private AdBorder border;
	private final String moduleName;
	private final boolean debugLogs;

	private final boolean borderEnabled;
	private final int borderSize;
	/**
	 * Pixel sizes computed in onInitSuccess and returned by getAdWidth and getAdHeight; both are
	 * zero before then.
	 */
	private int adWidth;
	private int adHeight;
	private final String anchor;
	private final String borderColor;
	private final boolean removeAdButtonEnabled;
	private final String offlineBannerUrl;
	private final boolean removeAdBorderClickDisabled;
	/**
	 * Adaptive size in dp from LevelPlay, used both to build the banner and to rebuild its view
	 * later.
	 */
	private LevelPlayAdSize adSize;

	public AdBackendUnityAds(final String name, final HashMap<String, String> properties)
	{
		this.moduleName = name;
		this.debugLogs = FrameworkWrapper.getBooleanProperty("unityads.debug.logs", properties, false);

		this.gameId = FrameworkWrapper.getStringProperty("unityads.game.id", properties, null);

		String sAdUnitId = FrameworkWrapper.getStringProperty("unityads.ad.unit.id", properties, null);
		// An empty identifier is treated like a missing one, so the init success check reports it.
		if ((sAdUnitId != null) && sAdUnitId.isEmpty())
		{
			sAdUnitId = null;
		}
		this.adUnitId = sAdUnitId;

		this.borderEnabled = FrameworkWrapper.getBooleanProperty("unityads.border.enabled", properties, false);
		if (this.borderEnabled)
		{
			// An enabled border defaults to 16; without a border the size is fixed at 0.
			this.borderSize = FrameworkWrapper.getIntegerProperty("unityads.border.size", properties, 0x10);
		}
		else
		{
			this.borderSize = 0;
			final float cocos2dScaleFactor = FrameworkWrapper.getFloatProperty("admanager.internal.cocos2d.scalefactor", properties, 1.0f);
			final int customX = FrameworkWrapper.getIntegerProperty("unityads.border.x", properties, 0);
			final int customY = FrameworkWrapper.getIntegerProperty("unityads.border.y", properties, 0);
		}

		this.anchor = FrameworkWrapper.getStringProperty("unityads.anchor", properties, "top|center");
		this.borderColor = FrameworkWrapper.getStringProperty("unityads.border.colorARGB", properties, "FF000000");

		this.removeAdButtonEnabled = FrameworkWrapper.getBooleanProperty("unityads.disable.removead.button", properties, !this.borderEnabled);
		this.offlineBannerUrl = FrameworkWrapper.getStringProperty("unityads.offlinebanner.url", properties, null);
		this.removeAdBorderClickDisabled = FrameworkWrapper.getBooleanProperty("unityads.disable.removead.border.click", properties, false);
	}

	private AdError toAdError(int adErrorCode)
	{
		return AdError.AD_ERROR_UNKNOWN;
	}

	private LevelPlayInitListener initListener = new LevelPlayInitListener() {
	@Override
		public void onInitFailed(LevelPlayInitError error) {
			if (AdBackendUnityAds.this.debugLogs) {
				FrameworkWrapper.logDebug("AdBackendUnityAds(" + AdBackendUnityAds.this.moduleName + "): LevelPlayInitListener.onInitFailed()\n    Error Code: " + error.getErrorCode() + "\n    Error Message: " + error.getErrorMessage() + "\n    Thread: " + FrameworkWrapper.getThreadInfo());
			}
		}

		@Override
		public void onInitSuccess(LevelPlayConfiguration configuration) {
			if (AdBackendUnityAds.this.debugLogs) {
				FrameworkWrapper.logDebug("AdBackendUnityAds(" + AdBackendUnityAds.this.moduleName + "): LevelPlayInitListener.onInitSuccess()\n    Thread: " + FrameworkWrapper.getThreadInfo());
			}

			final DisplayMetrics metrics = FrameworkWrapper.getDisplayMetrics();

			// The adaptive size is in dp; the branches below multiply it by density to get pixels.
			AdBackendUnityAds.this.adSize = LevelPlayAdSize.createAdaptiveAdSize(FrameworkWrapper.getActivity());

			if (AdBackendUnityAds.this.borderEnabled && (AdBackendUnityAds.this.borderSize > 0))
			{
				// With a border, the ad spans the full screen width. Example: height 50 dp, border
				// 16 and density 2.0 give adHeight (50 + 16) * 2 = 132 pixels.
				AdBackendUnityAds.this.adWidth = metrics.widthPixels;
				AdBackendUnityAds.this.adHeight = (int) ((AdBackendUnityAds.this.adSize.getHeight() + AdBackendUnityAds.this.borderSize) * metrics.density);
			}
			else
			{
				// Without a border, both sides convert directly: 320 x 50 dp at density 3.0 gives
				// 960 x 150 pixels.
				AdBackendUnityAds.this.adWidth = (int) (AdBackendUnityAds.this.adSize.getWidth() * metrics.density);
				AdBackendUnityAds.this.adHeight = (int) (AdBackendUnityAds.this.adSize.getHeight() * metrics.density);
			}

			// AdBorder receives the dp size, not the pixel values computed above.
			final Point adSize = new Point(AdBackendUnityAds.this.adSize.getWidth(), AdBackendUnityAds.this.adSize.getHeight());
			AdBackendUnityAds.this.border = new AdBorder(FrameworkWrapper.getActivity()
				, adSize
				, AdBackendUnityAds.this.anchor
				, AdBackendUnityAds.this.borderColor
				, AdBackendUnityAds.this.borderEnabled ? AdBackendUnityAds.this.borderSize : 0
				, AdBackendUnityAds.this.offlineBannerUrl
				, AdBackendUnityAds.this.moduleName
				, !AdBackendUnityAds.this.removeAdButtonEnabled
				, AdBackendUnityAds.this.removeAdBorderClickDisabled
			);

			AdBackendUnityAds.this.bannerAd = new BannerAdHolder(AdBackendUnityAds.this.adUnitId, AdBackendUnityAds.this.adSize);
			AdBackendUnityAds.this.bannerAd.setListener(AdBackendUnityAds.this.bannerListener);

			// The view is attached before the validity check, so border and bannerAd exist even
			// when initialized stays false.
			AdBackendUnityAds.this.border.setAdView(AdBackendUnityAds.this.bannerAd.getView());

			// This check runs inside the init success callback. On failure it logs the error and
			// initialized stays false; a throw here would crash the app from the SDK callback.
			if ((AdBackendUnityAds.this.adUnitId == null) ||
					(AdBackendUnityAds.this.adWidth == 0) || (AdBackendUnityAds.this.adHeight == 0))
			{
				final StringBuilder message = new StringBuilder();
				message.append("AdBackendUnityAds(").append(AdBackendUnityAds.this.moduleName).append("): ctor()\n");
				message.append("    ERROR creating the plugin");
				if (AdBackendUnityAds.this.adUnitId == null)
				{
					message.append("\n    Missing ad identifier that fits the current screen resolution, use ");
					message.append("unityads.ad.unit.id");
					message.append(" to set a valid identifier");
				}
				if ((AdBackendUnityAds.this.adWidth == 0) || (AdBackendUnityAds.this.adHeight == 0))
				{
					message.append("\n    Failed to determine the correct ad size");
				}
				FrameworkWrapper.logError(message.toString());
				return;
			}
			else
			{
				AdBackendUnityAds.this.initialized = true;
			}
		}
	};

	 LevelPlayBannerAdViewListener bannerListener = new LevelPlayBannerAdViewListener() {
		 @Override
		 public void onAdClicked(LevelPlayAdInfo info) {
			 LevelPlayBannerAdViewListener.super.onAdClicked(info);
			 if (AdBackendUnityAds.this.debugLogs) {
				 FrameworkWrapper.logDebug("AdBackendUnityAds(" + AdBackendUnityAds.this.moduleName + "): onBannerClick()\n    Thread: " + FrameworkWrapper.getThreadInfo());
			 }
		 }

		 @Override
		 public void onAdDisplayed(LevelPlayAdInfo info) {
			 LevelPlayBannerAdViewListener.super.onAdDisplayed(info);
			 if (AdBackendUnityAds.this.debugLogs) {
				 FrameworkWrapper.logDebug("AdBackendUnityAds(" + AdBackendUnityAds.this.moduleName + "): onAdDisplayed()\n    Thread: " + FrameworkWrapper.getThreadInfo());
			 }
			 // Presentation is reported only while the border is shown, so a load that finishes
			 // after hiding is not announced.
			 if (AdBackendUnityAds.this.border.isVisible()) {
				 AdManager.fireOnPresentAd(AdBackendUnityAds.this.moduleName);
			 }
		 }

		 @Override
		 public void onAdLoaded(LevelPlayAdInfo info) {

		 }

		 @Override
		 public void onAdLeftApplication(LevelPlayAdInfo info) {
			 LevelPlayBannerAdViewListener.super.onAdLeftApplication(info);
			 if (AdBackendUnityAds.this.debugLogs) {
				 FrameworkWrapper.logDebug("AdBackendUnityAds(" + AdBackendUnityAds.this.moduleName + "): onAdLeftApplication()\n    Thread: " + FrameworkWrapper.getThreadInfo());
			 }
		 }

		 @Override
		 public void onAdLoadFailed(LevelPlayAdError adError) {
			 if (AdBackendUnityAds.this.debugLogs) {
				 FrameworkWrapper.logDebug("AdBackendUnityAds(" + AdBackendUnityAds.this.moduleName + "): onAdLoadFailed()\n    Error Code: " + adError.getErrorCode() + "    Error Message: " + adError.getErrorMessage() + "    Thread: " + FrameworkWrapper.getThreadInfo());
			 }
			 // The border learns of every failure; only the AdManager event depends on visibility.
			 AdBackendUnityAds.this.border.adFailed();
			 if (AdBackendUnityAds.this.border.isVisible()) {
				 AdManager.fireOnRequestAdFailure(AdBackendUnityAds.this.moduleName, AdBackendUnityAds.this.toAdError(adError.getErrorCode()));
			 }
		 }
	 };

	private void clearAdState() {
	}

	@Override
	public void dispose()
	{
		if (this.debugLogs)
		{
			FrameworkWrapper.logDebug("AdBackendUnityAds(" + this.moduleName + "): dispose()\n    Thread: " + FrameworkWrapper.getThreadInfo());
		}
		// Unregistered before releasing, so later lifecycle callbacks no longer reach this
		// backend.
		PluginRegistry.unregisterActivityLifecycleListener(this);
		if (this.bannerAd != null) {
			clearAdState();

			this.bannerAd.release();
			this.bannerAd = null;
		}
		if (this.border != null) {
			this.border.removeFromSuperView();
			this.border = null;
		}
	}

	@Override
	public int getAdHeight()
	{
		if (this.debugLogs)
		{
			FrameworkWrapper.logDebug("AdBackendUnityAds(" + this.moduleName + "): getAdHeight()\n    Thread: " + FrameworkWrapper.getThreadInfo());
		}
		return this.adHeight;
	}

	@Override
	public int getAdWidth()
	{
		if (this.debugLogs)
		{
			FrameworkWrapper.logDebug("AdBackendUnityAds(" + this.moduleName + "): getAdWidth()\n    Thread: " + FrameworkWrapper.getThreadInfo());
		}
		return this.adWidth;
	}

	@Override
	public void init()
	{
		if (!this.initialized)
		{
			// Each call made while initialized is still false starts LevelPlay and registers the
			// lifecycle listener again.
			LevelPlayBase.init(this.gameId, this.initListener);
			PluginRegistry.registerActivityLifecycleListener(this);

			if (this.debugLogs) {
				final StringBuilder message = new StringBuilder();
				message.append("AdBackendUnityAds(").append(this.moduleName).append("): init()\n");
				message.append("    SDK Version: ").append(LevelPlay.getSdkVersion());
				message.append("\n");
				message.append("    Game Identifier: ").append(this.gameId).append("\n");
				message.append("    Ad Identifier: ").append(this.adUnitId).append("\n");
				message.append("    Border enabled: ").append(this.borderEnabled ? "true" : "false").append("\n");
				message.append("    Border size: ").append(this.borderSize).append("\n");
				message.append("    Border color: ").append(this.borderColor).append("\n");
				message.append("    Offline Banner: ").append(this.offlineBannerUrl).append("\n");
				message.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
				FrameworkWrapper.logDebug(message.toString());
			}
		}
	}

	@Override
	public boolean isInitialized()
	{
		return this.initialized;
	}

	@Override
	public void onCreate() {
	}

	@Override
	public void onDestroy() {
		if (this.bannerAd != null)
		{
			// Releases the banner but keeps the reference, unlike dispose.
			this.bannerAd.release();
		}
	}

	@Override
	public void onPause() {
		if (this.bannerAd != null)
		{
			this.bannerAd.onPause();
		}
	}

	@Override
	public void onRestart() {
	}

	@Override
	public void onResume()
	{
		if (this.bannerAd != null)
		{
			this.bannerAd.onResume();
		}
	}

	@Override
	public void onStart() {
	}

	@Override
	public void onStop() {
	}

	private void loadBannerAd()
	{
		// Without a holder, no load starts: the border shows its failure state and AdManager gets
		// AD_ERROR_INVALID_REQUEST.
		if (this.bannerAd == null)
		{
			this.border.adFailed();
			AdManager.fireOnRequestAdFailure(this.moduleName, AdError.AD_ERROR_INVALID_REQUEST);
			return;
		}
		
		this.bannerAd.load();
	}

	@Override
	public void requestAd()
	{
		if (this.debugLogs)
		{
			FrameworkWrapper.logDebug("AdBackendUnityAds(" + this.moduleName + "): requestAd()\n    Thread: " + FrameworkWrapper.getThreadInfo());
		}
		// A holder without a view gets a new one with the same unit id and size, with the listener
		// set and the view attached to the border, before it is shown.
		if (this.bannerAd.getView() == null)
		{
			this.bannerAd.create(this.adUnitId, this.adSize);
			this.bannerAd.setListener(this.bannerListener);
			this.border.setAdView(this.bannerAd.getView());
		}
		this.border.setVisible(true);
		this.loadBannerAd();
	}

	@Override
	public void setAdVisibility(final boolean visible)
	{
		if (this.debugLogs)
		{
			final StringBuilder message = new StringBuilder();
			message.append("AdBackendUnityAds(").append(this.moduleName).append("): setAdVisibility()\n");
			message.append("    Visibility: ").append(visible ? "true" : "false").append("\n");
			message.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
			FrameworkWrapper.logDebug(message.toString());
		}
		if (this.border != null)
		{
			final boolean isVisible = this.border.isVisible();

			// Does nothing when the border already has the requested visibility, so repeated calls
			// do not reload.
			if ((isVisible != visible))
			{
				if (visible)
				{
					if (this.bannerAd != null)
					{

						if (this.bannerAd.getView() == null)
						{
							this.bannerAd.create(this.adUnitId, this.adSize);
							this.bannerAd.setListener(this.bannerListener);
							this.border.setAdView(this.bannerAd.getView());
						}

						// Resumes the banner before loading, which undoes the onPause from an
						// earlier hide.
						this.bannerAd.onResume();
						this.loadBannerAd();
					}
				}
				else
				{
					if (this.bannerAd != null)
					{
						this.bannerAd.onPause();

						// Only on API 19 (KITKAT) is the banner destroyed and detached while
						// hidden; showing it again goes through the create branch above.
						if (FrameworkWrapper.getSDKVersion() == Build.VERSION_CODES.KITKAT)
						{
							this.bannerAd.destroy();
							this.border.setAdView(null);
						}

						this.clearAdState();
					}
				}
				// The border changes last, after the banner has been resumed and loaded, or
				// paused.
				this.border.setVisible(visible);
			}
		}
	}

	@Override
	public void startRemoveAdButtonAnimation()
	{
		if (this.debugLogs)
		{
			FrameworkWrapper.logDebug("AdBackendUnityAds(" + this.moduleName + "): startRemoveAdButtonAnimation()\n    Thread: " + FrameworkWrapper.getThreadInfo());
		}
		// Relies on the border built by a successful LevelPlay init.
		this.border.startRemoveAdButtonAnimation();
	}

	@Override
	public void stopRemoveAdButtonAnimation(final boolean reenableButton)
	{
		if (this.debugLogs)
		{
			final StringBuilder message = new StringBuilder();
			message.append("AdBackendUnityAds(").append(this.moduleName).append("): stopRemoveAdButtonAnimation()\n");
			message.append("    Reenable Button: ").append(reenableButton ? "true" : "false").append("\n");
			message.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
			FrameworkWrapper.logDebug(message.toString());
		}
		this.border.stopRemoveAdButtonAnimation(reenableButton);
	}

}
