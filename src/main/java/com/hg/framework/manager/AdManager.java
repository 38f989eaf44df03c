/*
 * Routes banner calls from the game to backends kept in a registry by module id, and reports
 * presented ads, failed requests and remove-ad clicks back to native code. Commands go through the
 * registry's post. The size and init queries instead read the backend directly and return its
 * answer at once, with 0 or false for an unknown module.
 */
package com.hg.framework.manager;

import com.hg.framework.BackendRegistry;
import com.hg.framework.NativeMessageHandler;

import java.util.HashMap;

/**
 * Manager class for banner ads. Calls for unknown modules are ignored.
 */
public class AdManager {

	/**
	 * Ordinals are the method numbers the native side receives, so reordering the entries would
	 * send callbacks to the wrong handler.
	 */
	public enum CallbackMethods {
		/** Parameters: 0: module id */
		CALLBACK_ON_PRESENT_AD,
		/** Parameters: 0: module id, 1: AdError ordinal */
		CALLBACK_ON_REQUEST_AD_FAILURE,
		/** Parameters: 0: module id */
		CALLBACK_ON_REMOVE_AD_CLICKED,
	}

	/**
	 * Stays 0 until configure runs.
	 */
	private static int sCallbackObject = 0;
	private static final BackendRegistry<AdBackend> sBackends = new BackendRegistry<AdBackend>(AdBackend.class);

	public static void configure(int callbackObject) {
		sCallbackObject = callbackObject;
	}

	public static boolean create(String moduleIdentifier, String backendClassName, HashMap<String, String> settings) {
		return sBackends.create(moduleIdentifier, backendClassName, settings);
	}

	public static void init(String moduleIdentifier) {
		sBackends.post(moduleIdentifier, AdBackend::init);
	}

	public static void dispose(String moduleIdentifier) {
		sBackends.remove(moduleIdentifier, AdBackend::dispose);
	}

	public static void requestAd(String moduleIdentifier) {
		sBackends.post(moduleIdentifier, AdBackend::requestAd);
	}

	public static void setAdVisibility(String moduleIdentifier, final boolean visible) {
		// The flag is captured by the lambda, so the backend receives the value it had at the time
		// of this call.
		sBackends.post(moduleIdentifier, backend -> backend.setAdVisibility(visible));
	}

	public static void startRemoveAdButtonAnimation(String moduleIdentifier) {
		sBackends.post(moduleIdentifier, AdBackend::startRemoveAdButtonAnimation);
	}

	public static void stopRemoveAdButtonAnimation(String moduleIdentifier, final boolean reenableButton) {
		sBackends.post(moduleIdentifier, backend -> backend.stopRemoveAdButtonAnimation(reenableButton));
	}

	public static int getAdWidth(String moduleIdentifier) {
		final AdBackend backend = sBackends.get(moduleIdentifier);
		return backend != null ? backend.getAdWidth() : 0;
	}

	public static int getAdHeight(String moduleIdentifier) {
		final AdBackend backend = sBackends.get(moduleIdentifier);
		return backend != null ? backend.getAdHeight() : 0;
	}

	public static boolean isInitialized(String moduleIdentifier) {
		final AdBackend backend = sBackends.get(moduleIdentifier);
		return backend != null && backend.isInitialized();
	}

	// ------- native callbacks ------------------------------------------------------------------

	public static void fireOnPresentAd(String moduleIdentifier) {
		NativeMessageHandler.fireNativeCallback(sCallbackObject, CallbackMethods.CALLBACK_ON_PRESENT_AD.ordinal(), moduleIdentifier);
	}

	public static void fireOnRequestAdFailure(String moduleIdentifier, AdError error) {
		// The error goes as its ordinal in decimal text: AD_ERROR_NO_FILL, second in AdError, is
		// sent as "1".
		NativeMessageHandler.fireNativeCallback(sCallbackObject, CallbackMethods.CALLBACK_ON_REQUEST_AD_FAILURE.ordinal(), moduleIdentifier, new String[] { String.valueOf(error.ordinal()) });
	}

	public static void fireOnRemoveAdClicked(String moduleIdentifier) {
		// AdBorder fires this from both its remove-ad button and its border.
		NativeMessageHandler.fireNativeCallback(sCallbackObject, CallbackMethods.CALLBACK_ON_REMOVE_AD_CLICKED.ordinal(), moduleIdentifier);
	}
}
