package com.hg.framework;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.jirbo.adcolony.AdColony;
import com.jirbo.adcolony.AdColonyAd;
import com.jirbo.adcolony.AdColonyAdAvailabilityListener;
import com.jirbo.adcolony.AdColonyAdListener;
import com.jirbo.adcolony.AdColonyV4VCAd;
import com.jirbo.adcolony.AdColonyV4VCListener;
import com.jirbo.adcolony.AdColonyV4VCReward;
import com.jirbo.adcolony.AdColonyVideoAd;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Interstitial backend on the AdColony SDK. AdColony is configured once per process with every
 * zone id collected by the constructors, so all instances must be constructed before the first
 * init() call.
 */
public class InterstitialBackendAdColony implements IActivityLifecycleListener, InterstitialBackend, AdColonyAdAvailabilityListener, AdColonyAdListener, AdColonyV4VCListener {
	private static final String LOG_TAG = "InterstitialBackend-AdColony";
	
	private static final String DEFAULT_STORENAME = "google";		// default StoreName
	
    private static final String ADCOLONY_STATUS_INVALID = "invalid";
	private static final String ADCOLONY_STATUS_OFF = "off";
	private static final String ADCOLONY_STATUS_UNKNOWN = "unknown";
	private static final String ADCOLONY_STATUS_LOADING = "loading";
	
	/* Backend keys */
	public static final String BACKEND_KEY_ENABLE_DEBUG_LOGS 		= "adcolony.debug.logs";			// boolean, optional, default false
	public static final String BACKEND_KEY_APPLICATION_IDENTIFIER 	= "adcolony.application.identifier";// string, required. 
	public static final String BACKEND_KEY_ZONE_IDENTIFIER 			= "adcolony.zone.identifier";   	// string, required.
	public static final String BACKEND_KEY_USE_REWARDED_INTERSTITIAL= "adcolony.use.rewarded.interstitial";// boolean, optional, default false
	public static final String BACKEND_KEY_STORE_NAME				= "adcolony.store";  				// string, optional, default is google
	
	// Flag to setup AdColony only once
	private static boolean isAdColonyConfigured = false;
	/**
	 * Shared by all instances and filled without duplicates. Zones added after the first init()
	 * never reach AdColony.configure.
	 */
	private static List<String> zoneIdsToConfigure = new ArrayList<String>();

	/**
	 * Module of the last rewarded ad that started. A reward is passed on only when it matches, so
	 * a reward is never credited to a different module.
	 */
	private static String sCurrentModuleIdentifier;
	private final String mModuleIdentifier;
	
	// IDs
	private final String mApplicationId;
	private final String mZoneId;	
	
	// Flags
	private final boolean mEnableDebugLogs;
	private final boolean mUseRewarded;
	private final String mStoreName;
	private final String mClientOptions;
	
	// Whether AdColony has ads for the zone, and whether a request waits for AdColony to finish initializing.
	private boolean mAdsAvailable, mHasPendingAdRequest;
	
	// Used for requesting interstitial
	private AdColonyAd mInterstitialAd;
	
