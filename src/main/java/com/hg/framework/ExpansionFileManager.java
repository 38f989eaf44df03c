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
	private static final HashMap<String, ExpansionFileBackend> sBackends = new HashMap<String, ExpansionFileBackend>();

	public static void configure(int callbackObject) {
		sCallbackObject = callbackObject;
	}

	public static boolean create(String moduleIdentifier, String backendClassName, HashMap<String, String> settings) {
		final ExpansionFileBackend backend = BackendFactory.create(ExpansionFileBackend.class, moduleIdentifier, backendClassName, settings);
		if (backend != null) {
			sBackends.put(moduleIdentifier, backend);
		}
		return backend != null;
	}

	private interface BackendCall {
		void run(ExpansionFileBackend backend);
	}

	private static void post(String moduleIdentifier, final BackendCall call) {
		final ExpansionFileBackend backend = sBackends.get(moduleIdentifier);
		if (backend != null) {
			FrameworkWrapper.getActivity().runOnUiThread(() -> call.run(backend));
		}
	}

	public static void init(String moduleIdentifier) {
		post(moduleIdentifier, ExpansionFileBackend::init);
	}

	public static void dispose(String moduleIdentifier) {
		final ExpansionFileBackend backend = sBackends.remove(moduleIdentifier);
		if (backend != null) {
			FrameworkWrapper.getActivity().runOnUiThread(backend::dispose);
		}
	}

	public static void checkForExpansionFiles(String moduleIdentifier) {
		post(moduleIdentifier, ExpansionFileBackend::checkForExpansionFiles);
	}

	public static void fireOnExpansionFileAvailable(String moduleIdentifier, String path) {
		NativeMessageHandler.fireNativeCallback(sCallbackObject, CallbackMethods.CALLBACK_ON_EXPANSION_FILE_AVAILABLE.ordinal(), moduleIdentifier, new String[] { path });
	}
}
