/*
 * Stand-in for the Google Play licence server that the downloader asks before a download. It
 * cannot be reached here, and a stand-in may not grant a licence: it always refuses.
 */
package com.google.android.vending.licensing;

public class LicenseChecker {
	public static boolean allowsAccess(String publicKey) {
		return false;
	}
}
