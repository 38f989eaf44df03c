package com.hg.framework;

/**
 * An in-app store that {@link BillingManager} creates by class name, with a public
 * (String moduleIdentifier, HashMap settings) constructor. Results go to BillingManager's fire methods.
 */
public interface BillingBackend {
	void init();

	void dispose();

	/**
	 * Answers through BillingManager.fireOnInAppPurchaseSupported, not a return value.
	 */
	void isBillingSupported();

	void requestItemInformation();

	void requestPurchase(String itemIdentifier);

	void requestRestoreTransactions();

	void consumePurchase(String itemIdentifier);
}
