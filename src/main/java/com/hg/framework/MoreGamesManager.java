package com.hg.framework;

import java.util.HashMap;

/**
 * Manager class for the more games catalogue. Calls for unknown modules are ignored.
 */
public class MoreGamesManager {

	public enum CallbackMethods {
		/** Parameters: 0: module id */
		CALLBACK_ON_PLAY_BUTTON_CLICKED,
	}

	private static int sCallbackObject = 0;
	private static final HashMap<String, MoreGamesBackend> sBackends = new HashMap<String, MoreGamesBackend>();

	public static void configure(int callbackObject) {
		sCallbackObject = callbackObject;
	}

	public static boolean create(String moduleIdentifier, String backendClassName, HashMap<String, String> settings) {
		final MoreGamesBackend backend = BackendFactory.create(MoreGamesBackend.class, moduleIdentifier, backendClassName, settings);
		if (backend != null) {
			sBackends.put(moduleIdentifier, backend);
		}
		return backend != null;
	}

	private interface BackendCall {
		void run(MoreGamesBackend backend);
	}

	private static void post(String moduleIdentifier, final BackendCall call) {
		final MoreGamesBackend backend = sBackends.get(moduleIdentifier);
		if (backend != null) {
			FrameworkWrapper.getActivity().runOnUiThread(() -> call.run(backend));
		}
	}

	public static void init(String moduleIdentifier) {
		post(moduleIdentifier, MoreGamesBackend::init);
	}

	public static void dispose(String moduleIdentifier) {
		final MoreGamesBackend backend = sBackends.remove(moduleIdentifier);
		if (backend != null) {
			FrameworkWrapper.getActivity().runOnUiThread(backend::dispose);
		}
	}

	public static void displayMoreGames(String moduleIdentifier) {
		post(moduleIdentifier, MoreGamesBackend::displayMoreGames);
	}

	public static void fireOnPlayButtonClicked(String moduleIdentifier) {
		NativeMessageHandler.fireNativeCallback(sCallbackObject, CallbackMethods.CALLBACK_ON_PLAY_BUTTON_CLICKED.ordinal(), moduleIdentifier);
	}
}