	/**
	 * Throws IllegalArgumentException when the app id or the zone id is missing. A store name that
	 * is absent falls back to "google".
	 */
	public InterstitialBackendAdColony(String moduleIdentifier, HashMap<String, String> settings)
	{
		mModuleIdentifier = moduleIdentifier;
		mEnableDebugLogs = FrameworkWrapper.getBooleanProperty(BACKEND_KEY_ENABLE_DEBUG_LOGS, settings, false);
		mApplicationId = FrameworkWrapper.getStringProperty(BACKEND_KEY_APPLICATION_IDENTIFIER, settings, null);
		mZoneId = FrameworkWrapper.getStringProperty(BACKEND_KEY_ZONE_IDENTIFIER, settings, null);
		mStoreName = FrameworkWrapper.getStringProperty(BACKEND_KEY_STORE_NAME, settings, DEFAULT_STORENAME);
		mUseRewarded = FrameworkWrapper.getBooleanProperty(BACKEND_KEY_USE_REWARDED_INTERSTITIAL, settings, false);		

		// Create options string for AdColony.configure method.
		mClientOptions = createClientOptions();

		// Checked after the client options are built, so the activity lookup in
		// createClientOptions runs even when construction fails.
		if (mApplicationId == null || mZoneId == null)
		{
			Log.e(LOG_TAG,  LOG_TAG + "(" + mModuleIdentifier + "): init()");
			Log.e(LOG_TAG,  "    ERROR initializing the plugin");

			if(mApplicationId == null)
				Log.e(LOG_TAG, "    Missing app id, use "+ BACKEND_KEY_APPLICATION_IDENTIFIER + " to specifiy a correct identifier");
			
			if(mZoneId == null)
				Log.e(LOG_TAG, "    Missing zone id, use "+ BACKEND_KEY_ZONE_IDENTIFIER + " to specifiy a correct identifier");
	
			throw new IllegalArgumentException("Failed to create " + LOG_TAG + " module: " + mModuleIdentifier);
		}
		else{
			// Add Zone Id to the list passed to AdColony.configure.
			if(!zoneIdsToConfigure.contains(mZoneId))
				zoneIdsToConfigure.add(mZoneId);
		}
	}
	
	/**
	 * Runs on the UI thread through InterstitialManager.init. Only the first instance to run it
	 * configures AdColony, with that instance's app id and client options.
	 */
	public void init() 
	{
		// If AdColony is not configured, configure it with the given application id key.
		if(!isAdColonyConfigured) 
		{
			AdColony.configure(FrameworkWrapper.getActivity(), mClientOptions, mApplicationId, zoneIdsToConfigure.toArray(new String[zoneIdsToConfigure.size()]));
			isAdColonyConfigured = true;
			
			if(mEnableDebugLogs)
				Log.i(LOG_TAG, "AdColony configured with " + zoneIdsToConfigure.size() + " Zone Ids.");
		}
		
		// Clears any pending request left from before init.
		mHasPendingAdRequest = false;
		
		// Subscribe this class as a listener of an availability change event.
		AdColony.addAdAvailabilityListener(this);

		PluginRegistry.registerActivityLifecycleListener(this);

		// Subscribe this class as a listener for the rewarded callback.
		if(mUseRewarded)
			AdColony.addV4VCListener(this);		

        if(mEnableDebugLogs)
        {
			Log.i(LOG_TAG, LOG_TAG + "(" + mModuleIdentifier + "): init()");
			Log.i(LOG_TAG, "    App Id: " + mApplicationId);						// be cautious not to reveal private/sensitive info in the logs
			Log.i(LOG_TAG, "    Zone Id: " + mZoneId);
			Log.i(LOG_TAG, "    mUseRewarded: " + mUseRewarded);
			Log.i(LOG_TAG,  "    Thread: " + FrameworkWrapper.getThreadInfo());
        }		
	}

	public void dispose()
	{
        if(mEnableDebugLogs)
        {
			Log.i(LOG_TAG, LOG_TAG + "(" + mModuleIdentifier + "): dispose()");			
			Log.i(LOG_TAG, "    Thread: " + FrameworkWrapper.getThreadInfo());
        }
		
		// Destroy interstitial
        mInterstitialAd = null;
		
		// Unsubscribe
		AdColony.removeAdAvailabilityListener(this);
		if(mUseRewarded)
			AdColony.removeV4VCListener(this);

		PluginRegistry.unregisterActivityLifecycleListener(this);
	}
	
