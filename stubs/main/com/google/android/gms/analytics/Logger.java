/*
 * Stand-in for Google Analytics for Android (analytics service, not rebuilt): called members only.
 */
package com.google.android.gms.analytics;

public class Logger {
	/** Hits are always logged here, so the level changes nothing. */
	public void setLogLevel(int logLevel) {
	}
}
