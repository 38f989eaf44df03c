package com.hg.framework;

/**
 * An analytics service that {@link AnalyticsManager} creates by class name, with a public
 * (String moduleIdentifier, HashMap settings) constructor.
 */
public interface AnalyticsBackend {
	/**
	 * When reached through AnalyticsManager, this and every other method here runs on the UI
	 * thread.
	 */
	void init();

	void dispose();

	void logEvent(String eventId);

	void logEventWithValue(String eventId, int eventValue);

	void logEventWithParameters(String eventCategory, String eventAction, String eventLabel);

	void logEventWithParametersAndValue(String eventCategory, String eventAction, String eventLabel, int eventValue);

	void logTimedEvent(String eventId);

	void logTimedEventWithParameters(String eventCategory, String eventAction, String eventLabel);

	void endTimedEvent(String eventId);

	void enterView(String viewName);

	/**
	 * price and quantity reach the backend exactly as the manager was given them.
	 */
	void trackEcommerceEvent(String orderId, String storeName, double price, String itemIdentifier, String itemName, String itemCurrency, int quantity);
}
