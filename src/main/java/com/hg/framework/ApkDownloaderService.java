package com.hg.framework;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

/**
 * The download service for the expansion files, with the app's licence key that the backend sets.
 */
public class ApkDownloaderService extends DownloaderService {

	public static String sPublicKey;

	@Override
	public String getPublicKey() {
		// Null until sPublicKey is set.
		return sPublicKey;
	}
}
