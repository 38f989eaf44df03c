package com.hg.framework;

/**
 * Receives the lifecycle events of the game activity once registered with {@link PluginRegistry}.
 */
public interface IActivityLifecycleListener {
	/**
	 * Named after the activity callbacks they are delivered with.
	 */
	void onCreate();

	void onStart();

	void onRestart();

	void onResume();

	void onPause();

	void onStop();

	void onDestroy();
}
