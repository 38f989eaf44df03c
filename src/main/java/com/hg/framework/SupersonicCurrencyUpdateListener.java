package com.hg.framework;

/**
 * Polled by {@link SupersonicManager} for the currency that the game's server holds for a user.
 */
public interface SupersonicCurrencyUpdateListener {
	/**
	 * This identifies the user whose server-side currency is polled.
	 */
	String getUserIdentifier();

	String getApplicationName();

	/** The amount granted by one poll, 0 when there was nothing or the fetch failed. */
	void onReceivedCurrency(int amountToGrant);
}
