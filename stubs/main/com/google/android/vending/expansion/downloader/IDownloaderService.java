/*
 * Stand-in for the APK expansion downloader library (Google Play download service, not rebuilt):
 * called members only.
 */
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public interface IDownloaderService {
	int FLAGS_DOWNLOAD_OVER_CELLULAR = 1;

	void setDownloadFlags(int flags);

	void requestContinueDownload();

	void onClientUpdated(Messenger clientMessenger);
}
