package com.hg.framework;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Hands the game activity's lifecycle events and activity results to the plug-ins that registered
 * for them.
 */
public class PluginRegistry {

	private static final int FIRST_REQUEST_CODE = 0x4800;

	private static final ArrayList<IActivityLifecycleListener> sLifecycleListeners = new ArrayList<IActivityLifecycleListener>();
	private static final HashMap<Integer, IActivityResultListener> sResultListeners = new HashMap<Integer, IActivityResultListener>();
	private static int sNextRequestCode = FIRST_REQUEST_CODE;

	public static synchronized void registerActivityLifecycleListener(IActivityLifecycleListener listener) {
		if (!sLifecycleListeners.contains(listener)) {
			sLifecycleListeners.add(listener);
		}
	}

	public static synchronized void unregisterActivityLifecycleListener(IActivityLifecycleListener listener) {
		sLifecycleListeners.remove(listener);
	}

	/**
	 * @return the request code under which the listener gets its activity results
	 */
	public static synchronized int registerActivityResultListener(IActivityResultListener listener) {
		final int requestCode = sNextRequestCode++;
		sResultListeners.put(requestCode, listener);
		return requestCode;
	}

	public static synchronized void unregisterActivityResultListener(int requestCode) {
		sResultListeners.remove(requestCode);
	}

	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
		final IActivityResultListener listener;
		synchronized (PluginRegistry.class) {
			listener = sResultListeners.get(requestCode);
		}
		if (listener != null) {
			listener.onActivityResult(requestCode, resultCode, data);
		}
	}

	private static synchronized IActivityLifecycleListener[] lifecycleListeners() {
		return sLifecycleListeners.toArray(new IActivityLifecycleListener[0]);
	}

	public static void onCreate() {
		for (IActivityLifecycleListener listener : lifecycleListeners()) {
			listener.onCreate();
		}
	}

	public static void onStart() {
		for (IActivityLifecycleListener listener : lifecycleListeners()) {
			listener.onStart();
		}
	}

	public static void onRestart() {
		for (IActivityLifecycleListener listener : lifecycleListeners()) {
			listener.onRestart();
		}
	}

	public static void onResume() {
		for (IActivityLifecycleListener listener : lifecycleListeners()) {
			listener.onResume();
		}
	}

	public static void onPause() {
		for (IActivityLifecycleListener listener : lifecycleListeners()) {
			listener.onPause();
		}
	}

	public static void onStop() {
		for (IActivityLifecycleListener listener : lifecycleListeners()) {
			listener.onStop();
		}
	}

	public static void onDestroy() {
		for (IActivityLifecycleListener listener : lifecycleListeners()) {
			listener.onDestroy();
		}
	}

	// No plug-in listens to input or insets; these calls are the activity's hooks for them.
	public static void onKeyDown(int keyCode, KeyEvent event) {
	}

	public static void onKeyUp(int keyCode, KeyEvent event) {
	}

	public static void onGenericMotionEvent(MotionEvent motionEvent) {
	}

	public static void onInsetsChanged() {
	}
}