	/**
	 * Drops the previous ad and then reports received, no fill, or nothing yet. In the last case
	 * the request is parked until the zone's availability changes.
	 */
	public void requestInterstitial() 
	{
		if(mEnableDebugLogs)
		{
			Log.i(LOG_TAG, LOG_TAG + "(" + mModuleIdentifier +"): requestInterstitial()");								
			Log.i(LOG_TAG, "    Thread: " + FrameworkWrapper.getThreadInfo());
		}

		// Destroy interstitial
		mInterstitialAd = null;

		// If Ads are available, create the needed Ad and assign the interstitial
		String status = getAdColonyStatus();

		// Ads are off or the zone is invalid
        if(ADCOLONY_STATUS_OFF.equalsIgnoreCase(status) || ADCOLONY_STATUS_INVALID.equalsIgnoreCase(status))
        {
        	// Reported once; the checks below are skipped.
        	InterstitialManager.fireOnFailedToReceiveInterstitial(mModuleIdentifier, InterstitialManager.InterstitialErrors.INTERSTITIAL_ERROR_NO_FILL);
        	return;
        }

		// AdColony is still initializing
        if(ADCOLONY_STATUS_UNKNOWN.equalsIgnoreCase(status) || ADCOLONY_STATUS_LOADING.equalsIgnoreCase(status))
        {
        	if(mEnableDebugLogs)
        		Log.i(LOG_TAG, "AdColony has not finished Initializing. Current AdColony Status: " + status);
        	
        	// Request the interstitial when AdColony is finished initializing
        	mHasPendingAdRequest = true;
        }
		else if (mAdsAvailable) 
		{
			if(mUseRewarded)
			{
				mInterstitialAd = new AdColonyV4VCAd(mZoneId).withListener(this);
				// Reports a reward of 0 at receive time. The real amount arrives later through
				// onAdColonyV4VCReward.
				InterstitialManager.fireOnRewardedInterstitialReceived(mModuleIdentifier, 0);
			}
			else
			{
				mInterstitialAd = new AdColonyVideoAd(mZoneId).withListener(this);
				InterstitialManager.fireOnInterstitialReceived(mModuleIdentifier);
			}
		} 
		else 
		{		
			InterstitialManager.fireOnFailedToReceiveInterstitial(mModuleIdentifier, InterstitialManager.InterstitialErrors.INTERSTITIAL_ERROR_NO_FILL);
		}
	}

	/**
	 * Not marshalled to the UI thread by InterstitialManager, so this runs on the caller's thread.
	 * The cast matches the type requestInterstitial created for mUseRewarded.
	 */
	public boolean isInterstitialReady()
	{
		if(mEnableDebugLogs)
		{
			Log.i(LOG_TAG, LOG_TAG + "(" + mModuleIdentifier + "): isInterstitialReady()");
			Log.i(LOG_TAG, "    Thread: " + FrameworkWrapper.getThreadInfo());
		}
		
		// One read of the field, as an attempt that ends on the UI thread clears it.
		AdColonyAd ad = mInterstitialAd;
		if(mUseRewarded)
		{
			return ad != null && ((AdColonyV4VCAd)ad).isReady() && ad.getAvailableViews() > 0;
		}
		else
		{
			return ad != null && ((AdColonyVideoAd)ad).isReady() && ad.getAvailableViews() > 0;
		}
	}

	/**
	 * Requires a successful request first. mInterstitialAd is null before any fill and after an
	 * attempt finishes.
	 */
	public void showInterstitial()
	{
		if(mEnableDebugLogs)
		{
	    	Log.i(LOG_TAG, LOG_TAG + "(" + mModuleIdentifier + "): showInterstitial()");
	    	Log.i(LOG_TAG, "    Thread: " + FrameworkWrapper.getThreadInfo());
		}
		
		if(mUseRewarded)
			((AdColonyV4VCAd) mInterstitialAd).show();
		else
			((AdColonyVideoAd) mInterstitialAd).show();
	}

	// Called when the AdColonyAdAvailabilityListener is fired for availability change.
	public void onAdColonyAdAvailabilityChange(final boolean available, final String zoneId) 
	{
		// only react to changes of this module's zone
		if(mZoneId.equals(zoneId))
		{
			if(mEnableDebugLogs)
			{
		    	Log.i(LOG_TAG, LOG_TAG + "(" + mModuleIdentifier + "): onAdColonyAdAvailabilityChange()");
		    	Log.i(LOG_TAG, "    Available: " + available);
		    	Log.i(LOG_TAG, "    Zone: " + zoneId);
		    	Log.i(LOG_TAG, "    Thread: " + FrameworkWrapper.getThreadInfo());
			}
			mAdsAvailable = available;
			
			// Request the interstitial Ad.
			if(mHasPendingAdRequest){
				mHasPendingAdRequest = false;
				requestInterstitial();
			}
		}
	}
	
