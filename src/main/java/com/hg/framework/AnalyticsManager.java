/*
 * Routes the game's analytics calls to backends held in one shared static registry, keyed by
 * module identifier. create builds a backend from a class name and returns false if that fails.
 * Every other method looks up the module and, if it is registered, runs the matching backend call
 * on the UI thread through Activity.runOnUiThread. If the caller is already on that thread, the
 * call runs at once; otherwise it is queued. Calls for an unknown identifier do nothing, and
 * nothing is reported back to the game.
 */
package com.hg.framework;

import java.util.HashMap;

/**
 * Manager class for analytics. The backends send no answers, so there is nothing to configure.
 * Calls for unknown modules are ignored.
 */
public class AnalyticsManager {

	/**
	 * All methods share this registry; the class argument lets it refuse a created object that
	 * does not implement AnalyticsBackend.
	 */
	private static final BackendRegistry<AnalyticsBackend> sBackends = new BackendRegistry<AnalyticsBackend>(AnalyticsBackend.class);

	public static boolean create(String moduleIdentifier, String backendClassName, HashMap<String, String> settings) {
		return sBackends.create(moduleIdentifier, backendClassName, settings);
	}

	public static void init(String moduleIdentifier) {
		sBackends.post(moduleIdentifier, AnalyticsBackend::init);
	}

	public static void dispose(String moduleIdentifier) {
		// The module leaves the registry right after its dispose is posted, so later calls for
		// this identifier are dropped even while dispose is still pending; create may register the
		// identifier again afterwards.
		sBackends.remove(moduleIdentifier, AnalyticsBackend::dispose);
	}

	public static void logEvent(String moduleIdentifier, final String eventId) {
		sBackends.post(moduleIdentifier, backend -> backend.logEvent(eventId));
	}

	public static void logEventWithValue(String moduleIdentifier, final String eventId, final int eventValue) {
		sBackends.post(moduleIdentifier, backend -> backend.logEventWithValue(eventId, eventValue));
	}

	public static void logEventWithParameters(String moduleIdentifier, final String eventCategory, final String eventAction, final String eventLabel) {
		sBackends.post(moduleIdentifier, backend -> backend.logEventWithParameters(eventCategory, eventAction, eventLabel));
	}

	public static void logEventWithParametersAndValue(String moduleIdentifier, final String eventCategory, final String eventAction, final String eventLabel, final int eventValue) {
		sBackends.post(moduleIdentifier, backend -> backend.logEventWithParametersAndValue(eventCategory, eventAction, eventLabel, eventValue));
	}

	public static void logTimedEvent(String moduleIdentifier, final String eventId) {
		sBackends.post(moduleIdentifier, backend -> backend.logTimedEvent(eventId));
	}

	public static void logTimedEventWithParameters(String moduleIdentifier, final String eventCategory, final String eventAction, final String eventLabel) {
		sBackends.post(moduleIdentifier, backend -> backend.logTimedEventWithParameters(eventCategory, eventAction, eventLabel));
	}

	public static void endTimedEvent(String moduleIdentifier, final String eventId) {
		sBackends.post(moduleIdentifier, backend -> backend.endTimedEvent(eventId));
	}

	public static void enterView(String moduleIdentifier, final String viewName) {
		sBackends.post(moduleIdentifier, backend -> backend.enterView(viewName));
	}

	public static void trackEcommerceEvent(String moduleIdentifier, final String orderId, final String storeName, final double price, final String itemIdentifier,
			final String itemName, final String itemCurrency, final int quantity) {
		sBackends.post(moduleIdentifier, backend -> backend.trackEcommerceEvent(orderId, storeName, price, itemIdentifier, itemName, itemCurrency, quantity));
	}
}
