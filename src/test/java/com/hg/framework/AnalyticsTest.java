/*
 * Robolectric tests that drive AnalyticsManager with its Google Analytics backend and check the
 * hits Tracker collects, which takeSentHits hands back. setUp builds the Application activity,
 * creates and starts the module "ga" and drains the hits from start-up, so each test counts from
 * zero; tearDown disposes the module again.
 */
package com.hg.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.hg.android.cocos2dx.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
	private ActivityController<Application> controller;

	@Before
	public void setUp() {
		controller = Robolectric.buildActivity(Application.class).setup();
		HashMap<String, String> settings = new HashMap<String, String>();
		settings.put("google.application.identifier", "UA-1");
		assertTrue(AnalyticsManager.create("ga", "com.hg.framework.AnalyticsBackendGoogle", settings));
		AnalyticsManager.init("ga");
		// Drops the hits produced by create and init so the test counts only its own hits.
		Tracker.takeSentHits();
	}

	@After
	public void tearDown() {
		AnalyticsManager.dispose("ga");
	}

	/**
	 * Joins the values of the given keys with single spaces; a key the hit lacks shows as "null"
	 * in the text.
	 */
	private static String hit(Map<String, String> hit, String... keys) {
		StringBuilder text = new StringBuilder();
		for (String key : keys) {
			text.append(text.length() > 0 ? " " : "").append(hit.get(key));
		}
		return text.toString();
	}

	@Test
	public void eventsTimingsViewsAndPurchasesReachTheTracker() {
		AnalyticsManager.logEventWithValue("ga", "level_won", 3);
		AnalyticsManager.logTimedEvent("ga", "level");
		AnalyticsManager.endTimedEvent("ga", "level");
		AnalyticsManager.enterView("ga", "menu");
		AnalyticsManager.logEvent("ga", "after_view");
		AnalyticsManager.trackEcommerceEvent("ga", "order-1", "google", 0.99, "coins", "Coins", "EUR", 3);

		List<Map<String, String>> hits = Tracker.takeSentHits();
		assertEquals(6, hits.size());
		assertEquals("event level_won level_won 3 UA-1", hit(hits.get(0), "&t", "&ec", "&ea", "&ev", "&tid"));
		// A timed event ends as a single timing hit, category and variable both set to the event
		// name.
		assertEquals("timing level level", hit(hits.get(1), "&t", "&utc", "&utv"));
		assertTrue(Long.parseLong(hits.get(1).get("&utt")) >= 0);
		assertEquals("screenview menu", hit(hits.get(2), "&t", "&cd"));
		// The event sent after the view carries no screen name, so the name does not stick to
		// later hits.
		assertFalse(hits.get(3).containsKey("&cd"));
		// The revenue is 0.99 × 3 in double arithmetic, which gives 2.9699999999999998, and the
		// expected text depends on that exact product.
		assertEquals("transaction order-1 google 2.9699999999999998 0.0 EUR", hit(hits.get(4), "&t", "&ti", "&ta", "&tr", "&tt", "&cu"));
		assertEquals("item order-1 Coins coins 0.99 3 EUR", hit(hits.get(5), "&t", "&ti", "&in", "&ic", "&ip", "&iq", "&cu"));
	}

	@Test
	public void missingApplicationIdFailsTheCreate() {
		// Without google.application.identifier, create returns false, and later calls for that
		// module send nothing.
		assertFalse(AnalyticsManager.create("none", "com.hg.framework.AnalyticsBackendGoogle", new HashMap<String, String>()));
		AnalyticsManager.logEvent("none", "lost");
		assertEquals(List.of(), Tracker.takeSentHits());
	}

	@Test
	public void timedEventRules() {
		AnalyticsManager.endTimedEvent("ga", "never_started");
		assertEquals(List.of(), Tracker.takeSentHits());

		AnalyticsManager.logTimedEventWithParameters("ga", "boss", "fight", "dragon");
		// Timed events are keyed by their name, so ending "fight" sends nothing, and the second
		// end of "boss" sends nothing either, leaving one hit.
		AnalyticsManager.endTimedEvent("ga", "fight");
		assertEquals(List.of(), Tracker.takeSentHits());
		AnalyticsManager.endTimedEvent("ga", "boss");
		AnalyticsManager.endTimedEvent("ga", "boss");
		List<Map<String, String>> hits = Tracker.takeSentHits();
		assertEquals(1, hits.size());
		assertEquals("timing boss fight dragon", hit(hits.get(0), "&t", "&utc", "&utv", "&utl"));
	}

	@Test
	public void activityStartAndStopReachTheStandInOnceRegistered() {
		GoogleAnalytics analytics = GoogleAnalytics.getInstance(controller.get());
		int before = analytics.getActivityReports().size();
		// Stopping and restarting the activity reports a stop and then a start while the module is
		// registered.
		controller.pause().stop();
		controller.restart();
		assertEquals(List.of("stop Application", "start Application"), analytics.getActivityReports().subList(before, before + 2));

		// After dispose, the stop below adds no report, so the count stays at before + 2.
		AnalyticsManager.dispose("ga");
		controller.stop();
		assertEquals(before + 2, analytics.getActivityReports().size());
	}
}
