/*
 * Connects the framework's virtual-currency interface to the Fyber SDK, both for showing an offer
 * wall and for polling the player's currency balance. The constructor reads and checks the
 * configuration, init sets up the SDK, the handler and an activity-result request code, and
 * dispose undoes them. Showing offers runs OfferWallRequester, whose callback starts the wall
 * activity under that request code; when the wall returns, a currency update is requested and the
 * manager is told the wall closed. Currency polls run from a handler timer: each success moves to
 * the next longer delay in sTimerData up to the last, an error repeats the current delay, and an
 * explicit request drops back to the first. Before posting, any queued poll is removed, so at most
 * one runner waits on the handler.
 */
package com.hg.framework;

import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.fyber.ads.AdFormat;
import com.fyber.currency.VirtualCurrencyErrorResponse;
import com.fyber.currency.VirtualCurrencyResponse;
import com.fyber.requesters.OfferWallRequester;
import com.fyber.requesters.RequestCallback;
import com.fyber.requesters.RequestError;
import com.fyber.requesters.VirtualCurrencyCallback;
import com.fyber.requesters.VirtualCurrencyRequester;

import java.util.HashMap;

/**
 * Plugin for the SponsorPay backend. The current tokens are pulled from the
 * server periodically. The delay between requests grows after each successful
 * response and is reset when an update is requested explicitly.
 */
public class VirtualCurrencyBackendSponsorpay implements RequestCallback, IActivityResultListener, VirtualCurrencyBackend {
	
	private static final String LOG_TAG = "VirtualCurrencyBackend-Sponsorpay";
	
	// backend key for boolean
	private static final String BACKEND_KEY_ENABLE_DEBUG_LOGS = "sponsorpay.debug.logs";
	// backend key for string
	private static final String BACKEND_KEY_APPLICATION_IDENTIFIER = "sponsorpay.application.identifier";
	// backend key for string
	private static final String BACKEND_KEY_SECURITY_TOKEN = "sponsorpay.security.token";
	
	private final String mModuleIdentifier;
	private final boolean mEnableDebugLogs;
	private final String mApplicationIdentifier;
	private final String mApplicationSecret;
	/**
	 * Request code handed out by PluginRegistry in init; it tags both the offer wall start and its
	 * result, so results with other codes are ignored.
	 */
	private int mCurrencyRequestCode;
	private Handler mCurrencyHandler;
	// after which seconds the virtual currency server will be queried
	private static final int[] sTimerData = {
		1,
		10,
		30,
		60,
		120,
		300,
	};
	/**
	 * Index into sTimerData for the next poll delay; it only grows on successful responses and
	 * stays at the last entry, 300 seconds, once there.
	 */
	private int mTimerIndex = 0;
	
	private Runnable currencyRunner = new Runnable() {
        
        public void run() {
            // Each run issues one balance request; the answer arrives in mCurrencyCallback, which
            // schedules the next run, so polling continues as a chain rather than a repeating
            // timer.
            VirtualCurrencyRequester.create(mCurrencyCallback).request(FrameworkWrapper.getActivity());
        } 
    }; 
	
	/** {@inheritDoc} */
	@Override
	public void init() {
		SponsorpayManager.create(mApplicationIdentifier, mApplicationSecret, FrameworkWrapper.getUniqueInstallationID());
		// The Handler binds to the looper of the calling thread, so init must run on a thread with
		// a looper, and requestCurrencyUpdate, scheduling and dispose all need init to have run
		// first.
		mCurrencyHandler = new Handler();
		mCurrencyRequestCode = PluginRegistry.registerActivityResultListener(this);
		if (mEnableDebugLogs) {
			Log.i(LOG_TAG, "VirtualCurrencyBackendSponsorpay(" + mModuleIdentifier + "): init()");
			Log.i(LOG_TAG, "    Application ID: " + mApplicationIdentifier);
			Log.i(LOG_TAG, "    Application Secret: ***");
			Log.i(LOG_TAG, "    Thread: " + FrameworkWrapper.getThreadInfo());
		}
	}
	
	/** {@inheritDoc} */
	@Override
	public void dispose() {
		if (mEnableDebugLogs) {
			Log.i(LOG_TAG, "VirtualCurrencyBackendSponsorpay(" + mModuleIdentifier + "): dispose()");
			Log.i(LOG_TAG, "    Thread: " + FrameworkWrapper.getThreadInfo());
		}
		SponsorpayManager.dispose();
		mCurrencyHandler.removeCallbacks(currencyRunner);
		PluginRegistry.unregisterActivityResultListener(mCurrencyRequestCode);
	}

