/*
 * Keeps two registries shared by all plug-ins: a list of lifecycle listeners that each activity
 * event is fanned out to, and a map from request code to result listener. A plug-in registers to
 * get a request code, then uses that code to start activities, so onActivityResult can route each
 * result back to its owner. Registration methods hold the class lock, while the dispatch paths
 * take it only to read.
 */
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
	/**
	 * Codes count up from FIRST_REQUEST_CODE and are never handed out twice: the first
	 * registration gets FIRST_REQUEST_CODE and the next gets one more, even after earlier codes
	 * were unregistered.
	 */
	private static int sNextRequestCode = FIRST_REQUEST_CODE;

	public static synchronized void registerActivityLifecycleListener(IActivityLifecycleListener listener) {
		// A listener registered twice still gets each event only once.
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
			// The lookup runs under the lock but the call does not, so a listener may unregister
			// itself from inside its callback; codes without a listener are dropped.
			listener = sResultListeners.get(requestCode);
		}
		if (listener != null) {
			listener.onActivityResult(requestCode, resultCode, data);
		}
	}

	private interface LifecycleCall {
		void run(IActivityLifecycleListener listener);
	}

	/** Calls every listener registered at this moment, even if one unregisters on the way. */
	private static void dispatch(LifecycleCall call) {
		final IActivityLifecycleListener[] listeners;
		synchronized (PluginRegistry.class) {
			// Copying under the lock lets listeners change the list during the loop without
			// disturbing this pass.
			listeners = sLifecycleListeners.toArray(new IActivityLifecycleListener[0]);
		}
		for (IActivityLifecycleListener listener : listeners) {
			call.run(listener);
		}
	}

	public static void onCreate() {
		dispatch(IActivityLifecycleListener::onCreate);
	}

	public static void onStart() {
		dispatch(IActivityLifecycleListener::onStart);
	}

	public static void onRestart() {
		dispatch(IActivityLifecycleListener::onRestart);
	}

	public static void onResume() {
		dispatch(IActivityLifecycleListener::onResume);
	}

	public static void onPause() {
		dispatch(IActivityLifecycleListener::onPause);
	}

	public static void onStop() {
		dispatch(IActivityLifecycleListener::onStop);
	}

	public static void onDestroy() {
		dispatch(IActivityLifecycleListener::onDestroy);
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
