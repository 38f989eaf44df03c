/*
 * Stand-in for the Unity LevelPlay ads SDK (ad service, not rebuilt): called members only.
 * init answers at once; a test may make it fail with failNextInit.
 */
package com.unity3d.mediation;

import android.content.Context;

public class LevelPlay {
	private static LevelPlayInitError sNextInitError;

	/** Makes the next init fail with the given error. */
	public static void failNextInit(int errorCode, String errorMessage) {
		sNextInitError = new LevelPlayInitError(errorCode, errorMessage);
	}

	public static void init(Context context, LevelPlayInitRequest request, LevelPlayInitListener listener) {
		final LevelPlayInitError error = sNextInitError;
		sNextInitError = null;
		if (error != null) {
			listener.onInitFailed(error);
		} else {
			listener.onInitSuccess(new LevelPlayConfiguration());
		}
	}

	/**
	 * Fixed text here; the real SDK gives its version.
	 */
	public static String getSdkVersion() {
		return "stand-in";
	}
}
