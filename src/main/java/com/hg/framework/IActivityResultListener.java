package com.hg.framework;

import android.content.Intent;

/**
 * Receives the result of an activity started with the request code that
 * {@link PluginRegistry#registerActivityResultListener(IActivityResultListener)} handed out.
 */
public interface IActivityResultListener {
	/**
	 * requestCode is the one handed out when this listener was registered.
	 */
	void onActivityResult(int requestCode, int resultCode, Intent data);
}
