package com.hg.framework.manager;

import com.hg.framework.FrameworkWrapper;
import com.hg.framework.InterstitialBackend;
import com.hg.framework.InterstitialManager;

import java.util.HashMap;

/**
 * Base of interstitial backends: runs the manager's calls through the subclass's doRequest and
 * doShow steps and reports to the game what their results mean.
 */
public abstract class AbstractInterstitialBackend implements InterstitialBackend {

	protected final String backendIdentifier;
	/**
	 * The constructor ignores its properties, so both flags start false and subclasses set them.
	 */
	protected boolean enableDebugLogs;
	protected boolean initialized;

	public AbstractInterstitialBackend(String backendIdentifier, HashMap<String, String> properties) {
		this.backendIdentifier = backendIdentifier;
	}

	/** Starts the request; the ad service's answer comes later through the subclass. */
	public abstract InterstitialManager.InterstitialRequestStatus doRequestInterstitial();

	/** @return false if nothing could be shown */
	public abstract boolean doShowInterstitial();

	/** @return the reward of a rewarded interstitial, 0 for a plain one */
	public abstract int getInterstitialReward();

	public abstract boolean hasInterstitialReady();

	@Override
	public void init() {
		if (enableDebugLogs) {
			FrameworkWrapper.logDebug("AbstractInterstitialBackend(" + backendIdentifier + "): init()\n    Thread: " + FrameworkWrapper.getThreadInfo());
		}
	}

	/**
	 * A started request is reported as received, rewarded or plain; a request that could not start
	 * is reported as failed.
	 */
	@Override
	public void requestInterstitial() {
		// Any status other than INTERSTITIAL_REQUESTED counts as a request that could not start.
		if (doRequestInterstitial() == InterstitialManager.InterstitialRequestStatus.INTERSTITIAL_REQUESTED) {
			final int reward = getInterstitialReward();
			// A reward of 0 or below is reported as a plain interstitial.
			if (reward > 0) {
				InterstitialManager.fireOnRewardedInterstitialReceived(backendIdentifier, reward);
			} else {
				InterstitialManager.fireOnInterstitialReceived(backendIdentifier);
			}
		} else {
			// Failed requests and failed shows both report INVALID_REQUEST, so the game cannot
			// tell them apart by the error.
			reportInterstitialError(InterstitialManager.InterstitialErrors.INTERSTITIAL_ERROR_INVALID_REQUEST);
		}
	}

	@Override
	public boolean isInterstitialReady() {
		return hasInterstitialReady();
	}

	@Override
	public void showInterstitial() {
		if (!doShowInterstitial()) {
			reportInterstitialError(InterstitialManager.InterstitialErrors.INTERSTITIAL_ERROR_INVALID_REQUEST);
		}
	}

	/**
	 * This is protected so that subclasses report their own errors through the same callback.
	 */
	protected void reportInterstitialError(InterstitialManager.InterstitialErrors error) {
		InterstitialManager.fireOnFailedToReceiveInterstitial(backendIdentifier, error);
	}
}
