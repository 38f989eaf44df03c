package com.hg.framework;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

/**
 * Static registry of billing backends keyed by module identifier. Requests are run on the UI
 * thread, and results go to native code through NativeMessageHandler callbacks.
 */
public class BillingManager
{
	// ------- Callback identifier ---------------------------------------------------------------
	public enum CallbackMethods
	{
		/**
		 * Parameters:
		 *    0: String: Module ID
		 *    1: String: Product ID
		 *    2: String: Quantity
		 */
		CALLBACK_ON_REQUEST_PURCHASE_SUCCESS,
		
		/**
		 * Parameters:
		 *    0: String: Module ID
		 *    1: String: Product ID
		 *    2: String: Error Code
		 */
		CALLBACK_ON_REQUEST_PURCHASE_FAILURE,
		
		/**
		 * Parameters:
		 *    0: String: Module ID
		 *    1: String: Product ID
		 *    2: String: Quantity
		 */
		CALLBACK_ON_TRANSACTION_RESTORED,
		
		/**
		 * Parameters:
		 *    0: String: Module ID
		 *    1: String: supported (1) or not (0)
		 */
		CALLBACK_ON_INAPP_PURCHASE_SUPPORTED,
		
		/**
		 * Parameters:
		 *    0: String: Module ID
		 */
		CALLBACK_ON_RECEIVED_ITEM_INFORMATION,
		
		/**
		 * Parameters:
		 *    0: String: Module ID
		 *    1: String: product id
		 *    2: String: name
		 *    3: String: price
		 * 
		 * This callback is executed once per item when the item information
		 * is received.
		 */
		CALLBACK_CREATE_NATIVE_ITEM_INFORMATION,
	}
	
	// ------- Static fields ---------------------------------------------------------------------
	private static int sCallbackObject = 0;
	/**
	 * At most one backend per identifier. Calling create again with the same id replaces the
	 * stored backend without disposing the old one.
	 */
	private static HashMap<String, BillingBackend> sBackends = new HashMap<String, BillingBackend>();

	// ------- Backend keys ---------------------------------------------------------------------
	/**
	 * Base key for a user managed item.
	 *
	 * Can be appended with any product id.
	 * This is the default for all products.
	 */
	public static final String BACKEND_KEY_MANAGED_ITEM	   = "billingmanager.managed.item";

	/**
	 * Base key for a android only consumable item.
	 *
	 * Can be appended with any product id.
	 * This can be only set for android products, for iOS products each product
	 * must have a unique id.
	 */
	public static final String BACKEND_KEY_CONSUMABLE_ITEM = "billingmanager.consumable.item";
	
	// ------- Configuration ---------------------------------------------------------------------
	/**
	 * Initializes the billing manager for use. Must be called once for each module prior to other
	 * calls to this class.
	 *
	 * @param callbackObject The object that should be called by the native library for the callbacks
	 *                       dictated via {@link CallbackMethods}
	 */
	public static void configure(int callbackObject)
	{
		// Handle passed unchanged to every native callback. It stays 0 until configure is called.
		sCallbackObject = callbackObject;
	}
	
