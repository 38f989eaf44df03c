/*
 * Forwards the framework's analytics calls to a Google Analytics tracker. The constructor reads
 * the debug flag and the required application identifier from the backend map. init() then builds
 * the tracker, reports the current activity start and registers for lifecycle callbacks, and
 * dispose() drops the tracker, unregisters and clears pending timings. Event, screen and ecommerce
 * methods each build one or two hits and send them at once, while timed events keep a start time
 * in a map until endTimedEvent turns it into a timing hit. Every sending method needs init() to
 * have run and dispose() not yet.
 */
package com.hg.framework;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.Map;

public class AnalyticsBackendGoogle implements AnalyticsBackend, IActivityLifecycleListener
{
	// ---------------------------------------------------------------------------
	// Constants
	// ---------------------------------------------------------------------------
	private static final String BACKEND_KEY_APPLICATION_ID = "google.application.identifier";
	/**
	 * Optional boolean key; when absent, debug logging defaults to false and every method skips
	 * its log output.
	 */
	public static final String BACKEND_KEY_ENABLE_DEBUG_LOGS = "google.debug.logs";
	
	public static final String LOG_TAG = "AnalyticsBackend-Google";

	// ---------------------------------------------------------------------------
	// Member fields
	// ---------------------------------------------------------------------------
	private final String mModuleIdentifier;
	
	private final boolean mEnableDebugLogs;
	/**
	 * Required; the constructor throws if the map lacks it, so init() can pass it to newTracker
	 * without a null check.
	 */
	private final String mApplicationIdentifier;
	
	/**
	 * Null until init() and again after dispose(); each sending method calls send on it without
	 * checking.
	 */
	private Tracker mTracker;
	
	/**
	 * Start times in milliseconds from System.currentTimeMillis(), keyed by event ID for plain
	 * timed events and by category for parameterized ones; starting the same key again overwrites
	 * the earlier start.
	 */
	public HashMap<String, Long> mTimings = new HashMap<String, Long>();
	/**
	 * Action and label of parameterized timed events, under the same key as mTimings;
	 * logTimedEvent does not remove an entry here, so a later plain start under a key that once
	 * had parameters still ends with the old action and label.
	 */
	public HashMap<String, EventParameters> mTimingParameters = new HashMap<String, EventParameters>();
	
	/**
	 * Holds the action and label of a parameterized timed event until endTimedEvent sends them.
	 */
	private static class EventParameters
	{
		public EventParameters(String action, String label)
		{
			eventAction = action;
			eventLabel = label;
		}
		
		public String eventAction;
		public String eventLabel;
	}

	// ---------------------------------------------------------------------------
	// Main methods
	// ---------------------------------------------------------------------------
	/**
	 * Constructor
	 * 
	 * @param moduleIdentifier
	 * 			The identifier for the backend module.
	 * @param backendData
	 * 			Hashmap filled with the key-value pairs for the backend configuration.
	 */
	public AnalyticsBackendGoogle(
			String moduleIdentifier,
			HashMap<String, String> backendData) 
	{
		mModuleIdentifier = moduleIdentifier;
		
		mEnableDebugLogs = FrameworkWrapper.getBooleanProperty(
				BACKEND_KEY_ENABLE_DEBUG_LOGS,
				backendData,
				false);

		mApplicationIdentifier = FrameworkWrapper.getStringProperty(
				BACKEND_KEY_APPLICATION_ID, 
				backendData,
				null);
		
		// Fails construction rather than leaving a backend without a tracker identifier; the
		// exception message names the module so the bad configuration can be found.
		if (mApplicationIdentifier == null)
		{
			Log.e(LOG_TAG, "AnalyticsBackend-Google(" + mModuleIdentifier + "): ctor()");
			Log.e(LOG_TAG, "    ERROR creating the plugin");
			
			if (mApplicationIdentifier == null)
			{
				Log.e(LOG_TAG, "    Missing application identifier, use " + BACKEND_KEY_APPLICATION_ID + "to set a valid identifier");
			}

			throw new IllegalArgumentException("Failed to create AnalyticsBackend-Google module: " + mModuleIdentifier);
		}
	}

