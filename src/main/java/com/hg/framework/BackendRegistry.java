package com.hg.framework;

import java.util.HashMap;

/**
 * The backends of one manager, by module identifier. Each is created by class name through its
 * public (String moduleIdentifier, HashMap settings) constructor; calls to it are posted to the UI
 * thread, and calls for unknown modules are ignored.
 */
public class BackendRegistry<T> {

	/**
	 * Work to run on one backend, on the UI thread.
	 */
	public interface Call<T> {
		void run(T backend);
	}

	private final Class<T> type;
	private final HashMap<String, T> backends = new HashMap<String, T>();

	public BackendRegistry(Class<T> type) {
		this.type = type;
	}

	/**
	 * @return false if the class is missing, of another type, or its constructor failed; an
	 *         existing module of that identifier is then kept
	 */
	public boolean create(String moduleIdentifier, String backendClassName, HashMap<String, String> settings) {
		try {
			// The constructor must be public and take exactly (String, HashMap). put replaces a
			// module with the same identifier only when construction succeeds.
			backends.put(moduleIdentifier, type.cast(Class.forName(backendClassName).getConstructor(String.class, HashMap.class).newInstance(moduleIdentifier, settings)));
			return true;
		} catch (final Exception e) {
			// For a throwing constructor the cause holds the real error, so it is logged in place
			// of the wrapper.
			FrameworkWrapper.logError("Failed to create " + backendClassName + " for module " + moduleIdentifier + ": " + (e.getCause() != null ? e.getCause() : e));
			return false;
		}
	}

	/** @return the backend, or null for an unknown module */
	public T get(String moduleIdentifier) {
		return backends.get(moduleIdentifier);
	}

	public void post(String moduleIdentifier, final Call<T> call) {
		final T backend = backends.get(moduleIdentifier);
		if (backend != null) {
			// The backend is looked up now, so a module removed afterwards still gets this call.
			FrameworkWrapper.getActivity().runOnUiThread(() -> call.run(backend));
		}
	}

	/** Forgets the module at once and posts its disposal. */
	public void remove(String moduleIdentifier, Call<T> dispose) {
		// Posting first captures the backend before the map forgets it.
		post(moduleIdentifier, dispose);
		backends.remove(moduleIdentifier);
	}
}
