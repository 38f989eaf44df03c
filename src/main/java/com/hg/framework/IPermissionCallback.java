package com.hg.framework;

/**
 * Answer to {@link FrameworkWrapper#requestPermission(String, IPermissionCallback)}.
 */
public interface IPermissionCallback {
	/** Text shown to the user when the system asks for a reason before requesting again. */
	String getExplanation();

	/**
	 * Called once for each permission in the result, with its name.
	 */
	void OnPermissionGranted(String permission);

	void OnPermissionDenied(String permission);
}