	/**
	 * Create a plugin for the SponsorPay advertisement system.
	 * 
	 * @param moduleIdentifier this plugins unique id
	 * @param backendData contains the key-value pairs configuring this backend.
	 */
	public VirtualCurrencyBackendSponsorpay(final String moduleIdentifier, HashMap<String, String> backendData) {
		mModuleIdentifier = moduleIdentifier;
		// Missing keys fall back to the given defaults: debug logs off, identifier and token null.
		mEnableDebugLogs = FrameworkWrapper.getBooleanProperty(BACKEND_KEY_ENABLE_DEBUG_LOGS, backendData, false);
		mApplicationIdentifier = FrameworkWrapper.getStringProperty(BACKEND_KEY_APPLICATION_IDENTIFIER, backendData, null);
		mApplicationSecret = FrameworkWrapper.getStringProperty(BACKEND_KEY_SECURITY_TOKEN, backendData, null);
		// Both identifier and token are required; the log names each missing key before the
		// constructor throws, so no backend without them is created.
		if (mApplicationIdentifier == null || mApplicationSecret == null) {
			Log.i(LOG_TAG, "VirtualCurrencyBackend-Sponsorpay(" + mModuleIdentifier + "): init()");
			Log.i(LOG_TAG, "    ERROR initializing the plugin");
			if (mApplicationIdentifier == null) {
				Log.i(LOG_TAG, "    Missing application identifier, use " + BACKEND_KEY_APPLICATION_IDENTIFIER + " to specifiy a correct identifier");
			}
			if (mApplicationSecret == null) {
				Log.i(LOG_TAG, "    Missing security token, use " + BACKEND_KEY_SECURITY_TOKEN + " to specifiy a correct token");
			}
			
			throw new IllegalArgumentException("Failed to create VirtualCurrencyBackend-Sponsorpay module: " + mModuleIdentifier);
		}
	}
	
	/**
	 * Shows an offerwall ad from SponsorPay.
	 */
	@Override
	public void requestOffers() {
		if (mEnableDebugLogs) {
			Log.i(LOG_TAG, "VirtualCurrencyBackendSponsorpay(" + mModuleIdentifier + "): requestOffers()");
			Log.i(LOG_TAG, "    Thread: " + FrameworkWrapper.getThreadInfo());
		}
		// This object is the callback: onAdAvailable starts the wall, while onRequestError and
		// onAdNotAvailable report the wall as closed right away.
		OfferWallRequester.create(this).request(FrameworkWrapper.getActivity());
	}
	
	@Override
	public void requestCurrencyUpdate() {
		if (mEnableDebugLogs) {
			Log.i(LOG_TAG, "VirtualCurrencyBackendSponsorpay(" + mModuleIdentifier + "): requestCurrencyUpdate()");
			Log.i(LOG_TAG, "    Thread: " + FrameworkWrapper.getThreadInfo());
		}
		
		// reset timer to fastest update
		mTimerIndex = 0;
		// With index 0 the next poll follows after 1 second, and the chain of growing delays
		// restarts from there.
		scheduleCurrencyUpdate(false);
	}

