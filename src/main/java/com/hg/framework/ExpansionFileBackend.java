package com.hg.framework;

/**
 * An expansion file source that {@link ExpansionFileManager} creates by class name, with a public
 * (String moduleIdentifier, HashMap settings) constructor.
 */
public interface ExpansionFileBackend {
	/**
	 * Called on the UI thread when posted through ExpansionFileManager.
	 */
	void init();

	void dispose();

	/** Finds or downloads the expansion file; its path is reported when it is available. */
	void checkForExpansionFiles();
}
