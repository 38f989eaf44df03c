/*
 * Stand-in for Google Analytics for Android (analytics service, not rebuilt): called members only.
 * One instance per process; it keeps the activity starts and stops it was told of, in order.
 */
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class GoogleAnalytics {
	private static GoogleAnalytics sInstance;
	private final Logger logger = new Logger();
	private final List<String> activityReports = new ArrayList<String>();

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (sInstance == null) sInstance = new GoogleAnalytics();
		return sInstance;
	}

	public Logger getLogger() {
		return logger;
	}

	public Tracker newTracker(String trackingId) {
		return new Tracker(trackingId);
	}

	public void reportActivityStart(Activity activity) {
		report("start " + activity.getClass().getSimpleName());
	}

	public void reportActivityStop(Activity activity) {
		report("stop " + activity.getClass().getSimpleName());
	}

	private void report(String report) {
		Log.i("GAv4", "activity " + report);
		activityReports.add(report);
	}

	/** The activity starts and stops reported so far, as "start Name" and "stop Name". */
	public List<String> getActivityReports() {
		return new ArrayList<String>(activityReports);
	}
}
