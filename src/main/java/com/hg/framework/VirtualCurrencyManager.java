/*
 * Routes offer wall and currency calls to backends kept in a registry by module id, and reports
 * offer wall closes and currency updates to native code under the callback object set by
 * configure.
 */
package com.hg.framework;

import java.util.HashMap;

/**
 * Manager class for offer walls and the virtual currency they earn. Calls for unknown modules are
 * ignored.
 */
public class VirtualCurrencyManager {

	/**
	 * Each ordinal is the method number the native side receives, so the entries must stay in this
	 * order.
	 */
	public enum CallbackMethods {
		/** Parameters: 0: module id */
		CALLBACK_ON_OFFERWALL_CLOSED,
		/** Parameters: 0: module id, 1: amount */
		CALLBACK_ON_CURRENCY_UPDATE,
	}

	/**
	 * Stays 0 until configure runs.
	 */
	private static int sCallbackObject = 0;
	private static final BackendRegistry<VirtualCurrencyBackend> sBackends = new BackendRegistry<VirtualCurrencyBackend>(VirtualCurrencyBackend.class);

	public static void configure(int callbackObject) {
		sCallbackObject = callbackObject;
	}

	public static boolean create(String moduleIdentifier, String backendClassName, HashMap<String, String> settings) {
		return sBackends.create(moduleIdentifier, backendClassName, settings);
	}

	public static void init(String moduleIdentifier) {
		sBackends.post(moduleIdentifier, VirtualCurrencyBackend::init);
	}

	public static void dispose(String moduleIdentifier) {
		sBackends.remove(moduleIdentifier, VirtualCurrencyBackend::dispose);
	}

	public static void requestOffers(String moduleIdentifier) {
		sBackends.post(moduleIdentifier, VirtualCurrencyBackend::requestOffers);
	}

	public static void requestCurrencyUpdate(String moduleIdentifier) {
		sBackends.post(moduleIdentifier, VirtualCurrencyBackend::requestCurrencyUpdate);
	}

	// ------- native callbacks ------------------------------------------------------------------

	public static void fireOnOfferwallClosed(String moduleIdentifier) {
		NativeMessageHandler.fireNativeCallback(sCallbackObject, CallbackMethods.CALLBACK_ON_OFFERWALL_CLOSED.ordinal(), moduleIdentifier);
	}

	public static void fireOnCurrencyUpdate(String moduleIdentifier, int amount) {
		// The amount travels as decimal text in the single extra parameter: an amount of 25
		// arrives as the string "25", and a negative value keeps its minus sign.
		NativeMessageHandler.fireNativeCallback(sCallbackObject, CallbackMethods.CALLBACK_ON_CURRENCY_UPDATE.ordinal(), moduleIdentifier, new String[] { String.valueOf(amount) });
	}
}
