/*
 * Stand-in for the Supersonic mediation SDK (ad service, not rebuilt): called members only.
 * One agent per process. Answers come on the main looper. Tests drive the service's side: an init
 * that fails, an offer wall that cannot show, credits earned, and the user closing the wall.
 */
package com.supersonic.mediationsdk.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.supersonic.adapters.supersonicads.SupersonicConfig;
import com.supersonic.mediationsdk.logger.SupersonicError;

/**
 * Unlike the SDK, which asks the ad service, this stub takes init errors, offer wall availability
 * and earned credits from static fields that tests set.
 */
public class SupersonicFactory {
	private static Agent sAgent;
	private static SupersonicError sNextInitError;
	private static boolean sOfferwallAvailable = true;
	private static int sUnclaimedCredits;
	private static int sTotalCredits;

	public static synchronized Supersonic getInstance() {
		if (sAgent == null) sAgent = new Agent();
		return sAgent;
	}

	public static void failNextInit(int errorCode, String errorMessage) {
		sNextInitError = new SupersonicError(errorCode, errorMessage);
	}

	public static void setOfferwallAvailable(boolean available) {
		sOfferwallAvailable = available;
	}

	public static void earnCredits(int credits) {
		sUnclaimedCredits += credits;
	}

	public static boolean isOfferwallShowing() {
		return sAgent != null && sAgent.showing;
	}

	/** The user closes the offer wall. */
	public static void closeOfferwall() {
		if (isOfferwallShowing()) {
			sAgent.showing = false;
			sAgent.listener.onOfferwallClosed();
		}
	}

	private static class Agent implements Supersonic {
		private final Handler handler = new Handler(Looper.getMainLooper());
		private OfferwallListener listener;
		private boolean initialized;
		private boolean showing;

		public void setOfferwallListener(OfferwallListener listener) {
			this.listener = listener;
		}

		public void initOfferwall(Activity activity, String appKey, String userId) {
			final SupersonicError error = sNextInitError != null ? sNextInitError : appKey == null ? new SupersonicError(501, "Missing app key") : null;
			sNextInitError = null;
			handler.post(() -> {
				initialized = error == null;
				if (error == null) listener.onOfferwallInitSuccess();
				else listener.onOfferwallInitFail(error);
			});
		}

		public void showOfferwall() {
			if (initialized && sOfferwallAvailable) {
				// No offer wall screen opens here: showing only sets a flag, and the wall closes
				// only through closeOfferwall.
				showing = true;
				listener.onOfferwallOpened();
			} else {
				listener.onOfferwallShowFail(new SupersonicError(509, "No offers"));
			}
		}

		public void getOfferwallCredits() {
			handler.post(() -> {
				if (!initialized || !SupersonicConfig.getConfigObj().getClientSideCallbacks()) {
					listener.onGetOfferwallCreditsFail(new SupersonicError(502, "Client side callbacks are off"));
					return;
				}
				final int credits = sUnclaimedCredits;
				sUnclaimedCredits = 0;
				sTotalCredits += credits;
				listener.onOfferwallAdCredited(credits, sTotalCredits, false);
			});
		}

		public void onResume(Activity activity) {
		}

		public void onPause(Activity activity) {
		}

		public void release(Activity activity) {
			initialized = false;
			showing = false;
		}
	}
}
