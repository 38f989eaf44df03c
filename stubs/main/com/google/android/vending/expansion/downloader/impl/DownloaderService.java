/*
 * Stand-in for the APK expansion downloader library (Google Play download service, not rebuilt):
 * called members only.
 * The download service: a started download first asks the licence server with the app's public
 * key; refused, it ends in STATE_FAILED_UNLICENSED. States go to every client that registered.
 */
package com.google.android.vending.expansion.downloader.impl;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.licensing.LicenseChecker;

import java.util.ArrayList;
import java.util.List;

public abstract class DownloaderService extends Service {
	private static final List<IDownloaderClient> sWaiting = new ArrayList<IDownloaderClient>();
	private static final List<Messenger> sClients = new ArrayList<Messenger>();
	private static Messenger sService;
	private static int sState = IDownloaderClient.STATE_IDLE;
	private static boolean sCompleted;

	public abstract String getPublicKey();

	public static boolean hasCompleted() {
		return sCompleted;
	}

	/** Runs the service's download: the licence check comes first. */
	public static void start(Class<?> serviceClass) {
		final DownloaderService service;
		try {
			// Built by reflection and run at once, outside Android's service lifecycle, unlike the
			// library, where the system creates the service.
			service = (DownloaderService) serviceClass.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException(e);
		}
		sClients.clear();
		sService = new Messenger(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == DownloaderServiceMarshaller.MSG_CLIENT_UPDATED) {
					sClients.add(msg.replyTo);
					send(msg.replyTo, sState);
				} else if (msg.what == DownloaderServiceMarshaller.MSG_CONTINUE) {
					service.download();
				}
			}
		});
		for (IDownloaderClient client : new ArrayList<IDownloaderClient>(sWaiting)) {
			client.onServiceConnected(sService);
		}
		service.download();
	}

	private void download() {
		setState(IDownloaderClient.STATE_FETCHING_URL);
		// LicenseChecker here always refuses, so each download ends unlicensed; the library, once
		// licensed, goes on to fetch and download files.
		if (!LicenseChecker.allowsAccess(getPublicKey())) {
			setState(IDownloaderClient.STATE_FAILED_UNLICENSED);
		}
	}

	private static void setState(int state) {
		sState = state;
		for (Messenger client : sClients) {
			send(client, state);
		}
	}

	private static void send(Messenger client, int state) {
		try {
			client.send(Message.obtain(null, DownloaderClientMarshaller.MSG_STATE, state, 0));
		} catch (RemoteException e) {
			sClients.remove(client);
		}
	}

	public static void connect(IDownloaderClient client) {
		if (!sWaiting.contains(client)) sWaiting.add(client);
		if (sService != null) client.onServiceConnected(sService);
	}

	public static void disconnect(IDownloaderClient client) {
		sWaiting.remove(client);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return sService != null ? sService.getBinder() : null;
	}
}
