/*
 * Stand-in for Google Play services Tasks (part of the Play Games stand-in): called members only.
 */
package com.google.android.gms.tasks;

public class Tasks {
	public static <T> Task<T> forResult(T result) {
		return new Task<T>(result, null);
	}

	public static <T> Task<T> forException(Exception exception) {
		return new Task<T>(null, exception);
	}
}