	/**
	 * Creates a new module that will be used with all future calls.
	 * 
	 * Once created a module is not yet ready to be used. The module must first be initialized with 
	 * {@link #init(String)} before proceeding. If one doesn't need the module anymore 
	 * {@link #dispose(String)} should be called.
	 * 
	 * @param moduleIdentifier
	 * 			An arbitrary identifier that will be used to reference this module instance in all 
	 * 			future calls to this class.
	 * 
	 * @param moduleClass
	 * 			The fully qualified name of the native class that represents the backend.
	 * 
	 * @param backendData
	 * 			A map containing the key-value pairs for the backend configuration.
	 * 
	 * @return
	 * 			Returns 'true' if the module was created successfully, 'false' otherwise.
	 */
	public static boolean create(
			String moduleIdentifier,
			String moduleClass,
			HashMap<String, String> backendData)
	{
		// Returns null on any reflective failure, including the class's own constructor throwing.
		BillingBackend backend = createBackend(moduleIdentifier, moduleClass, backendData);

		if (backend != null)
		{
			// The module is stored only after it has been constructed successfully, so a failed
			// create leaves any earlier module with that id in place.
			sBackends.put(moduleIdentifier, backend);
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Initializes the module created with {@link #create(String, String, HashMap)} so it may be used 
	 * for communication with the backend.
	 *
	 * Before this call is made no other operations on the module are permitted. Some backends may
	 * ignore the call completely. However, the tasks this method performs are backend specific.
	 * 
	 * @param moduleIdentifier
	 * 			The identifier of the module that was used on {@link #create(String, String, HashMap)}.
	 */
	public static void init(String moduleIdentifier)
	{
		// Unlike the other entry points there is no null check here, so an unknown id throws a
		// NullPointerException later, inside the UI-thread runnable.
		final BillingBackend backend = sBackends.get(moduleIdentifier);
		
		FrameworkWrapper.getActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				backend.init();
			}
		});
	}

	/**
	 * Disconnects from the given module and releases any resources that was used by it.
	 *
	 * The module represented by moduleIdentifier must be initialized before it is disposed.
	 * 
	 * @param moduleIdentifier
	 * 			The identifier that was given with {@link #create(String, String, HashMap)}.
	 */
	public static void dispose(String moduleIdentifier)
	{
		// Removal happens at once on the calling thread, so requests made after this call no
		// longer find the module, even though dispose runs later on the UI thread.
		final BillingBackend backend = sBackends.remove(moduleIdentifier);
		
		if (backend != null)
		{
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable()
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
	 * Queries if the current device supports in app purchases. The result of this call is the 
	 * callback with the CALLBACK_ON_INAPP_PURCHASE_SUPPORTED identifier.
	 *
	 * @param moduleIdentifier
	 * 			The identifier that was given with {@link #create(String, String, HashMap)}.
	 */
	public static void requestInAppPurchaseSupported(String moduleIdentifier)
	{
		final BillingBackend backend = sBackends.get(moduleIdentifier);
		
		if (backend != null)
		{
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					backend.isBillingSupported();
				}
			});
		}
		else
		{
			// An unknown module still gets an answer, reported as unsupported, so the native side
			// is not left waiting. Other requests for unknown ids are dropped silently.
			fireOnInAppPurchaseSupported(moduleIdentifier, false);
		}
	}

	/**
	 * Requests the item information for the given identifiers registered with the
	 * Framework.
	 * 
	 * @param moduleIdentifier
	 * 			The identifier that was given with {@link #create(String, String, HashMap)}.
	 */
	public static void requestItemInformation(String moduleIdentifier)
	{
		final BillingBackend backend = sBackends.get(moduleIdentifier);
		
		if (backend != null)
		{
			// Results arrive as one CALLBACK_CREATE_NATIVE_ITEM_INFORMATION per item, followed by
			// CALLBACK_ON_RECEIVED_ITEM_INFORMATION; no callback is sent if the id is unknown.
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					backend.requestItemInformation();
				}
			});
		}	
	}

	/**
	 * Sends a request for the product represented by itemIdentifier to the backend system. 
	 * The result of this call is done in the callback with the 
	 * CALLBACK_ON_REQUEST_PURCHASE_SUCCESS or CALLBACK_ON_REQUEST_PURCHASE_FAILURE.
	 * 
	 * @param moduleIdentifier
	 * 			The identifier that was given with {@link #create(String, String, HashMap)}.
	 * 
	 * @param itemIdentifier
	 * 			The product identifier that should be purchased.
	 */
	public static void requestPurchase(
			String moduleIdentifier,
			final String itemIdentifier)
	{
		final BillingBackend backend = sBackends.get(moduleIdentifier);
		
		if (backend != null)
		{
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					backend.requestPurchase(itemIdentifier);
				}
			});
		}	
	}
	
	/**
	 * Sends a request for all restorable transactions to the backend system. When this call is 
	 * done the CALLBACK_ON_TRANSACTION_RESTORED will be fired for every restorable transaction.
	 * 
	 * @param moduleIdentifier
	 * 			The identifier that was given with {@link #create(String, String, HashMap)}.
	 */
	public static void requestRestorePurchases(
			String moduleIdentifier)
	{
		
		final BillingBackend backend = sBackends.get(moduleIdentifier);
		
		if (backend != null)
		{
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					backend.requestRestoreTransactions();
				}
			});
		}	
	}
	
	
	/**
	 * Sends a request to consume a purchase on the backend system. The call is 
	 * identified by the itemIdentifier.
	 * 
	 * @param moduleIdentifier
	 *      The identifier that was given with {@link #create(String, String, HashMap)}.
	 * 
	 * @param itemIdentifier
	 * 			The product identifier that should be consumed.
	 */
	public static void consumePurchase(
			String moduleIdentifier,
			final String itemIdentifier)
	{
		final BillingBackend backend = sBackends.get(moduleIdentifier);
		
		if (backend != null)
		{
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					backend.consumePurchase(itemIdentifier);
				}
			});
		}
	}
	
	// ==============================================================================================
	// ------- Backend creation ------------------------------------------------------------------
	// ==============================================================================================
	/**
	 * Instantiates a new object of the requested class. The given class must be derived from
	 * BillingBackend.
	 * 
	 * @param moduleIdentifier
	 *            The module identifier that should be used to create the backend.
	 * @param moduleClass
	 *            The fully qualified class name (includes package and class name)
	 * @return
	 * 			A valid backend of any class that derives from BillingBackend or null if creating an instance of the module failed
	 */
	private static BillingBackend createBackend(
			String moduleIdentifier,
			String moduleClass,
			HashMap<String, String> backendData)
	{
		BillingBackend backend = null;
		
		try
		{
            // Unchecked cast. A class that is not a BillingBackend fails here with a
            // ClassCastException, which none of the catch clauses below handle.
            Class<? extends BillingBackend> clazz = (Class<? extends BillingBackend>) Class.forName(moduleClass);
			// The backend class must have a public constructor taking (String, HashMap), in that
			// order.
			backend = clazz.getConstructor(String.class, HashMap.class).newInstance(
					 moduleIdentifier,
					 backendData);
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
	
	// ==============================================================================================
	// ------- Callbacks for the responses -------------------------------------------------------
	// ==============================================================================================
	/**
	 * Fires a callback to the CALLBACK_ON_REQUEST_PURCHASE_SUCCESS with the given parameters.
	 */
	public static void fireOnRequestPurchaseSuccess(
			String moduleIdentifier, 
			String itemId,
			int quantity)
	{
		// The module id is passed separately, so the array holds parameters 1 onward of the
		// CallbackMethods description. The quantity is sent as a decimal string.
		NativeMessageHandler.fireNativeCallback(
				sCallbackObject, 
				CallbackMethods.CALLBACK_ON_REQUEST_PURCHASE_SUCCESS.ordinal(),
				moduleIdentifier,
				new String[] { itemId, String.valueOf(quantity) });
	}
	
	/**
	 * Fires a callback to the CALLBACK_ON_REQUEST_PURCHASE_FAILURE with the given parameters.
	 */
	public static void fireOnRequestPurchaseFailure(
			String moduleIdentifier, 
			String itemId,
			BillingError errorCode)
	{
		NativeMessageHandler.fireNativeCallback(
				sCallbackObject, 
				CallbackMethods.CALLBACK_ON_REQUEST_PURCHASE_FAILURE.ordinal(),
				moduleIdentifier,
				new String[] { itemId, String.valueOf(errorCode.ordinal()) });
	}
	
	/**
	 * Fires a callback to the CALLBACK_ON_TRANSACTION_RESTORED with the given parameters.
	 */
	public static void fireOnTransactionRestored(
			String moduleIdentifier, 
			String itemId,
			int quantity)
	{
		NativeMessageHandler.fireNativeCallback(
				sCallbackObject, 
				CallbackMethods.CALLBACK_ON_TRANSACTION_RESTORED.ordinal(),
				moduleIdentifier,
				new String[] { itemId, String.valueOf(quantity) });
	}
	
	/**
	 * Fires a callback to the CALLBACK_ON_INAPP_PURCHASE_SUPPORTED with the given parameters.
	 */
	public static void fireOnInAppPurchaseSupported(String moduleIdentifier, boolean supported)
	{
		// Encoded as "1" or "0", as documented for CALLBACK_ON_INAPP_PURCHASE_SUPPORTED.
		NativeMessageHandler.fireNativeCallback(
				sCallbackObject, 
				CallbackMethods.CALLBACK_ON_INAPP_PURCHASE_SUPPORTED.ordinal(),
				moduleIdentifier,
				new String[] { supported ? "1" : "0" });
	}

	/**
	 * Wrapper method to create an item information object.
	 * Forwards to CALLBACK_CREATE_NATIVE_ITEM_INFORMATION
	 */
	public static void fireCreateNativeItemInformation(String moduleIdentifier, String itemId, String itemName, String itemPrice)
	{
		NativeMessageHandler.fireNativeCallback(
				sCallbackObject,
				CallbackMethods.CALLBACK_CREATE_NATIVE_ITEM_INFORMATION.ordinal(),
				moduleIdentifier,
				new String[] { itemId, itemName, itemPrice });
	}

	/**
	 * Wrapper method to inform the native side about the end of the information fetching.
	 * Forwards to CALLBACK_ON_RECEIVED_ITEM_INFORMATION
	 */
	public static void fireOnReceivedItemInformation(String moduleIdentifier)
	{
		// Sent without a parameter array, since this callback carries only the module id.
		NativeMessageHandler.fireNativeCallback(
				sCallbackObject,
				CallbackMethods.CALLBACK_ON_RECEIVED_ITEM_INFORMATION.ordinal(),
				moduleIdentifier);
	}
}
