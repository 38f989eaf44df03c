package com.hg.framework.manager;

/**
 * A banner ad service that {@link AdManager} creates by class name, with a public
 * (String moduleIdentifier, HashMap settings) constructor.
 */
public interface AdBackend {
	void init();

	void dispose();

	boolean isInitialized();

	void requestAd();

	void setAdVisibility(boolean visible);

	/**
	 * These are the sizes reported to the game. AdManager answers 0 for modules it does not know.
	 */
	int getAdWidth();

	int getAdHeight();

	void startRemoveAdButtonAnimation();

	void stopRemoveAdButtonAnimation(boolean reenableButton);
}
