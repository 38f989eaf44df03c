/*
 * Routes the game's more-games calls to backends kept in a registry by module id, and reports a
 * play button click back to native code under the callback object set by configure.
 */
package com.hg.framework;

import java.util.HashMap;

/**
 * Manager class for the more games catalogue. Calls for unknown modules are ignored.
 */
public class MoreGamesManager {

	/**
	 * The ordinal of each entry is the method number the native side receives, so entries must
	 * keep their order.
	 */
	public enum CallbackMethods {
		/** Parameters: 0: module id */
		CALLBACK_ON_PLAY_BUTTON_CLICKED,
	}

	/**
	 * Stays 0 until configure runs; callbacks fired before that carry 0.
	 */
	private static int sCallbackObject = 0;
	private static final BackendRegistry<MoreGamesBackend> sBackends = new BackendRegistry<MoreGamesBackend>(MoreGamesBackend.class);

	public static void configure(int callbackObject) {
		sCallbackObject = callbackObject;
	}

	public static boolean create(String moduleIdentifier, String backendClassName, HashMap<String, String> settings) {
		return sBackends.create(moduleIdentifier, backendClassName, settings);
	}

	public static void init(String moduleIdentifier) {
		sBackends.post(moduleIdentifier, MoreGamesBackend::init);
	}

	public static void dispose(String moduleIdentifier) {
		sBackends.remove(moduleIdentifier, MoreGamesBackend::dispose);
	}

	public static void displayMoreGames(String moduleIdentifier) {
		sBackends.post(moduleIdentifier, MoreGamesBackend::displayMoreGames);
	}

	public static void fireOnPlayButtonClicked(String moduleIdentifier) {
		NativeMessageHandler.fireNativeCallback(sCallbackObject, CallbackMethods.CALLBACK_ON_PLAY_BUTTON_CLICKED.ordinal(), moduleIdentifier);
	}
}
