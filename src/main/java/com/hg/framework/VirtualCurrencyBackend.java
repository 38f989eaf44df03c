package com.hg.framework;

/**
 * An offer wall service that {@link VirtualCurrencyManager} creates by class name, with a public
 * (String moduleIdentifier, HashMap settings) constructor.
 */
public interface VirtualCurrencyBackend {
	/**
	 * This is called through VirtualCurrencyManager.init after creation by class name.
	 */
	void init();

	void dispose();

	/** Shows the offer wall; its close is reported to the game. */
	void requestOffers();

	/** Asks for currency earned since the last update. */
	void requestCurrencyUpdate();
}