    private void scheduleCurrencyUpdate(boolean increaseTimer) {
        // Steps to the next delay only while below the last entry, so the index stays in range;
        // indexes 4 and 5 both lead to 5, a 300 second delay.
        if (increaseTimer && mTimerIndex < sTimerData.length - 1) {
            mTimerIndex++;
        }
        // one poll at a time: a new schedule replaces a pending one
        mCurrencyHandler.removeCallbacks(currencyRunner);
        // Entries are seconds, converted to milliseconds for postDelayed; index 2 gives 30 * 1000
        // = 30000 ms.
        mCurrencyHandler.postDelayed(currencyRunner, sTimerData[mTimerIndex] * 1000);
    }

	
	@Override public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// Only the result of the wall started in onAdAvailable carries this code; other activity
		// results are ignored here.
		if (requestCode == mCurrencyRequestCode) {
			if (mEnableDebugLogs) {
				Log.i(LOG_TAG, "VirtualCurrencyBackendSponsorpay(" + mModuleIdentifier + ") : onActivityResult()");
				Log.i(LOG_TAG, "    Request Code: " + requestCode);
				Log.i(LOG_TAG, "    Result Code: " + resultCode);
				Log.i(LOG_TAG, "    Data: " + data);
				Log.i(LOG_TAG, "    Thread: " + FrameworkWrapper.getThreadInfo());
			}
			// Closing the wall resets polling to the 1 second delay so rewards earned there are
			// picked up soon, then the manager is notified.
			requestCurrencyUpdate();
			VirtualCurrencyManager.fireOnOfferwallClosed(mModuleIdentifier);
		}
	}
	
	// ------------------------------------------------------------------------
	// RequestCallback implementation
	
	@Override public void onRequestError(RequestError error) {
		if (mEnableDebugLogs) {
			Log.i(LOG_TAG, "VirtualCurrencyBackendSponsorpay(" + mModuleIdentifier + "): onRequestError()");
			Log.i(LOG_TAG, "    Reason: " + error.getDescription());
			Log.i(LOG_TAG, "    Thread: " + FrameworkWrapper.getThreadInfo());
		}
		VirtualCurrencyManager.fireOnOfferwallClosed(mModuleIdentifier);
	}

	@Override public void onAdAvailable(Intent response) {
		if (mEnableDebugLogs) {
			Log.i(LOG_TAG, "VirtualCurrencyBackendSponsorpay(" + mModuleIdentifier + "): onAdAvailable()");
			Log.i(LOG_TAG, "    Thread: " + FrameworkWrapper.getThreadInfo());
		}
		
        // The SDK hands over the offer wall as an Intent; starting it with mCurrencyRequestCode
        // routes its closing back to onActivityResult.
        FrameworkWrapper.getActivity().startActivityForResult(response, mCurrencyRequestCode);
	}

	@Override public void onAdNotAvailable(AdFormat adFormat) {
		if (mEnableDebugLogs) {
			Log.i(LOG_TAG, "VirtualCurrencyBackendSponsorpay(" + mModuleIdentifier + "): onAdNotAvailable()");
			Log.i(LOG_TAG, "    Thread: " + FrameworkWrapper.getThreadInfo());
		}
		VirtualCurrencyManager.fireOnOfferwallClosed(mModuleIdentifier);
	}

	// ------------------------------------------------------------------------
	// VirtualCurrencyCallback implementation
	
	VirtualCurrencyCallback mCurrencyCallback = new VirtualCurrencyCallback() {
		@Override public void onRequestError(RequestError error) {
			if (mEnableDebugLogs) {
				Log.i(LOG_TAG, "VirtualCurrencyBackend-Sponsorpay(" + mModuleIdentifier + "): onVirtualCurrencyRequestError()");
				Log.i(LOG_TAG, "    Response: " + error.getDescription());
				Log.i(LOG_TAG, "    Thread: " + FrameworkWrapper.getThreadInfo());
			}
			// A failed request keeps the current delay instead of growing it, so retries continue
			// at the same rate.
			scheduleCurrencyUpdate(false); 
		}

		@Override public void onSuccess(VirtualCurrencyResponse response) {
			if (mEnableDebugLogs) {
				Log.i(LOG_TAG, "VirtualCurrencyBackend-Sponsorpay(" + mModuleIdentifier + "): onVirtualCurrencySuccess()");
				Log.i(LOG_TAG, "    Coins: " + response.getDeltaOfCoins());
				Log.i(LOG_TAG, "    Thread: " + FrameworkWrapper.getThreadInfo());
			}
			// Rounds the fractional delta up: 2.3 becomes 3, while 0 or a negative delta such as
			// -1.5 (ceil gives -1) fires no event.
			int coins = (int) Math.ceil(response.getDeltaOfCoins());
			if (coins > 0) {
			    VirtualCurrencyManager.fireOnCurrencyUpdate(mModuleIdentifier, coins);
			}
			// Only a successful answer lengthens the wait; from the 1 second start the next delays
			// are 10, 30, 60, 120, then 300 seconds for every later success.
			scheduleCurrencyUpdate(true); 
		}

		@Override public void onError(VirtualCurrencyErrorResponse response) {
			if (mEnableDebugLogs) {
				Log.i(LOG_TAG, "VirtualCurrencyBackend-Sponsorpay(" + mModuleIdentifier + "): onVirtualCurrencyError()");
				Log.i(LOG_TAG, "    Response: " + response.getErrorMessage());
				Log.i(LOG_TAG, "    Thread: " + FrameworkWrapper.getThreadInfo());
			}
			// An error response from the currency server is handled like a request error: same
			// delay, no currency event.
			scheduleCurrencyUpdate(false); 
		}
	};

}
