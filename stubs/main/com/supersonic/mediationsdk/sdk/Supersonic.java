/*
 * Stand-in for the Supersonic mediation SDK (ad service, not rebuilt): called members only.
 */
package com.supersonic.mediationsdk.sdk;

import android.app.Activity;

public interface Supersonic {
	void setOfferwallListener(OfferwallListener listener);

	void initOfferwall(Activity activity, String appKey, String userId);

	void showOfferwall();

	void getOfferwallCredits();

	void onResume(Activity activity);

	void onPause(Activity activity);

	void release(Activity activity);
}
