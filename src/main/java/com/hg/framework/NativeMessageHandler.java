/*
 * Forwards the callbacks of every manager to the game's native side through one native method; the
 * short form passes an empty parameter array rather than null.
 */
package com.hg.framework;

/**
 * Passes the answers of all managers to the game's native code.
 */
public class NativeMessageHandler {

	public static void fireNativeCallback(int callbackObject, int callbackMethod, String moduleIdentifier) {
		fireNativeCallback(callbackObject, callbackMethod, moduleIdentifier, new String[0]);
	}

	public static void fireNativeCallback(int callbackObject, int callbackMethod, String moduleIdentifier, String[] parameters) {
		nativeCallback(callbackObject, callbackMethod, moduleIdentifier, parameters);
	}

	private static native void nativeCallback(int callbackObject, int callbackMethod, String moduleIdentifier, String[] parameters);
}
