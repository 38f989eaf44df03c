/*
 * Stand-in for the APK expansion downloader library (Google Play download service, not rebuilt):
 * called members only.
 * The proxy sends the client's requests to the service through its messenger.
 */
package com.google.android.vending.expansion.downloader;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

public class DownloaderServiceMarshaller {
	public static final int MSG_CLIENT_UPDATED = 1;
	public static final int MSG_CONTINUE = 2;
	public static final int MSG_FLAGS = 3;

	public static IDownloaderService CreateProxy(final Messenger service) {
		return new IDownloaderService() {
			private void send(int what, int arg, Messenger replyTo) {
				final Message message = Message.obtain(null, what, arg, 0);
				message.replyTo = replyTo;
				try {
					service.send(message);
				} catch (RemoteException e) {
					throw new IllegalStateException(e);
				}
			}

			public void setDownloadFlags(int flags) {
				send(MSG_FLAGS, flags, null);
			}

			public void requestContinueDownload() {
				send(MSG_CONTINUE, 0, null);
			}

			public void onClientUpdated(Messenger clientMessenger) {
				send(MSG_CLIENT_UPDATED, 0, clientMessenger);
			}
		};
	}
}