	@Override
	public void init()
	{
		// The instance is obtained from the framework's current activity, so init() needs that
		// activity to exist.
		GoogleAnalytics analytics = GoogleAnalytics.getInstance(FrameworkWrapper.getActivity());
		
		if (mEnableDebugLogs)
		{
			analytics.getLogger().setLogLevel(1);
		}
		
		mTracker	= analytics.newTracker(mApplicationIdentifier);
		mTracker.enableAutoActivityTracking(true);
		
		// Activity starts and stops are reported by the lifecycle listener alone, so the SDK's own
		// automatic reports stay off. Reports the start of the current activity right away,
		// because onStart may already have run before init().
		analytics.reportActivityStart(FrameworkWrapper.getActivity());
		// From here on, onStart and onStop of this listener report each later activity start and
		// stop.
		PluginRegistry.registerActivityLifecycleListener(this);
		
		if (mEnableDebugLogs)
		{
			Log.i(LOG_TAG, "AnalyticsBackendGoogle(" + mModuleIdentifier + "): init()");
			Log.i(LOG_TAG, "    ApplicationID: " + mApplicationIdentifier);
			Log.i(LOG_TAG, "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
		}
	}

	@Override
	public void dispose()
	{
		if (mEnableDebugLogs)
		{
			Log.i(LOG_TAG, "AnalyticsBackendGoogle(" + mModuleIdentifier + "): dispose()");
			Log.i(LOG_TAG, "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
		}
		
		// Until init() runs again, every sending method would call a null tracker; the timing maps
		// are emptied so a start recorded before dispose cannot be ended afterwards.
		mTracker = null;
		PluginRegistry.unregisterActivityLifecycleListener(this);
		
		mTimings.clear();
		mTimingParameters.clear();
	}

	@Override
	public void logEvent(String eventId)
	{
		if (mEnableDebugLogs)
		{
			Log.i(LOG_TAG, "AnalyticsBackendGoogle(" + mModuleIdentifier + "): logEvent()");
			Log.i(LOG_TAG, "    Event ID: " + eventId);
			Log.i(LOG_TAG, "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
		}
		
		// The event ID serves as both category and action, since this overload carries no other
		// fields.
		mTracker.send(new HitBuilders.EventBuilder()
				.setCategory(eventId)
				.setAction(eventId)
				.build()
			);
	}

	@Override
	public void logEventWithValue(String eventId, int eventValue)
	{
		if (mEnableDebugLogs)
		{
			Log.i(LOG_TAG, "AnalyticsBackendGoogle(" + mModuleIdentifier + "): logEventWithValue()");
			Log.i(LOG_TAG, "    Event ID: " + eventId);
			Log.i(LOG_TAG, "    Event Value: " + eventValue);
			Log.i(LOG_TAG, "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
		}
		
		mTracker.send(new HitBuilders.EventBuilder()
			.setCategory(eventId)
			.setAction(eventId)
			.setValue(eventValue)
			.build()
		);
	}

	@Override
	public void logEventWithParameters(String eventCategory, String eventAction, String eventLabel)
	{
		if (mEnableDebugLogs)
		{
			Log.i(LOG_TAG, "AnalyticsBackendGoogle(" + mModuleIdentifier + "): logEventWithParameters()");
			Log.i(LOG_TAG, "    Event Category: " + eventCategory);
			Log.i(LOG_TAG, "    Event Action: " + eventAction);
			Log.i(LOG_TAG, "    Event Label: " + eventLabel);
			Log.i(LOG_TAG, "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
		}
		
		mTracker.send(new HitBuilders.EventBuilder()
			.setCategory(eventCategory)
			.setAction(eventAction)
			.setLabel(eventLabel)
			.build()
		);
	}
	
	@Override
	public void logEventWithParametersAndValue(String eventCategory, String eventAction, String eventLabel, int eventValue)
	{
		if (mEnableDebugLogs)
		{
			Log.i(LOG_TAG, "AnalyticsBackendGoogle(" + mModuleIdentifier + "): logEventWithParametersAndValue()");
			Log.i(LOG_TAG, "    Event Category: " + eventCategory);
			Log.i(LOG_TAG, "    Event Action: " + eventAction);
			Log.i(LOG_TAG, "    Event Label: " + eventLabel);
			Log.i(LOG_TAG, "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
		}
		
		mTracker.send(new HitBuilders.EventBuilder()
			.setCategory(eventCategory)
			.setAction(eventAction)
			.setLabel(eventLabel)
			.setValue(eventValue)
			.build()
		);
	}

	@Override
	public void logTimedEvent(String eventId)
	{
		if (mEnableDebugLogs)
		{
			Log.i(LOG_TAG, "AnalyticsBackendGoogle(" + mModuleIdentifier + "): logTimedEvent()");
			Log.i(LOG_TAG, "    Event ID: " + eventId);
			Log.i(LOG_TAG, "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
		}
		
		// Only records the start; nothing is sent until endTimedEvent is called with the same ID.
		mTimings.put(eventId, System.currentTimeMillis());
	}
	
	@Override
	public void logTimedEventWithParameters(String eventCategory, String eventAction, String eventLabel)
	{
		if (mEnableDebugLogs)
		{
			Log.i(LOG_TAG, "AnalyticsBackendGoogle(" + mModuleIdentifier + "): logTimedEventWithParameters()");
			Log.i(LOG_TAG, "    Event Category: " + eventCategory);
			Log.i(LOG_TAG, "    Event Action: " + eventAction);
			Log.i(LOG_TAG, "    Event Label: " + eventLabel);
			Log.i(LOG_TAG, "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
		}
		
		// Keyed by category, so endTimedEvent must be called with the category, not the action.
		mTimings.put(eventCategory, System.currentTimeMillis());
		mTimingParameters.put(eventCategory, new EventParameters(eventAction, eventLabel));
	}

	@Override
	public void endTimedEvent(String eventId)
	{
		// Both entries are removed up front so each start produces at most one timing hit; a
		// second endTimedEvent for the same key finds nothing and only logs a warning in debug
		// mode.
		Long startTime = mTimings.remove(eventId);
		EventParameters parameters = mTimingParameters.remove(eventId);
		
		if (startTime == null)
		{
			if (mEnableDebugLogs)
			{
				Log.w(LOG_TAG, "AnalyticsBackendGoogle(" + mModuleIdentifier + "): endTimedEvent()");
				Log.w(LOG_TAG, "    Event ID: " + eventId + " not found");
			}
		}
		else
		{
			if (mEnableDebugLogs)
			{
				Log.i(LOG_TAG, "AnalyticsBackendGoogle(" + mModuleIdentifier + "): endTimedEvent()");
				Log.i(LOG_TAG, "    Event ID: " + eventId);
				if (parameters != null)
				{
					Log.i(LOG_TAG, "    Event Action: " + parameters.eventAction);
					Log.i(LOG_TAG, "    Event Label: " + parameters.eventLabel);
				}
				// Integer division truncates, e.g. 2500 ms elapsed logs as "2s"; the hit itself
				// carries milliseconds.
				Log.i(LOG_TAG, "    Time: " + ((System.currentTimeMillis() - startTime)/1000) + "s");
				Log.i(LOG_TAG, "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
			}

			// Without stored parameters the ID is both category and variable; with them the ID
			// stays the category and the action becomes the variable, e.g.
			// start("level","play","1") then end("level") sends category level, variable play,
			// label 1.
			if (parameters == null)
			{
				mTracker.send(new HitBuilders.TimingBuilder()
						.setCategory(eventId)
						.setVariable(eventId)
						.setValue(System.currentTimeMillis() - startTime)
						.build()
					);
			}
			else
			{
				mTracker.send(new HitBuilders.TimingBuilder()
					.setCategory(eventId)
					.setVariable(parameters.eventAction)
					.setLabel(parameters.eventLabel)
					.setValue(System.currentTimeMillis() - startTime)
					.build()
				);
			}
		}
	}

	@Override
	public void enterView(String viewName)
	{
		if (mEnableDebugLogs)
		{
			Log.i(LOG_TAG, "AnalyticsBackendGoogle(" + mModuleIdentifier + "): enterView()");
			Log.i(LOG_TAG, "    View: " + viewName);
			Log.i(LOG_TAG, "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
		}
		
		// The screen name is set on the tracker only for this one screen view hit and reset to
		// null right after, so later event hits do not carry it.
		mTracker.setScreenName( viewName );
		mTracker.send( new HitBuilders.ScreenViewBuilder().build() );
		mTracker.setScreenName( null );
	}

	@Override
	public void trackEcommerceEvent(String orderId, String storeName, double price, String itemIdentifier, String itemName, String itemCurrency, int quantity)
	{
		if (mEnableDebugLogs)
		{
			Log.i(LOG_TAG, "AnalyticsBackendGoogle(" + mModuleIdentifier + "): trackEcommerceEvent()");
			Log.i(LOG_TAG, "    OrderID: " + orderId);
			Log.i(LOG_TAG, "    Store: " + storeName);
			Log.i(LOG_TAG, "    Price: " + price);
			Log.i(LOG_TAG, "    Currency: " + itemCurrency);
			Log.i(LOG_TAG, "    Quantity: " + quantity);
			Log.i(LOG_TAG, "    Item: " + itemIdentifier);
			Log.i(LOG_TAG, "    Name: " + itemName);
			Log.i(LOG_TAG, "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
		}
		
		// Revenue is unit price times quantity, e.g. 3 items at 0.99 gives 2.97, with tax and
		// shipping fixed at zero.
		Map<String, String> params = new HitBuilders.TransactionBuilder()
			    .setTransactionId(orderId)
			    .setAffiliation(storeName)
			    .setRevenue(quantity * price)
			    .setTax(0)
			    .setShipping(0)
			    .setCurrencyCode(itemCurrency)
			    .build();
		mTracker.send(params);
		
		// A second hit describes the single item and is tied to the transaction above through the
		// same order ID.
		params = new HitBuilders.ItemBuilder()
			    .setTransactionId(orderId)
			    .setName(itemName)
			    .setSku(itemIdentifier)
			    .setPrice(price)
			    .setCurrencyCode(itemCurrency)
			    .setQuantity(quantity)
			    .build();
		mTracker.send(params);
	}
	
	@Override
	public void onCreate()
	{
		
	}

	@Override
	public void onDestroy()
	{
		
	}

	@Override
	public void onPause()
	{
		
	}

	@Override
	public void onRestart()
	{
		
	}

	@Override
	public void onResume()
	{
		
	}

	@Override
	public void onStart()
	{
		// The analytics singleton is looked up again from the current activity on each callback
		// rather than kept in a field.
		Activity activity = FrameworkWrapper.getActivity();
		GoogleAnalytics analytics = GoogleAnalytics.getInstance(activity);
		analytics.reportActivityStart(activity);
	}

	@Override
	public void onStop()
	{
		Activity activity = FrameworkWrapper.getActivity();
		GoogleAnalytics analytics = GoogleAnalytics.getInstance(activity);
		analytics.reportActivityStop(activity);
	}
}
