/*
 * Connects the framework's virtual-currency module to the Supersonic offerwall SDK. The
 * constructor reads and checks configuration, init creates the publisher and starts offerwall
 * initialization, and SDK and activity callbacks drive a few flags that decide whether
 * requestOffers shows the wall, waits or reports it closed. Credits reach VirtualCurrencyManager
 * by one of two routes. In server mode SupersonicManager calls onReceivedCurrency. In local mode a
 * Handler polls getOfferwallCredits with a growing delay and onOfferwallAdCredited forwards the
 * credits. init must run before currency polling, since it creates the agent and the handler.
 */
package com.hg.framework;

import android.os.Handler;
import android.util.Log;

import com.supersonic.adapters.supersonicads.SupersonicConfig;
import com.supersonic.mediationsdk.logger.SupersonicError;
import com.supersonic.mediationsdk.sdk.OfferwallListener;
import com.supersonic.mediationsdk.sdk.Supersonic;

import java.util.HashMap;
import java.util.Map;

/**
 * Backend implementation for SupersonicAds.
 */
public class VirtualCurrencyBackendSupersonic implements
		IActivityLifecycleListener, SupersonicCurrencyUpdateListener, VirtualCurrencyBackend, OfferwallListener {
	
	private static final String 	LOG_TAG									= "VirtualCurrencyBackend-Supersonic";
	/**
	 * Keys looked up in the backendData map given to the constructor; a missing key falls back to
	 * false or null there.
	 */
	public static final String		BACKEND_KEY_ENABLE_DEBUG_LOGS			= "supersonic.debug.logs";
	public static final String		BACKEND_KEY_USE_LOCAL_CALLBACKS			= "supersonic.use.local.callbacks";
	public static final String		BACKEND_KEY_ENABLE_TESTMODE				= "supersonic.debug.testmode";
	private static final String		BACKEND_KEY_APPLICATION_IDENTIFIER		= "supersonic.application.identifier";
	private static final String		BACKEND_KEY_APPLICATION_NAME			= "supersonic.application.name";
	
	/**
	 * Back-off steps in seconds for local-mode polling; mTimerIndex indexes this array and never
	 * passes its last entry.
	 */
	private static final int		sTimerData[]							= {1,10,30,60,120,300};
	
	private final String			mModuleIdentifier;
	private Supersonic				mAdsAgent;
	
	private final boolean			mUseLocalCallbacks;
	private final boolean			mEnableDebugLogs;
	private final boolean			mEnableTestMode;
	private final String			mApplicationIdentifier;
	private final String			mApplicationName;
	/**
	 * Set when showOfferwall is called and cleared by whichever of onOfferwallClosed or onResume
	 * comes first, so each showing reports closed only once.
	 */
	private boolean					mOfferWallIsVisible;
	/**
	 * With the next two flags: Complete false means an init is in flight, Complete true with
	 * Success false means the last init failed and the next requestOffers retries it, and a
	 * pending request waits for the init answer.
	 */
	private boolean					mOfferwallInitComplete;
	private boolean					mOfferwallInitSuccess;
	private boolean					mHasPendingRequest;
	private int						mTimerIndex = 0;
	/**
	 * Created in init, so queued polls run on the looper of the thread that called init.
	 */
	private Handler					mCurrencyHandler;
	
	/**
	 * Runner used to periodically request currency updates from the Supersonic backend.
	 */
	private Runnable mCurrencyRunner = new Runnable() {
		@Override
		public void run() {
			// mAdsAgent is null after dispose or a failed init, so a poll still queued then does
			// nothing.
			if (mAdsAgent != null) {
				mAdsAgent.getOfferwallCredits();
			}
		}
	};
	
	public VirtualCurrencyBackendSupersonic(String moduleIdentifier, HashMap<String, String> backendData) {
		// Setup the members
		mModuleIdentifier = moduleIdentifier;
		// Debug logs and test mode are read before the check below because getUserIdentifier reads
		// both.
		mEnableDebugLogs = FrameworkWrapper.getBooleanProperty(BACKEND_KEY_ENABLE_DEBUG_LOGS, backendData, false);
		mApplicationIdentifier = FrameworkWrapper.getStringProperty(BACKEND_KEY_APPLICATION_IDENTIFIER, backendData, null);
		mApplicationName = FrameworkWrapper.getStringProperty(BACKEND_KEY_APPLICATION_NAME, backendData, null);	
		mUseLocalCallbacks = FrameworkWrapper.getBooleanProperty(BACKEND_KEY_USE_LOCAL_CALLBACKS, backendData, false);
		mEnableTestMode = FrameworkWrapper.getBooleanProperty(BACKEND_KEY_ENABLE_TESTMODE, backendData, false);
		
		// show error message if we cant do proper initialization
		if (mApplicationIdentifier == null || (!mUseLocalCallbacks && mApplicationName == null) || getUserIdentifier().length() == 0) {
			Log.e(LOG_TAG , LOG_TAG + "(" + mModuleIdentifier + "): init()");
			Log.e(LOG_TAG , "    ERROR initializing the plugin");
			if (mApplicationIdentifier == null || mApplicationIdentifier.length() == 0) {
				Log.e(LOG_TAG , "    Missing application identifier, use " + BACKEND_KEY_APPLICATION_IDENTIFIER + " to specifiy a correct identifier");
			}
			if (!mUseLocalCallbacks && mApplicationName == null) {
				Log.e(LOG_TAG , "    Missing application name, use " + BACKEND_KEY_APPLICATION_NAME + " to specifiy a correct identifier");
			}
			if (getUserIdentifier().length() == 0) {
				Log.e(LOG_TAG , "    Missing user identifier, there was an error creating or retrieving the user identifier");
			}
			throw new IllegalArgumentException("Failed to create VirtualCurrencyBackend-Supersonic module: " + mModuleIdentifier);
		}
	}
		
	// ----------------------------------------------
	// VirtualCurrencyBackend: Lifecycle Callbacks
	// ----------------------------------------------
	/**
	 * @see	VirtualCurrencyBackend.init
	 */
	@Override
	public void init() {
		// init instance members
		mOfferWallIsVisible = false;
		mOfferwallInitComplete = false;
		mOfferwallInitSuccess = false;
		mHasPendingRequest = false;
		// A no-argument Handler binds to the current thread's Looper and throws if that thread has
		// none.
		mCurrencyHandler = new Handler();
		try{
			
			// create the agent
			mAdsAgent = SupersonicManager.sharedInstance().createPublisher();
			// The listener is registered only after createPublisher returns. dispose unregisters
			// it while mAdsAgent is non-null, and a failed init right away.
			PluginRegistry.registerActivityLifecycleListener(this);
			
			// setup callbacks
			if (mUseLocalCallbacks) {
				// In local mode credits arrive through onOfferwallAdCredited and polling;
				// otherwise SupersonicManager calls onReceivedCurrency.
				SupersonicConfig.getConfigObj().setClientSideCallbacks(true);
			} else {
				SupersonicManager.sharedInstance().registerCurrencyUpdateListener(this);
			}
			
			// enable test mode
			if (mEnableTestMode) {
				Map<String, String> testModeList = new HashMap<>();
				// Test mode asks the offerwall for demo campaigns through a custom parameter.
				testModeList.put("demoCampaigns", "1");
				SupersonicConfig.getConfigObj().setOfferwallCustomParams(testModeList);
			}
		
			// enable debug mode
			if (mEnableDebugLogs) {
				SupersonicManager.sharedInstance().enableDebugLogs();
			}
		
			// startup the offerwall
			mAdsAgent.setOfferwallListener(this);
			// The result comes back asynchronously through onOfferwallInitSuccess or
			// onOfferwallInitFail; until then requestOffers only marks a pending request.
			mAdsAgent.initOfferwall(FrameworkWrapper.getActivity(),
				mApplicationIdentifier, getUserIdentifier());
		} catch (Exception _ex) {
			SupersonicManager.sharedInstance().releasePublisher();
			PluginRegistry.unregisterActivityLifecycleListener(this);
			SupersonicManager.sharedInstance().unregisterCurrencyUpdateListener(this);
			mAdsAgent = null;
			// A failed init answers later offer requests with a closed offerwall.
			onOfferwallInitFail(null);
		}
		
		if (mEnableDebugLogs) {
			Log.i(LOG_TAG , "VirtualCurrencyBackendSupersonic(" + mModuleIdentifier + "): init()");
			Log.i(LOG_TAG , "    Application ID: " + mApplicationIdentifier);
			Log.i(LOG_TAG , "    Application Name: " + mApplicationName);
			Log.i(LOG_TAG , "    Use local callbacks: " + (mUseLocalCallbacks ? "Yes" : "No"));
			Log.i(LOG_TAG , "    User ID: " + getUserIdentifier());
			Log.i(LOG_TAG , "    TestMode: " + mEnableTestMode);
			Log.i(LOG_TAG , "    Thread: " + FrameworkWrapper.getThreadInfo());
		}
	}
	
	/**
	 * @see	VirtualCurrencyBackend.dispose
	 */
	@Override
	public void dispose() {
		if (mEnableDebugLogs) {
			Log.i(LOG_TAG , "VirtualCurrencyBackendSupersonic(" + mModuleIdentifier + "): dispose()");
			Log.i(LOG_TAG , "    Thread: " + FrameworkWrapper.getThreadInfo());
		}
		// A non-null agent marks a live publisher, so a second dispose, or one after a failed
		// init, releases nothing twice.
		if (mAdsAgent != null) {
			SupersonicManager.sharedInstance().releasePublisher();
			PluginRegistry.unregisterActivityLifecycleListener(this);
			SupersonicManager.sharedInstance().unregisterCurrencyUpdateListener(this);
			mAdsAgent = null;
		}
	}
	
	/**
	 * @see	VirtualCurrencyBackend.requestOffers
	 */
	@Override
	public void requestOffers() {
		if (mEnableDebugLogs) {
			Log.i(LOG_TAG , "VirtualCurrencyBackendSupersonic(" + mModuleIdentifier + "): requestOffers()");
			Log.i(LOG_TAG , "    Thread: " + FrameworkWrapper.getThreadInfo());
		}
		// While init is running the request is held; the init callbacks later replay it or answer
		// it with a closed event.
		if (!mOfferwallInitComplete) {
			// offerwall still initializing, postpone the request until initialized
			mHasPendingRequest = true;
		} else if (mAdsAgent == null) {
			// instance was destroyed before we got a response from the init callback, close offerwall
			VirtualCurrencyManager.fireOnOfferwallClosed(mModuleIdentifier);
		} else {
			if (!mOfferwallInitSuccess) {
				// offerwall was not initialized, restart and postpone request until initialized
				mOfferwallInitComplete = false;
				mHasPendingRequest = true;
				mAdsAgent.initOfferwall(FrameworkWrapper.getActivity(),
					mApplicationIdentifier, getUserIdentifier());
			} else {
				// offerwall is initialized, show it
				mOfferWallIsVisible = true;
				mAdsAgent.showOfferwall();
			}
		}
	}
	
	/**
	 * @see	VirtualCurrencyBackend.requestCurrencyUpdate
	 */
	@Override
	public void requestCurrencyUpdate() {
		if (mEnableDebugLogs) {
			Log.i(LOG_TAG , "VirtualCurrencyBackendSupersonic(" + mModuleIdentifier + "): requestCurrencyUpdate()");
			Log.i(LOG_TAG , "    Thread: " + FrameworkWrapper.getThreadInfo());
		}
		// Ignored until an init has succeeded, so no poll is queued before the handler and agent
		// are ready.
		if (mAdsAgent != null && mOfferwallInitComplete && mOfferwallInitSuccess) {
			if (mUseLocalCallbacks) {
				// reset the repeating trigger in case we have a pending request when the offerwall closes
				mTimerIndex = 0;
				// With the index reset to 0, the first poll runs after 1 * 1000 = 1000 ms.
				scheduleCurrencyUpdate(false);
			} else {
				SupersonicManager.sharedInstance().requestCurrencyUpdate();
			}
		}
	}
	
	/**
	 * Schedules the next fetching of virtual currency
	 * @param _increment Increment the index of the repeating timer
	 */
	private void scheduleCurrencyUpdate(boolean _increment) {
		// The index stops at 5, so once the delay reaches 300 s further increments keep it there.
		if (_increment && mTimerIndex < sTimerData.length - 1) {
			++mTimerIndex;
		}
		// Back-off delay in seconds, so each call queues one credits poll on the handler. With the
		// index at 2 the delay is 30 * 1000 = 30000 ms. A pending poll is dropped first, so two
		// calls in a row keep one poll.
		mCurrencyHandler.removeCallbacks(mCurrencyRunner);
		mCurrencyHandler.postDelayed(mCurrencyRunner, sTimerData[mTimerIndex] * 1000);
	}
	
	/**
	 * @see	VirtualCurrencyBackend.getUserIdentifier
	 */
	@Override
	public String getUserIdentifier() {
		if (mEnableDebugLogs) {
			if (!FrameworkWrapper.isRunningOnMainThread()) {
				Log.w(LOG_TAG , "VirtualCurrencyBackendSuperSonic(" + mModuleIdentifier + "): getUserIdentifier()");
				Log.w(LOG_TAG , "    WARNING: Method should be called on the main UI thread");
			}
		}
		// Test mode uses a fixed id; the constructor rejects an empty id from the other branch.
		return mEnableTestMode ? "TestPublisher" : FrameworkWrapper.getUniqueInstallationID();
	}

	/**
	 * @see	VirtualCurrencyBackend.getApplicationName
	 */
	@Override
	public String getApplicationName() {
		if (mEnableDebugLogs) {
			if (!FrameworkWrapper.isRunningOnMainThread()) {
				Log.w(LOG_TAG , "VirtualCurrencyBackendSuperSonic(" + mModuleIdentifier + "): getApplicationName()");
				Log.w(LOG_TAG , "    WARNING: Method should be called on the main UI thread");
			}
		}
		return mApplicationName;
	}
	
	
	// ----------------------------------------------
	// SupersonicCurrencyUpdateListener
	// ----------------------------------------------
	/**
	 *  @see	"SupersonicCurrencyUpdateListener.onReceivedCurrency" 
	 */
	@Override
	public void onReceivedCurrency(int amountToGrant) {
		if (mEnableDebugLogs) {
			Log.i(LOG_TAG , "VirtualCurrencyBackendSupersonic(" + mModuleIdentifier + "): onReceivedCurrency()");
			Log.i(LOG_TAG , "    Amount: " + amountToGrant);
			Log.i(LOG_TAG , "    Thread: " + FrameworkWrapper.getThreadInfo());
		}
		// Zero or negative amounts are not forwarded.
		if (amountToGrant > 0) {
			VirtualCurrencyManager.fireOnCurrencyUpdate(mModuleIdentifier, amountToGrant);
		}
	}
	
	
	// ----------------------------------------------
	// IActivityLifecycleListener
	// ----------------------------------------------
	@Override
	public void onCreate() {
		// nothing to do
	}

	@Override
	public void onStart() {
		// nothing to do
	}

	@Override
	public void onRestart() {
		// nothing to do
	}

	@Override
	public void onResume() {
		// Forwards activity resume and pause to the agent while one exists.
		if (mAdsAgent != null) {
			mAdsAgent.onResume(FrameworkWrapper.getActivity());
		}
		// simulate the close callback if the offerwall was open
		if (mOfferWallIsVisible) {
			// Clearing the flag first means a later onOfferwallClosed for the same showing fires
			// nothing; the currency request then picks up credits earned on the wall.
			mOfferWallIsVisible = false;
			VirtualCurrencyManager.fireOnOfferwallClosed(mModuleIdentifier);
			requestCurrencyUpdate();
		}
	}

	@Override
	public void onPause() {
		if (mAdsAgent != null) {
			mAdsAgent.onPause(FrameworkWrapper.getActivity());
		}
	}

	@Override
	public void onStop() {
		// nothing to do
	}

	@Override
	public void onDestroy() {
		// nothing to do
	}
	
	
	// ----------------------------------------------
	// OfferwallListener
	// ----------------------------------------------
	/**
	 *  @see	"OfferwallListener.onOfferwallInitSuccess" 
	 */
	@Override
	public void onOfferwallInitSuccess() {
		if (mEnableDebugLogs) {
			Log.i(LOG_TAG , "VirtualCurrencyBackendSupersonic(" + mModuleIdentifier + "): onOfferwallInitSuccess()");
			Log.i(LOG_TAG , "    Thread: " + FrameworkWrapper.getThreadInfo());
		}

		// Both flags are set before the replay so requestOffers takes the show branch.
		mOfferwallInitComplete = true;
		mOfferwallInitSuccess = true;
		
		// Replays a request held while init was running.
		if (mHasPendingRequest) {
			mHasPendingRequest = false;
			requestOffers();
		}
	}

	@Override
	public void onOfferwallInitFail(SupersonicError _error) {
		if (mEnableDebugLogs) {
			Log.i(LOG_TAG , "VirtualCurrencyBackendSupersonic(" + mModuleIdentifier + "): onOfferwallInitFail()");
			if (_error != null) {
				Log.i(LOG_TAG , "    Error Code: " + _error.getErrorCode());
				Log.i(LOG_TAG , "    Error Message: " + _error.getErrorMessage());
			}
			Log.i(LOG_TAG , "    Thread: " + FrameworkWrapper.getThreadInfo());
		}

		// The failure is remembered and not retried here; the next requestOffers restarts init.
		mOfferwallInitComplete = true;
		mOfferwallInitSuccess = false;
		
		// A held request is answered with a closed event so the caller is not left waiting.
		if (mHasPendingRequest) {
			mHasPendingRequest = false;
			VirtualCurrencyManager.fireOnOfferwallClosed(mModuleIdentifier);
		}
	}

	@Override
	public void onOfferwallOpened() {
		if (mEnableDebugLogs) {
			Log.i(LOG_TAG , "VirtualCurrencyBackendSupersonic(" + mModuleIdentifier + "): onOfferwallOpened()");
			Log.i(LOG_TAG , "    Thread: " + FrameworkWrapper.getThreadInfo());
		}
	}

	@Override
	public void onOfferwallShowFail(SupersonicError _error) {
		// A show failure only logs; the visibility flag stays set, so the next onResume or
		// onOfferwallClosed reports the wall closed.
		if (mEnableDebugLogs) {
			Log.i(LOG_TAG , "VirtualCurrencyBackendSupersonic(" + mModuleIdentifier + "): onOfferwallShowFail()");
			if (_error != null) {
				Log.i(LOG_TAG , "    Error Code: " + _error.getErrorCode());
				Log.i(LOG_TAG , "    Error Message: " + _error.getErrorMessage());
			}
			Log.i(LOG_TAG , "    Thread: " + FrameworkWrapper.getThreadInfo());
		}
	}

	@Override
	public boolean onOfferwallAdCredited(int _credits, int _totalCredits, boolean _totalCreditsFlag) {
		if (mEnableDebugLogs) {
			Log.i(LOG_TAG , "VirtualCurrencyBackendSupersonic(" + mModuleIdentifier + "): onOfferwallAdCredited()");
			Log.i(LOG_TAG , "    Credits: " + _credits);
			Log.i(LOG_TAG , "    TotalCredits: " + _totalCredits);
			Log.i(LOG_TAG , "    TotalCreditsFlag: " + _totalCreditsFlag);
			Log.i(LOG_TAG , "    Thread: " + FrameworkWrapper.getThreadInfo());
		}
		// Each answer moves the back-off one step: after a reset to 1 s, the next poll waits 10 s,
		// then 30 s, up to 300 s. Zero credits still reschedule but are not forwarded.
		if (mUseLocalCallbacks) {
			scheduleCurrencyUpdate(true);
			if (_credits > 0) {
				VirtualCurrencyManager.fireOnCurrencyUpdate(mModuleIdentifier, _credits);
			}
		}
		return mUseLocalCallbacks; // we take care of the individual rewards and fire onCurrencyUpdate
	}

	@Override
	public void onGetOfferwallCreditsFail(SupersonicError _error) {
		// rescheduling on failure is only used for local rewards
		if (mEnableDebugLogs) {
			Log.i(LOG_TAG , "VirtualCurrencyBackendSupersonic(" + mModuleIdentifier + "): onGetOfferwallCreditsFail()");
			if (_error != null) {
				Log.i(LOG_TAG , "    Error Code: " + _error.getErrorCode());
				Log.i(LOG_TAG , "    Error Message: " + _error.getErrorMessage());
			}
			Log.i(LOG_TAG , "    Thread: " + FrameworkWrapper.getThreadInfo());
		}
		if (mUseLocalCallbacks) {
			scheduleCurrencyUpdate(true);
		}
	}

	@Override
	public void onOfferwallClosed() {
		if (mEnableDebugLogs) {
			Log.i(LOG_TAG , "VirtualCurrencyBackendSupersonic(" + mModuleIdentifier + "): onOfferwallClosed()");
		}
		
		// Same guard as onResume, so only the first of the two close paths fires the event and
		// requests an update.
		if (mOfferWallIsVisible) {
			mOfferWallIsVisible = false;
			VirtualCurrencyManager.fireOnOfferwallClosed(mModuleIdentifier);
			requestCurrencyUpdate();
		}	
	}
}
