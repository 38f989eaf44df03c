/*
 * Stand-in for the APK expansion downloader library (Google Play download service, not rebuilt):
 * called members only.
 * The client stub turns the service's messages into IDownloaderClient calls; starting the service
 * begins a download, which needs the licence check first.
 */
package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

public class DownloaderClientMarshaller {
	public static final int NO_DOWNLOAD_REQUIRED = 0;
	public static final int LVL_CHECK_REQUIRED = 1;
	public static final int MSG_STATE = 10;

	public static IStub CreateStub(final IDownloaderClient client, Class<?> serviceClass) {
		return new IStub() {
			private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
				@Override
				public void handleMessage(Message msg) {
					if (msg.what == MSG_STATE) client.onDownloadStateChanged(msg.arg1);
				}
			});

			public Messenger getMessenger() {
				return messenger;
			}

			public void connect(Context context) {
				// Registers in a static list instead of binding to the service, as the library
				// does.
				DownloaderService.connect(client);
			}

			public void disconnect(Context context) {
				DownloaderService.disconnect(client);
			}
		};
	}

	/** Starts the download service unless a download has already completed. */
	public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient, Class<?> serviceClass) throws PackageManager.NameNotFoundException {
		context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		if (DownloaderService.hasCompleted()) {
			return NO_DOWNLOAD_REQUIRED;
		}
		context.startService(new Intent(context, serviceClass));
		DownloaderService.start(serviceClass);
		return LVL_CHECK_REQUIRED;
	}
}
