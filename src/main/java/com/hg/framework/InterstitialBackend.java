package com.hg.framework;

/**
 * A full-screen ad service that {@link InterstitialManager} creates by class name, with a public
 * (String moduleIdentifier, HashMap settings) constructor.
 */
public interface InterstitialBackend {
	void init();

	void dispose();

	void requestInterstitial();

	/**
	 * Answers directly, unlike the other calls here.
	 */
	boolean isInterstitialReady();

	void showInterstitial();
}
