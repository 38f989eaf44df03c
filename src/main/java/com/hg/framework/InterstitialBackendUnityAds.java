/*
 * Adapts the LevelPlay mediation SDK to the framework's interstitial backend contract. It serves
 * either a plain interstitial or a rewarded ad, chosen once by a property read in the constructor.
 * The constructor reads the game ID, ad unit ID, reward amount and mode from the property map and
 * rejects a missing ID. init() starts SDK initialization, and only its success callback creates
 * the ad object for the chosen mode; doRequestInterstitial() then loads it and
 * doShowInterstitial() shows it. The listener callbacks forward dismissal, reward and error events
 * to InterstitialManager under this backend's identifier, and a request made before initialization
 * succeeds returns a failed status.
 */
package com.hg.framework;

import android.util.Log;

import com.unity3d.mediation.rewarded.LevelPlayRewardedAdListener;

import java.util.HashMap;

public class InterstitialBackendUnityAds extends com.hg.framework.manager.AbstractInterstitialBackend
{
	// Fields
	
	/**
	 * Boolean Property. Enable full debug logs in the adapter.
	 */
	private static final String PLUGIN_PROPERTY_DEBUG_LOGS = "unityads.debug.logs";
	/**
	 * Required string property; the constructor throws when it is absent, and init() passes it to
	 * LevelPlayBase.init.
	 */
	private static final String PLUGIN_PROPERTY_GAME_ID = "unityads.game.id";
	/**
	 * Required string property naming the ad unit used to build the ad object, to show it and to
	 * check placement capping.
	 */
	private static final String PLUGIN_PROPERTY_AD_UNIT_ID = "unityads.ad.unit.id";
	/**
	 * Integer property, default 0, reported as the reward only in rewarded mode.
	 */
	private static final String PLUGIN_PROPERTY_REWARD_AMOUNT = "unityads.reward.amount";
	/**
	 * Boolean property, default false; true switches every request and show path to the rewarded
	 * ad object.
	 */
	private static final String PLUGIN_PROPERTY_USE_REWARDED = "unityads.use.rewarded.interstitial";
	
	private final String gameId;
	
	/**
	 * Not final because dispose() clears it; once it is null, doShowInterstitial() returns false
	 * and hasInterstitialReady() reports false.
	 */
	private String adUnitId;
	
	private int rewardAmount;
	
	private final boolean useRewarded;
	
	/**
	 * Guards init() against starting a second SDK initialization while one is pending; both init
	 * callbacks clear it.
	 */
	boolean initializing = false;
	
	/**
	 * Only the one of these two that matches useRewarded is created, in onInitSuccess; the other
	 * stays null.
	 */
	private com.unity3d.mediation.interstitial.LevelPlayInterstitialAd interstitialAd;
	private com.unity3d.mediation.rewarded.LevelPlayRewardedAd rewardedAd;
	
	// Inner Classes
	
	private com.unity3d.mediation.LevelPlayInitListener initListener = new com.unity3d.mediation.LevelPlayInitListener()
	{
		@Override
		public void onInitFailed(com.unity3d.mediation.LevelPlayInitError error) {
			if (enableDebugLogs) {
				FrameworkWrapper.logDebug("HG.UnityAds(" + backendIdentifier + "): LevelPlayInitListener.onInitFailed()\n"
						+ "    Error Code: " + error.getErrorCode() + "\n"
						+ "    Error Message: " + error.getErrorMessage() + "\n"
						+ "    Thread: " + FrameworkWrapper.getThreadInfo());
			}
			// Clearing both flags reopens the guard in init(), so the next init() call starts
			// initialization again.
			initialized = false;
			initializing = false;
			reportInterstitialError(InterstitialManager.InterstitialErrors.INTERSTITIAL_ERROR_INITIALIZE_FAILED);
		}

		@Override
		public void onInitSuccess(com.unity3d.mediation.LevelPlayConfiguration configuration) {
			if (enableDebugLogs) {
				FrameworkWrapper.logDebug("HG.UnityAds(" + backendIdentifier + "): LevelPlayInitListener.onInitSuccess()\n"
						+ "    Thread: " + FrameworkWrapper.getThreadInfo());
			}
			initialized = true;
			initializing = false;

			// The ad object is created only here, so doRequestInterstitial() and
			// doShowInterstitial() find it null until initialization has succeeded.
			if (useRewarded) {
				rewardedAd = new com.unity3d.mediation.rewarded.LevelPlayRewardedAd(adUnitId);
				rewardedAd.setListener(rewardedAdListener);
			} else {
				interstitialAd = new com.unity3d.mediation.interstitial.LevelPlayInterstitialAd(adUnitId);
				interstitialAd.setListener(interstitialAdListener);
			}
		}
	};
	
