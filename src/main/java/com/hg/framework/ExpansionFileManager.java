/*
 * Connects the game to expansion file backends held by module identifier in a shared registry.
 * create builds a backend, and init, dispose and checkForExpansionFiles run on it on the UI
 * thread. Backends report results through fireOnExpansionFileAvailable. Call configure first,
 * because fire sends to the stored callback object, which is 0 until then.
 */
package com.hg.framework;

import java.util.HashMap;

/**
 * Manager class for the expansion (OBB) files. Calls for unknown modules are ignored.
 */
public class ExpansionFileManager {

	public enum CallbackMethods {
		/** Parameters: 0: module id, 1: path of the expansion file */
		CALLBACK_ON_EXPANSION_FILE_AVAILABLE,
	}

	private static int sCallbackObject = 0;
	private static final BackendRegistry<ExpansionFileBackend> sBackends = new BackendRegistry<ExpansionFileBackend>(ExpansionFileBackend.class);

	public static void configure(int callbackObject) {
		sCallbackObject = callbackObject;
	}

	public static boolean create(String moduleIdentifier, String backendClassName, HashMap<String, String> settings) {
		return sBackends.create(moduleIdentifier, backendClassName, settings);
	}

	public static void init(String moduleIdentifier) {
		sBackends.post(moduleIdentifier, ExpansionFileBackend::init);
	}

	public static void dispose(String moduleIdentifier) {
		sBackends.remove(moduleIdentifier, ExpansionFileBackend::dispose);
	}

	public static void checkForExpansionFiles(String moduleIdentifier) {
		sBackends.post(moduleIdentifier, ExpansionFileBackend::checkForExpansionFiles);
	}

	public static void fireOnExpansionFileAvailable(String moduleIdentifier, String path) {
		// The method number is the enum ordinal, so CALLBACK_ON_EXPANSION_FILE_AVAILABLE is 0;
		// reordering the enum changes what the game receives.
		NativeMessageHandler.fireNativeCallback(sCallbackObject, CallbackMethods.CALLBACK_ON_EXPANSION_FILE_AVAILABLE.ordinal(), moduleIdentifier, new String[] { path });
	}
}
