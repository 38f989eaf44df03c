package com.hg.framework;

import android.app.Activity;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

/**
 * Manager class for interstitial ads.
 */
public class InterstitialManager {
	// enum to store all the different callback methods
	public static enum CallbackMethods 
	{
		CALLBACK_DEFAULT_INTERSTITIAL_RECEIVED,
		CALLBACK_REWARDED_INTERSTITIAL_RECEIVED,
		CALLBACK_REWARDED_INTERSTITIAL_FINISHED,
		CALLBACK_FAILED_INTERSTITIAL,
		CALLBACK_PRESENT_INTERSTITIAL,
		CALLBACK_DISMISS_INTERSTITIAL,
		CALLBACK_LEAVE_APPLICATION,
	}

	/**
	 * The ordinal is sent as the error code string, so the order must be kept.
	 */
	public static enum InterstitialErrors
	{
		INTERSTITIAL_ERROR_NETWORK,						// Network Error
		INTERSTITIAL_ERROR_NO_FILL,						// No fill
		INTERSTITIAL_ERROR_INVALID_REQUEST,				// Invalid request
		INTERSTITIAL_ERROR_UNKNOWN,						// Unknown error
		INTERSTITIAL_ERROR_INITIALIZE_FAILED,			// The ad service could not be started
	}

	/**
	 * Outcome of a backend's request, before the ad service answers.
	 */
	public static enum InterstitialRequestStatus
	{
		INTERSTITIAL_REQUESTED,
		INTERSTITIAL_FAILED,
	}
	      
	// context
	private static int							sCallbackObject = 0;			   			// object that gets native callbacks

	// interstitial backends
	private static HashMap<String, InterstitialBackend>  sBackends = new HashMap<String, InterstitialBackend>();	// module identifier -> backend instance
	
	/**
	 * Configure the interstitial manager.
	 * @param callbackObject an object to which callbacks will be forwarded to
	 */
	public static void configure(int callbackObject) 
	{
		// set our local callback variables
		sCallbackObject = callbackObject;
	}
	
	/**
	 * Create an interstitial backend instance and add its initial configuration.
	 * @param moduleIdentifier identifier of the backend instance
	 * @param backendIdentifier type of backend to create
	 * @param properties map containing initial configuration details
	 * @return true if successful
	 */
	public static boolean create(String moduleIdentifier, String backendIdentifier, HashMap<String, String> properties)
	{
		// create the backend instance
		boolean success = false;
		// Returns null on any reflection or constructor failure, including the backend's own
		// IllegalArgumentException wrapped in InvocationTargetException. In that case nothing is
		// registered and false is returned.
		InterstitialBackend backend = createBackend(moduleIdentifier, backendIdentifier, properties);
		
		// if ok, remember created instance
		if (backend != null)
		{
			// An existing module with the same identifier is replaced without being disposed.
			sBackends.put(moduleIdentifier, backend);
			success = true;
		}
		return success;
	}
		
	/**
	 * Init an existing interstitial module.
	 * @param moduleIdentifier
	 */
    public static void init(String moduleIdentifier) 
    {
    	// Backend work is posted to the UI thread, so the caller does not wait for it. Unknown
    	// identifiers are ignored.
    	final InterstitialBackend backend = sBackends.get(moduleIdentifier);
    	if (backend != null)
    	{
        	Activity activity = FrameworkWrapper.getActivity();
        	activity.runOnUiThread(new Runnable() 
        	{
    			@Override
    			public void run() 
    			{
    				backend.init();
    			}
            });
    	}
    }

	/**
	 * Dispose an existing interstitial module.
	 * @param moduleIdentifier
	 */
    public static void dispose(String moduleIdentifier)
    {
    	// The backend is removed from the map right away, so later calls with this identifier are
    	// ignored even before dispose runs.
    	final InterstitialBackend backend = sBackends.remove(moduleIdentifier);
    	if (backend != null)
    	{
        	Activity activity = FrameworkWrapper.getActivity();
        	activity.runOnUiThread(new Runnable() 
        	{
    			@Override
    			public void run() 
    			{
    				backend.dispose();
    			}
            });
    	}
    }
	
	/**
	 * Request a new interstitial
	 * @param moduleIdentifier
	 */
    public static void requestInterstitial(String moduleIdentifier)
    {
    	final InterstitialBackend backend = sBackends.get(moduleIdentifier);
    	if (backend != null)
    	{
        	Activity activity = FrameworkWrapper.getActivity();
        	activity.runOnUiThread(new Runnable() 
        	{
    			@Override
    			public void run() 
    			{
    				backend.requestInterstitial();
    			}
            });
    	}
    }
	