	/**
	 * Forwards plain interstitial events: a close becomes a dismissal, and both load and display
	 * failures become a generic unknown error.
	 */
	com.unity3d.mediation.interstitial.LevelPlayInterstitialAdListener interstitialAdListener = new com.unity3d.mediation.interstitial.LevelPlayInterstitialAdListener()
	{



		@Override
		public void onAdClicked(com.unity3d.mediation.LevelPlayAdInfo info) {
			if (enableDebugLogs) {
				FrameworkWrapper.logDebug("HG.UnityAds(" + backendIdentifier + "): LevelPlayInterstitialAdListener.onAdClicked()\n"
						+ "HG.UnityAds    placementId: " + info.getAdUnitId() + "\n"
						+ "    Thread: " + FrameworkWrapper.getThreadInfo());
			}
		}

		@Override
		public void onAdClosed(com.unity3d.mediation.LevelPlayAdInfo info) {
			if (enableDebugLogs) {
				FrameworkWrapper.logDebug("HG.UnityAds(" + backendIdentifier + "): LevelPlayInterstitialAdListener.onAdClosed()\n"
						+ "HG.UnityAds    placementId: " + info.getAdUnitId() + "\n"
						+ "    Thread: " + FrameworkWrapper.getThreadInfo());
			}
			// Reported on close so the manager learns that the presentation started in
			// doShowInterstitial() has ended.
			InterstitialManager.fireOnInterstitialDismissed(backendIdentifier);
		}

		@Override
		public void onAdDisplayFailed(com.unity3d.mediation.LevelPlayAdError error,com.unity3d.mediation.LevelPlayAdInfo info) {
			if (enableDebugLogs) {
				FrameworkWrapper.logDebug("HG.UnityAds(" + backendIdentifier + "): LevelPlayInterstitialAdListener.onAdDisplayFailed()\n"
						+ "    Error Code: " + error.getErrorCode() + "    Error Message: " + error.getErrorMessage()
						+ "    Thread: " + FrameworkWrapper.getThreadInfo());
			}
			reportInterstitialError(InterstitialManager.InterstitialErrors.INTERSTITIAL_ERROR_UNKNOWN);
		}

		@Override
		public void onAdDisplayed(com.unity3d.mediation.LevelPlayAdInfo info) {
			if (enableDebugLogs) {
				FrameworkWrapper.logDebug("HG.UnityAds(" + backendIdentifier + "): LevelPlayInterstitialAdListener.onAdDisplayed()\n"
						+ "HG.UnityAds    placementId: " + info.getAdUnitId() + "\n"
						+ "    Thread: " + FrameworkWrapper.getThreadInfo());
			}
		}

		@Override
		public void onAdInfoChanged(com.unity3d.mediation.LevelPlayAdInfo info) {
			// Delegates to the interface's default method, so info changes add no behavior here.
			com.unity3d.mediation.interstitial.LevelPlayInterstitialAdListener.super.onAdInfoChanged(info);
		}

		@Override
		public void onAdLoadFailed(com.unity3d.mediation.LevelPlayAdError error) {
			if (enableDebugLogs) {
				FrameworkWrapper.logDebug("HG.UnityAds(" + backendIdentifier + "): LevelPlayInterstitialAdListener.onAdLoadFailed()\n"
						+ "    Error Code: " + error.getErrorCode() + "    Error Message: " + error.getErrorMessage()
						+ "    Thread: " + FrameworkWrapper.getThreadInfo());
			}
			reportInterstitialError(InterstitialManager.InterstitialErrors.INTERSTITIAL_ERROR_UNKNOWN);
		}

		@Override
		public void onAdLoaded(com.unity3d.mediation.LevelPlayAdInfo info) {}
	};
	
