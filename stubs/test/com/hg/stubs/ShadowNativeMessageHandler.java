/*
 * Stand-in for the game's native side: the cocos2d-x game that receives the framework's answers
 * through NativeMessageHandler's native method. This Robolectric shadow takes that method's place,
 * prints each callback and keeps them in order so that tests and runs can read them.
 */
package com.hg.stubs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@Implements(className = "com.hg.framework.NativeMessageHandler")
public class ShadowNativeMessageHandler {

	/** One callback as the game received it. */
	public static class Callback {
		public final int callbackObject;
		public final int callbackMethod;
		public final String moduleIdentifier;
		public final List<String> parameters;

		Callback(int callbackObject, int callbackMethod, String moduleIdentifier, String[] parameters) {
			this.callbackObject = callbackObject;
			this.callbackMethod = callbackMethod;
			this.moduleIdentifier = moduleIdentifier;
			this.parameters = parameters == null ? new ArrayList<String>() : Arrays.asList(parameters);
		}

		@Override
		public String toString() {
			return "callback object=" + callbackObject + " method=" + callbackMethod + " module=" + moduleIdentifier + " parameters=" + parameters;
		}
	}

	private static final List<Callback> sCallbacks = new ArrayList<Callback>();

	@Implementation
	protected static void nativeCallback(int callbackObject, int callbackMethod, String moduleIdentifier, String[] parameters) {
		final Callback callback = new Callback(callbackObject, callbackMethod, moduleIdentifier, parameters);
		System.out.println("[game] " + callback);
		synchronized (sCallbacks) {
			sCallbacks.add(callback);
		}
	}

	public static List<Callback> callbacks() {
		synchronized (sCallbacks) {
			return new ArrayList<Callback>(sCallbacks);
		}
	}

	/** The callbacks so far as "module method parameters…", which are then forgotten. */
	public static List<String> take() {
		final List<String> taken = new ArrayList<String>();
		synchronized (sCallbacks) {
			for (Callback callback : sCallbacks) {
				taken.add((callback.moduleIdentifier + " " + callback.callbackMethod + " " + String.join(" ", callback.parameters)).trim());
			}
			sCallbacks.clear();
		}
		return taken;
	}

	public static void clear() {
		synchronized (sCallbacks) {
			sCallbacks.clear();
		}
	}
}
