package com.hg.framework;

import java.util.HashMap;

/**
 * Creates a manager's backend by class name through its public (String moduleIdentifier,
 * HashMap settings) constructor.
 */
public class BackendFactory {

	/**
	 * @return the backend, or null if the class is missing, of another type, or its constructor
	 *         failed
	 */
	public static <T> T create(Class<T> type, String moduleIdentifier, String backendClassName, HashMap<String, String> settings) {
		try {
			return type.cast(Class.forName(backendClassName).getConstructor(String.class, HashMap.class).newInstance(moduleIdentifier, settings));
		} catch (final Exception e) {
			FrameworkWrapper.logError("Failed to create " + backendClassName + " for module " + moduleIdentifier + ": " + (e.getCause() != null ? e.getCause() : e));
			return null;
		}
	}
}