	/**
	 * Mirrors the interstitial listener for rewarded mode and adds onAdRewarded, the only place a
	 * reward is passed on.
	 */
	LevelPlayRewardedAdListener rewardedAdListener = new LevelPlayRewardedAdListener()
	{

		@Override
		public void onAdClicked(com.unity3d.mediation.LevelPlayAdInfo info) {
			if (enableDebugLogs) {
				FrameworkWrapper.logDebug("HG.UnityAds(" + backendIdentifier + "): LevelPlayRewardedAdListener.onAdClicked()\n"
						+ "HG.UnityAds    placementId: " + info.getAdUnitId() + "\n"
						+ "    Thread: " + FrameworkWrapper.getThreadInfo());
			}
		}

		@Override
		public void onAdClosed(com.unity3d.mediation.LevelPlayAdInfo info) {
			if (enableDebugLogs) {
				FrameworkWrapper.logDebug("HG.UnityAds(" + backendIdentifier + "): LevelPlayRewardedAdListener.onAdClosed()\n"
						+ "HG.UnityAds    placementId: " + info.getAdUnitId() + "\n"
						+ "    Thread: " + FrameworkWrapper.getThreadInfo());
			}
			InterstitialManager.fireOnInterstitialDismissed(backendIdentifier);
		}

		@Override
		public void onAdDisplayFailed(com.unity3d.mediation.LevelPlayAdError error,com.unity3d.mediation.LevelPlayAdInfo info) {
			if (enableDebugLogs) {
				FrameworkWrapper.logDebug("HG.UnityAds(" + backendIdentifier + "): LevelPlayRewardedAdListener.onAdDisplayFailed()\n"
						+ "    Error Code: " + error.getErrorCode() + "    Error Message: " + error.getErrorMessage()
						+ "    Thread: " + FrameworkWrapper.getThreadInfo());
			}
			reportInterstitialError(InterstitialManager.InterstitialErrors.INTERSTITIAL_ERROR_UNKNOWN);
		}

		@Override
		public void onAdDisplayed(com.unity3d.mediation.LevelPlayAdInfo info) {
			if (enableDebugLogs) {
				FrameworkWrapper.logDebug("HG.UnityAds(" + backendIdentifier + "): LevelPlayRewardedAdListener.onAdDisplayed()\n"
						+ "HG.UnityAds    placementId: " + info.getAdUnitId() + "\n"
						+ "    Thread: " + FrameworkWrapper.getThreadInfo());
			}
		}

		@Override
		public void onAdInfoChanged(com.unity3d.mediation.LevelPlayAdInfo info) {
			LevelPlayRewardedAdListener.super.onAdInfoChanged(info);
		}

		@Override
		public void onAdLoadFailed(com.unity3d.mediation.LevelPlayAdError error) {
			if (enableDebugLogs) {
				FrameworkWrapper.logDebug("HG.UnityAds(" + backendIdentifier + "): LevelPlayRewardedAdListener.onAdLoadFailed()\n"
						+ "    Error Code: " + error.getErrorCode() + "    Error Message: " + error.getErrorMessage()
						+ "    Thread: " + FrameworkWrapper.getThreadInfo());
			}
			reportInterstitialError(InterstitialManager.InterstitialErrors.INTERSTITIAL_ERROR_UNKNOWN);
		}

		@Override
		public void onAdLoaded(com.unity3d.mediation.LevelPlayAdInfo info) {}

		@Override
		public void onAdRewarded(com.unity3d.mediation.rewarded.LevelPlayReward reward,com.unity3d.mediation.LevelPlayAdInfo info) {
			if (enableDebugLogs) {
				FrameworkWrapper.logDebug("HG.UnityAds(" + backendIdentifier + "): LevelPlayRewardedAdListener.onAdRewarded()\n"
						+ "HG.UnityAds    Reward: " + getInterstitialReward() + "\n"
						+ "    Thread: " + FrameworkWrapper.getThreadInfo());
			}
			// The amount sent comes from getInterstitialReward(), not from the LevelPlayReward the
			// SDK supplies; with the reward property set to 5, the manager receives 5 whatever the
			// SDK reward holds.
			InterstitialManager.fireOnRewardedInterstitialFinished(backendIdentifier, getInterstitialReward());
		}
	};
	
