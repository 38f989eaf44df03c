package com.hg.framework;

import android.app.Activity;

import java.io.File;

/**
 * Loads native libraries that System.loadLibrary does not find in the application's native
 * library folder, from the lib folder of the application's data directory.
 */
public class LibraryLoader {

	/**
	 * @return true if the library was loaded
	 */
	public static boolean loadLibraries(Activity activity, String libraryName) {
		// For libraryName "game" this is <dataDir>/lib/libgame.so.
		final File library = new File(activity.getApplicationInfo().dataDir, "lib/lib" + libraryName + ".so");
		try {
			System.load(library.getAbsolutePath());
			return true;
		} catch (final UnsatisfiedLinkError e) {
			FrameworkWrapper.logWarning("LibraryLoader: cannot load " + library + ": " + e.getMessage());
			return false;
		}
	}
}