	// Called when the ad attempt has finished; reports the interstitial as dismissed.
	@Override
	public void onAdColonyAdAttemptFinished(AdColonyAd ad) 
	{
    	if(mEnableDebugLogs)
    	{
	    	Log.i(LOG_TAG, LOG_TAG + "(" + mModuleIdentifier + "): onAdColonyAdAttemptFinished()");
	    	Log.i(LOG_TAG, "    Thread: " + FrameworkWrapper.getThreadInfo());
    	}
    	
		// The ad is single use. isInterstitialReady stays false until a new request is made.
		mInterstitialAd = null;
		InterstitialManager.fireOnInterstitialDismissed(mModuleIdentifier);
	}

	// Called when the ad has started; reports the interstitial as presented.
	@Override
	public void onAdColonyAdStarted(AdColonyAd ad)
	{
    	if(mEnableDebugLogs)
    	{
	    	Log.i(LOG_TAG, LOG_TAG + "(" + mModuleIdentifier + "): onAdColonyAdStarted()");
	    	Log.i(LOG_TAG, "    Thread: " + FrameworkWrapper.getThreadInfo());
    	}    	
		
		// Set current interstitial.
		if(mUseRewarded)
			sCurrentModuleIdentifier = mModuleIdentifier;
		
    	InterstitialManager.fireOnPresentInterstitial(mModuleIdentifier);
	}
	
	// Called when the AdColonyV4VCListener is fired for virtual currency callback. Calls fireOnRewardedInterstitialFinished.
	@Override
	public void onAdColonyV4VCReward(final AdColonyV4VCReward reward) 
	{
    	if(mEnableDebugLogs)
    	{
        	Log.i(LOG_TAG, LOG_TAG + "(" + mModuleIdentifier +"): onAdColonyV4VCReward()");
        	Log.i(LOG_TAG, "    Amount: " + reward.success());
        	Log.i(LOG_TAG, "    Amount: " + reward.amount());
        	Log.i(LOG_TAG, "    Reward: " + reward.name());
	    	Log.i(LOG_TAG, "    Thread: " + FrameworkWrapper.getThreadInfo());    	
    	}
    	
    	// If this Interstitial is the last current interstitial and the reward is valid, finish the rewarded Interstitial.
    	if(reward.success() && reward.amount() > 0 && mModuleIdentifier.equals(sCurrentModuleIdentifier))
		{
    		InterstitialManager.fireOnRewardedInterstitialFinished(mModuleIdentifier, reward.amount());
		}
    	
    	// Every registered module hears the reward, so only the one whose ad it was clears it.
    	if(mModuleIdentifier.equals(sCurrentModuleIdentifier))
    		sCurrentModuleIdentifier = null;
	}

	/**
	 * Builds the client options as "version:<versionName>,store:<store>". For example, versionName
	 * 2.3 with store google gives "version:2.3,store:google". If the package lookup fails, "1.0.0"
	 * is used.
	 */
	private String createClientOptions()
	{
		String version;
		try {
			Context context = FrameworkWrapper.getActivity();
			version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			version = "1.0.0";
			Log.e(LOG_TAG, "Error retrieving the versionName", e);
		}
		return String.format("version:%s,store:%s", version, mStoreName);
	}	
	
	@Override
	public void onCreate() {
	}
	
	@Override
	public void onStart() {

	}
	
	@Override
	public void onRestart() {

	}
	
	@Override
	public void onResume() {
		// AdColony needs to be resumed and paused with the activity. Each registered instance
		// forwards these calls.
		AdColony.resume(FrameworkWrapper.getActivity());		
	}
	
	@Override
	public void onPause() {
		AdColony.pause();

	}
	
	@Override
	public void onStop() {

	}
	
	@Override
	public void onDestroy() {

	}

	/**
	 * Any exception from statusForZone is treated as "invalid", which requestInterstitial reports
	 * as NO_FILL.
	 */
	private String getAdColonyStatus() 
	{
		String status;

		try {
			status = AdColony.statusForZone(mZoneId);
		} catch (Exception e) {
			Log.e(LOG_TAG, "Exception getting statusForZone: " + mZoneId);
			status = ADCOLONY_STATUS_INVALID;
		}

		return status;
	}
}