	// Constructor
	public InterstitialBackendUnityAds(String placement, HashMap<String, String> properties) {
		super(placement, properties);
		
		FrameworkWrapper.logDebug("HG.UnityAds(" + backendIdentifier + "): InterstitialBackendUnityAds()\n"
				+ "    Thread: " + FrameworkWrapper.getThreadInfo());

        // Debug logging is read first so later logs honor it; the entry log just above is written
        // regardless of this flag.
        enableDebugLogs = FrameworkWrapper.getBooleanProperty(PLUGIN_PROPERTY_DEBUG_LOGS, properties, false);

		// Load Properties
		gameId = FrameworkWrapper.getStringProperty(PLUGIN_PROPERTY_GAME_ID, properties, null);
		adUnitId = FrameworkWrapper.getStringProperty(PLUGIN_PROPERTY_AD_UNIT_ID, properties, null);
		rewardAmount = FrameworkWrapper.getIntegerProperty(PLUGIN_PROPERTY_REWARD_AMOUNT, properties, 0);
		useRewarded = FrameworkWrapper.getBooleanProperty(PLUGIN_PROPERTY_USE_REWARDED, properties, false);

		// Both IDs are checked before throwing, so the error log lists each missing property. With
		// neither set it adds two lines, and the IllegalArgumentException then stops the backend
		// from being created.
		if (gameId == null || adUnitId == null) {
			StringBuilder sb = new StringBuilder();
			sb.append("HG." + "UnityAds");
			sb.append("(").append(backendIdentifier).append(")").append(": ctor()\n");
			sb.append("    ERROR creating the plugin");
			if (gameId == null) {
				sb.append("\n    Missing Unity Ads Android Game ID, use ").append(PLUGIN_PROPERTY_GAME_ID).append("to set a valid id");
			}
			if (adUnitId == null) {
				sb.append("\n    Missing Unity Ads Ad Unit ID, use ").append(PLUGIN_PROPERTY_AD_UNIT_ID).append("to set a valid id");
			}
			FrameworkWrapper.logError(sb.toString());
			throw new IllegalArgumentException("Failed to create UnityAds backend.");
		}
	}

	// Public Methods
	@Override
	public void dispose() {
		if (enableDebugLogs)
       	{
			FrameworkWrapper.logDebug("HG.UnityAds(" + backendIdentifier + "): dispose()\n"
					+ "    Thread: " + FrameworkWrapper.getThreadInfo());
       	}		
		// Only the unit ID is cleared; the ad objects stay as they were, but later shows return
		// false and hasInterstitialReady() reports false.
		adUnitId = null;
	}

	@Override
	public InterstitialManager.InterstitialRequestStatus doRequestInterstitial() {
		// Returns INTERSTITIAL_REQUESTED whenever initialization has succeeded, even when the ad
		// object is missing and an error was already reported; the load result arrives later
		// through the listeners.
		if (initialized)
		{
			if (enableDebugLogs)
	       	{
				FrameworkWrapper.logDebug("HG.UnityAds(" + backendIdentifier + "): doRequestInterstitial()\n"
						+ "HG.UnityAds(" + backendIdentifier + "): mInterstitialUnitId: " + adUnitId + "\n"
						+ "    Thread: " + FrameworkWrapper.getThreadInfo());
	       	}
			if (useRewarded) {
				if (rewardedAd != null) rewardedAd.loadAd();
				else reportInterstitialError(InterstitialManager.InterstitialErrors.INTERSTITIAL_ERROR_UNKNOWN);
			} else {
				if (interstitialAd != null) interstitialAd.loadAd();
				else reportInterstitialError(InterstitialManager.InterstitialErrors.INTERSTITIAL_ERROR_UNKNOWN);
			}
			return InterstitialManager.InterstitialRequestStatus.INTERSTITIAL_REQUESTED;
		}
		else
       	{
	        if (enableDebugLogs)
	        {
	        	// This path writes directly to logcat through android.util.Log under the fixed
	        	// HG.UnityAds tag instead of going through FrameworkWrapper.
	        	Log.d("HG.UnityAds", "UnityAds.requestInterstitial(" + "):\n    the plugin is not initialized. Make sure the init() function is called properly.");
	        }
	        return InterstitialManager.InterstitialRequestStatus.INTERSTITIAL_FAILED;
       	}
	}

