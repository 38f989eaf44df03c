/*
 * Gives plug-ins static access to the running game activity, which each helper fetches anew from
 * the application instance, along with shared helpers. Settings getters read typed values from
 * string maps and fall back to a default. Permission requests are tracked in two maps under one
 * request code per request: requestPermission stores the callback, and onRequestPermissionsResult
 * removes it and reports each result. The activity must forward its permission results for this to
 * work.
 */
package com.hg.framework;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import com.hg.android.cocos2dx.Application;

import java.util.HashMap;
import java.util.UUID;

/**
 * Access to the running game activity and the helpers that all plug-ins share.
 */
public class FrameworkWrapper {

	private static final String LOG_TAG = "HGFramework";
	private static final String PREFERENCES = "com.hg.framework";
	private static final String PREFERENCE_INSTALLATION_ID = "installation.id";

	/**
	 * Both maps use the same request code as key and are guarded by the sPermissionCallbacks lock;
	 * each entry lives from its request until its result arrives.
	 */
	private static final HashMap<Integer, IPermissionCallback> sPermissionCallbacks = new HashMap<Integer, IPermissionCallback>();
	private static final HashMap<Integer, String> sRequestedPermissions = new HashMap<Integer, String>();
	/**
	 * Incremented once per request, so requests in one run get distinct codes.
	 */
	private static int sNextPermissionRequestCode = 1;

	public static Activity getActivity() {
		return Application.getInstance();
	}

	public static String getPackageName() {
		return getActivity().getPackageName();
	}

	public static DisplayMetrics getDisplayMetrics() {
		return getActivity().getResources().getDisplayMetrics();
	}

	public static int getSDKVersion() {
		return Build.VERSION.SDK_INT;
	}

	/**
	 * @return "name/id" of the calling thread
	 */
	public static String getThreadInfo() {
		final Thread thread = Thread.currentThread();
		return thread.getName() + "/" + thread.getId();
	}

	public static boolean isRunningOnMainThread() {
		return Looper.myLooper() == Looper.getMainLooper();
	}

	/**
	 * @return an identifier made on first use and kept for this installation
	 */
	public static synchronized String getUniqueInstallationID() {
		final SharedPreferences preferences = getActivity().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		String id = preferences.getString(PREFERENCE_INSTALLATION_ID, null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			// commit writes before returning, and the synchronized method keeps two first calls
			// from each creating a different id; the id lasts until the app's private preferences
			// are cleared.
			preferences.edit().putString(PREFERENCE_INSTALLATION_ID, id).commit();
		}
		return id;
	}

	// ------- Settings --------------------------------------------------------------------------

	public static String getStringProperty(String key, HashMap<String, String> properties, String defaultValue) {
		// A null map means no settings, so every typed getter then returns its default.
		if (properties == null) {
			return defaultValue;
		}
		final String value = properties.get(key);
		return value != null ? value : defaultValue;
	}

	public static boolean getBooleanProperty(String key, HashMap<String, String> properties, boolean defaultValue) {
		final String value = getStringProperty(key, properties, null);
		if (value == null) {
			return defaultValue;
		}
		// "true" and "yes" in any case and "1" count as true; any other present value, such as "0"
		// or "on", gives false rather than the default.
		return value.equalsIgnoreCase("true") || value.equals("1") || value.equalsIgnoreCase("yes");
	}

	public static int getIntegerProperty(String key, HashMap<String, String> properties, int defaultValue) {
		final String value = getStringProperty(key, properties, null);
		try {
			// Surrounding spaces are trimmed, so " 42 " gives 42; "4.2" or an empty value logs a
			// warning and gives the default.
			return value != null ? Integer.parseInt(value.trim()) : defaultValue;
		} catch (final NumberFormatException e) {
			logWarning("FrameworkWrapper: " + key + " is not an integer: " + value);
			return defaultValue;
		}
	}

	public static float getFloatProperty(String key, HashMap<String, String> properties, float defaultValue) {
		final String value = getStringProperty(key, properties, null);
		try {
			// " 1.5 " gives 1.5; a value that cannot be parsed as a float logs a warning and falls
			// back to the default.
			return value != null ? Float.parseFloat(value.trim()) : defaultValue;
		} catch (final NumberFormatException e) {
			logWarning("FrameworkWrapper: " + key + " is not a number: " + value);
			return defaultValue;
		}
	}