	/**
	 * Checks if an interstitial is ready to present
	 * @param moduleIdentifier
	 */
    public static boolean isInterstitialReady(String moduleIdentifier)
    {
    	// Runs on the caller's thread, unlike the posted calls. It can return false while a posted
    	// request is still queued.
    	InterstitialBackend backend = sBackends.get(moduleIdentifier);
    	return backend != null ? backend.isInterstitialReady() : false;
    }
	
	/**
	 * Present the interstitial
	 * @param moduleIdentifier
	 */
    public static void showInterstitial(String moduleIdentifier)
    {
    	final InterstitialBackend backend = sBackends.get(moduleIdentifier);
    	if (backend != null)
    	{
        	Activity activity = FrameworkWrapper.getActivity();
        	activity.runOnUiThread(new Runnable() 
        	{
    			@Override
    			public void run() 
    			{
    				backend.showInterstitial();
    			}
            });
    	}
    }

	// **********************************************************************************************************************
	// helper methods
	// **********************************************************************************************************************

	// create the backend instance of given type
	private static InterstitialBackend createBackend(String moduleIdentifier, String backendIdentifier, HashMap<String, String> properties) 
	{
		InterstitialBackend backend = null;
		try
		{
				// create the respective backend
				@SuppressWarnings("unchecked")
				Class<? extends InterstitialBackend> backendClass = (Class<? extends InterstitialBackend>)Class.forName(backendIdentifier);
				Constructor<? extends InterstitialBackend> backendCtor = backendClass.getConstructor(String.class, HashMap.class);
				InterstitialBackend backendInstance = backendCtor.newInstance(moduleIdentifier, properties);
				backend = backendInstance;
		}
		catch (InstantiationException e) 
		{
			e.printStackTrace();
		} 
		catch (IllegalAccessException e) 
		{
			e.printStackTrace();
		} 
		catch (IllegalArgumentException e) 
		{				
			e.printStackTrace();
		} 
		catch (InvocationTargetException e) 
		{
			e.printStackTrace();
		} 
		catch (NoSuchMethodException e) 
		{
			e.printStackTrace();
		} 
		 catch (ClassNotFoundException e) 
		 {
			e.printStackTrace();
		}
		return backend;
	}
	
	// **********************************************************************************************************************
	// native callback methods
	// **********************************************************************************************************************

	public static void fireOnInterstitialReceived(String moduleIdentifier)
	{
		NativeMessageHandler.fireNativeCallback(sCallbackObject, CallbackMethods.CALLBACK_DEFAULT_INTERSTITIAL_RECEIVED.ordinal(), moduleIdentifier);
	}
	
	public static void fireOnRewardedInterstitialReceived(String moduleIdentifier, int reward)
	{
		// The reward travels as a decimal string argument.
		NativeMessageHandler.fireNativeCallback(sCallbackObject, CallbackMethods.CALLBACK_REWARDED_INTERSTITIAL_RECEIVED.ordinal(), moduleIdentifier, new String[] {String.valueOf(reward)});
	}
	
	public static void fireOnRewardedInterstitialFinished(String moduleIdentifier, int amount)
	{
		// Amounts of zero or less send no callback.
		if (amount > 0)
		{
			NativeMessageHandler.fireNativeCallback(sCallbackObject, CallbackMethods.CALLBACK_REWARDED_INTERSTITIAL_FINISHED.ordinal(), moduleIdentifier, new String[] {String.valueOf(amount)});
		}
	}

	public static void fireOnFailedToReceiveInterstitial(String moduleIdentifier, InterstitialErrors errorCode)
	{
		int err = errorCode.ordinal();
		NativeMessageHandler.fireNativeCallback(sCallbackObject, CallbackMethods.CALLBACK_FAILED_INTERSTITIAL.ordinal(), moduleIdentifier, new String[] {String.valueOf(err)});
	}

	public static void fireOnPresentInterstitial(String moduleIdentifier)
	{
		NativeMessageHandler.fireNativeCallback(sCallbackObject, CallbackMethods.CALLBACK_PRESENT_INTERSTITIAL.ordinal(), moduleIdentifier);
	}

	public static void fireOnInterstitialDismissed(String moduleIdentifier)
	{
		NativeMessageHandler.fireNativeCallback(sCallbackObject, CallbackMethods.CALLBACK_DISMISS_INTERSTITIAL.ordinal(), moduleIdentifier);
	}

	public static void fireOnLeaveApplication(String moduleIdentifier)
	{
		NativeMessageHandler.fireNativeCallback(sCallbackObject, CallbackMethods.CALLBACK_LEAVE_APPLICATION.ordinal(), moduleIdentifier);
	}
 
}