	@Override
	public boolean doShowInterstitial() {
		if (enableDebugLogs)
       	{
			FrameworkWrapper.logDebug("HG.UnityAds(" + backendIdentifier + "): doShowInterstitial()\n"
					+ "    mInterstitialUnitId: " + adUnitId + "\n"
					+ "    Thread: " + FrameworkWrapper.getThreadInfo());
       	}

		// With no unit ID there is nothing to show, so the call returns false without firing any
		// manager event.
		if (adUnitId == null) return false;

		boolean isAdReady = false;
		if (useRewarded) {
			// The ad counts as ready only if the object exists, the SDK holds a loaded ad and the
			// placement is not capped for this unit ID; any false condition leads to a dismissal
			// event instead of a show.
			isAdReady = rewardedAd != null && rewardedAd.isAdReady() && !com.unity3d.mediation.rewarded.LevelPlayRewardedAd.isPlacementCapped(adUnitId);
			if (isAdReady) {
				// The present event fires before showAd is called.
				InterstitialManager.fireOnPresentInterstitial(backendIdentifier);
				rewardedAd.showAd(
						FrameworkWrapper.getActivity(),
						adUnitId
				);
			} else {
				// Firing dismissal here lets the caller treat an ad that is not ready like one
				// that closed at once.
				InterstitialManager.fireOnInterstitialDismissed(backendIdentifier);
			}
		} else {
			isAdReady = interstitialAd != null && interstitialAd.isAdReady() && !com.unity3d.mediation.interstitial.LevelPlayInterstitialAd.isPlacementCapped(adUnitId);
			if (isAdReady) {
				InterstitialManager.fireOnPresentInterstitial(backendIdentifier);
				interstitialAd.showAd(
						FrameworkWrapper.getActivity(),
						adUnitId
				);
			} else {
				InterstitialManager.fireOnInterstitialDismissed(backendIdentifier);
			}
		}

		// true is returned for both the shown and the not-ready cases; only a missing unit ID
		// yields false.
		return true;
	}

	@Override
	public int getInterstitialReward() {
		// Plain interstitial mode reports 0 whatever the reward property holds.
		if (useRewarded) {
			return rewardAmount;
		}
		return 0;
	}

	@Override
	public boolean hasInterstitialReady() {
		// Depends only on the unit ID being set, not on a loaded ad; the load state is checked in
		// doShowInterstitial().
		return adUnitId != null;
	}

	@Override
	public void init() {
		// Skips the work while an initialization is pending or after success; only a first call,
		// or one after onInitFailed, proceeds.
		if (!initializing && !initialized) {
			super.init();

			// initializing is set before LevelPlayBase.init is called, so a callback that fires
			// during that call clears it instead of having it set again afterward and blocking
			// every retry.
			initializing = true;
			initialized = false;

			// - Initialize Unity Ads
			LevelPlayBase.init(gameId, initListener);

			if (enableDebugLogs) {
				FrameworkWrapper.logDebug("UnityAds LevelPlay(" + "): init()\n"
						+ "    Android Game ID: " + gameId + "\n"
						+ "    Ad Unit ID: " + adUnitId + "\n"
						+ "    Use Rewarded: " + (useRewarded ? "true" : "false") + "\n"
						+ "    Reward amount: " + rewardAmount + "\n"
						+ "    SDK Version: " + com.unity3d.mediation.LevelPlay.getSdkVersion() + "\n"
						+ "    Thread: " + FrameworkWrapper.getThreadInfo());
			}
		}
	}
}
