package com.hg.framework.manager;

import com.hg.framework.BackendFactory;
import com.hg.framework.FrameworkWrapper;
import com.hg.framework.NativeMessageHandler;

import java.util.HashMap;

/**
 * Manager class for banner ads. Calls for unknown modules are ignored.
 */
public class AdManager {

	public enum CallbackMethods {
		/** Parameters: 0: module id */
		CALLBACK_ON_PRESENT_AD,
		/** Parameters: 0: module id, 1: AdError ordinal */
		CALLBACK_ON_REQUEST_AD_FAILURE,
		/** Parameters: 0: module id */
		CALLBACK_ON_REMOVE_AD_CLICKED,
	}

	private static int sCallbackObject = 0;
	private static final HashMap<String, AdBackend> sBackends = new HashMap<String, AdBackend>();

	public static void configure(int callbackObject) {
		sCallbackObject = callbackObject;
	}

	public static boolean create(String moduleIdentifier, String backendClassName, HashMap<String, String> settings) {
		final AdBackend backend = BackendFactory.create(AdBackend.class, moduleIdentifier, backendClassName, settings);
		if (backend != null) {
			sBackends.put(moduleIdentifier, backend);
		}
		return backend != null;
	}

	private interface BackendCall {
		void run(AdBackend backend);
	}

	private static void post(String moduleIdentifier, final BackendCall call) {
		final AdBackend backend = sBackends.get(moduleIdentifier);
		if (backend != null) {
			FrameworkWrapper.getActivity().runOnUiThread(() -> call.run(backend));
		}
	}

	public static void init(String moduleIdentifier) {
		post(moduleIdentifier, AdBackend::init);
	}

	public static void dispose(String moduleIdentifier) {
		final AdBackend backend = sBackends.remove(moduleIdentifier);
		if (backend != null) {
			FrameworkWrapper.getActivity().runOnUiThread(backend::dispose);
		}
	}

	public static void requestAd(String moduleIdentifier) {
		post(moduleIdentifier, AdBackend::requestAd);
	}

	public static void setAdVisibility(String moduleIdentifier, final boolean visible) {
		post(moduleIdentifier, backend -> backend.setAdVisibility(visible));
	}

	public static void startRemoveAdButtonAnimation(String moduleIdentifier) {
		post(moduleIdentifier, AdBackend::startRemoveAdButtonAnimation);
	}

	public static void stopRemoveAdButtonAnimation(String moduleIdentifier, final boolean reenableButton) {
		post(moduleIdentifier, backend -> backend.stopRemoveAdButtonAnimation(reenableButton));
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
		NativeMessageHandler.fireNativeCallback(sCallbackObject, CallbackMethods.CALLBACK_ON_REQUEST_AD_FAILURE.ordinal(), moduleIdentifier, new String[] { String.valueOf(error.ordinal()) });
	}

	public static void fireOnRemoveAdClicked(String moduleIdentifier) {
		NativeMessageHandler.fireNativeCallback(sCallbackObject, CallbackMethods.CALLBACK_ON_REMOVE_AD_CLICKED.ordinal(), moduleIdentifier);
	}
}