	// ------- Logging ---------------------------------------------------------------------------

	public static void logDebug(String message) {
		Log.d(LOG_TAG, message);
	}

	public static void logInfo(String message) {
		Log.i(LOG_TAG, message);
	}

	public static void logWarning(String message) {
		Log.w(LOG_TAG, message);
	}

	public static void logError(String message) {
		Log.e(LOG_TAG, message);
	}

	// ------- Views and pages -------------------------------------------------------------------

	/** Adds a view on top of the game view. */
	public static void addView(View view) {
		Application.getInstance().getLayout().addView(view);
	}

	public static void removeView(View view) {
		Application.getInstance().getLayout().removeView(view);
	}

	public static void openURL(String url) {
		final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// NEW_TASK lets the viewer start as its own task outside the game's task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		getActivity().startActivity(intent);
	}

	/**
	 * Opens the news page; when it closes, the game gets the given callback.
	 */
	public static void showNewsPage(int callbackObject, int callbackMethod, String url, String platform) {
		// The url is passed as given; getNewsPageUrl is not applied here.
		final Intent intent = new Intent(getActivity(), NewsPageActivity.class);
		intent.putExtra("com.hg.news.extra.callbackObject", callbackObject);
		intent.putExtra("com.hg.news.extra.callbackMethod", callbackMethod);
		intent.putExtra("com.hg.news.extra.url", url);
		intent.putExtra("com.hg.news.extra.platform", platform);
		getActivity().startActivity(intent);
	}

	/**
	 * @return the news page url for the given platform, or null without a url
	 */
	public static String getNewsPageUrl(String url, String platform) {
		if (url == null) {
			return null;
		}
		final Uri.Builder builder = Uri.parse(url).buildUpon();
		if (platform != null) {
			// A url with no query and platform "p" gains "?platform=p"; an existing query keeps
			// its parameters and gets "&platform=p".
			builder.appendQueryParameter("platform", platform);
		}
		return builder.build().toString();
	}

	// ------- Permissions -----------------------------------------------------------------------

	/**
	 * Asks for a runtime permission. The callback is told whether it was granted; when the system
	 * wants a reason first, the callback's explanation is shown before asking.
	 */
	public static void requestPermission(final String permission, final IPermissionCallback callback) {
		final Activity activity = getActivity();
		// If the permission is already granted, the callback fires at once on the calling thread,
		// and no request code is used.
		if (activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
			callback.OnPermissionGranted(permission);
			return;
		}
		final int requestCode;
		// The counter and both maps change under one lock, so two requests never share a code and
		// each result finds both entries.
		synchronized (sPermissionCallbacks) {
			requestCode = sNextPermissionRequestCode++;
			sPermissionCallbacks.put(requestCode, callback);
			sRequestedPermissions.put(requestCode, permission);
		}
		// When a rationale is due, the request waits until the user taps OK on a dialog showing
		// the callback's text; the dialog cannot be dismissed any other way.
		if (activity.shouldShowRequestPermissionRationale(permission)) {
			new AlertDialog.Builder(activity)
				.setMessage(callback.getExplanation())
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						activity.requestPermissions(new String[] { permission }, requestCode);
					}
				})
				.setCancelable(false)
				.show();
		} else {
			activity.requestPermissions(new String[] { permission }, requestCode);
		}
	}

	public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		final IPermissionCallback callback;
		final String permission;
		synchronized (sPermissionCallbacks) {
			callback = sPermissionCallbacks.remove(requestCode);
			permission = sRequestedPermissions.remove(requestCode);
		}
		// A code that is unknown or already handled is ignored, so no callback is reached twice
		// through the same code.
		if (callback == null) {
			return;
		}
		if (permissions.length == 0) {
			// The system cancelled the request, for example while another one was pending.
			callback.OnPermissionDenied(permission);
			return;
		}
		for (int i = 0; i < permissions.length; i++) {
			// A permission with no matching grant entry counts as denied.
			if (i < grantResults.length && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
				callback.OnPermissionGranted(permissions[i]);
			} else {
				callback.OnPermissionDenied(permissions[i]);
			}
		}
	}
}
