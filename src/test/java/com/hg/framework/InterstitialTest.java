/*
 * Tests the interstitial manager with the AdColony and Unity backends against their SDK classes,
 * whose zone status, availability, rewards, fill and init failures the tests set. Each module is
 * created from a settings map, inited and asked for an ad; readiness and showing then produce
 * callbacks that are compared in order. AdColony requests here are answered without idling, while
 * Unity requests need the main looper idled before the ad is ready. SDK state is static and
 * outlives a test, so one test clears the LevelPlay configuration first and another restores fill
 * at its end.
 */
package com.hg.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.hg.android.cocos2dx.Application;
import com.hg.stubs.ShadowNativeMessageHandler;
import com.jirbo.adcolony.AdColony;
import com.unity3d.mediation.AdUnits;
import com.unity3d.mediation.LevelPlay;
import com.unity3d.mediation.rewarded.LevelPlayRewardedAd;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InterstitialTest {
	private static final String ADCOLONY = "com.hg.framework.InterstitialBackendAdColony";
	private static final String UNITY = "com.hg.framework.InterstitialBackendUnityAds";
	// callback ordinals: 0 received, 1 rewarded received, 2 rewarded finished, 3 failed, 4 present, 5 dismissed

	@Before
	public void setUp() {
		Robolectric.buildActivity(Application.class).setup();
		InterstitialManager.configure(7);
		ShadowNativeMessageHandler.clear();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static HashMap<String, String> adColony(String zone, boolean rewarded) {
		HashMap<String, String> settings = new HashMap<String, String>();
		settings.put("adcolony.application.identifier", "app");
		settings.put("adcolony.zone.identifier", zone);
		settings.put("adcolony.use.rewarded.interstitial", String.valueOf(rewarded));
		return settings;
	}

	private static HashMap<String, String> unity(String unit, boolean rewarded) {
		HashMap<String, String> settings = new HashMap<String, String>();
		settings.put("unityads.game.id", "game");
		settings.put("unityads.ad.unit.id", unit);
		// The reward amount is 25 for a rewarded unit and 0 otherwise; it is the figure later
		// reported on reward.
		settings.put("unityads.reward.amount", rewarded ? "25" : "0");
		settings.put("unityads.use.rewarded.interstitial", String.valueOf(rewarded));
		return settings;
	}

	private static void adColonyModule(String module, String zone, boolean rewarded) {
		// create returns false when required settings are missing or the class is unknown, so the
		// assertion catches a bad map early.
		assertTrue(InterstitialManager.create(module, ADCOLONY, adColony(zone, rewarded)));
		InterstitialManager.init(module);
		idle();
		// The zone is made active and given an ad only after init, so the next request is answered
		// at once.
		AdColony.setZoneStatus(zone, "active");
		AdColony.setZoneAvailable(zone, true);
	}

	@Test
	public void adColonyShowsPlainAndRewardedAds() {
		adColonyModule("plain", "zone-plain", false);
		InterstitialManager.requestInterstitial("plain");
		assertTrue(InterstitialManager.isInterstitialReady("plain"));
		InterstitialManager.showInterstitial("plain");
		// Showing uses up the ad, so readiness turns false until the next request.
		assertFalse(InterstitialManager.isInterstitialReady("plain"));
		// Received (0), present (4) and dismissed (5), in that order.
		assertEquals(List.of("plain 0", "plain 4", "plain 5"), ShadowNativeMessageHandler.take());

		AdColony.setZoneReward("zone-reward", "coins", 30);
		adColonyModule("reward", "zone-reward", true);
		InterstitialManager.requestInterstitial("reward");
		assertTrue(InterstitialManager.isInterstitialReady("reward"));
		InterstitialManager.showInterstitial("reward");
		// The rewarded flow reports 1 with 0, then present, then finished with the zone's reward
		// of 30, then dismissed.
		assertEquals(List.of("reward 1 0", "reward 4", "reward 2 30", "reward 5"), ShadowNativeMessageHandler.take());
		InterstitialManager.dispose("plain");
		InterstitialManager.dispose("reward");
	}

	@Test
	public void unityShowsPlainAndRewardedAds() {
		assertTrue(InterstitialManager.create("uplain", UNITY, unity("unit-plain", false)));
		InterstitialManager.init("uplain");
		InterstitialManager.requestInterstitial("uplain");
		idle();
		assertTrue(InterstitialManager.isInterstitialReady("uplain"));
		InterstitialManager.showInterstitial("uplain");
		assertEquals(List.of("uplain 0", "uplain 4", "uplain 5"), ShadowNativeMessageHandler.take());

		// The SDK reward is set to 1 so that the 25 in the callbacks can only come from the
		// settings.
		LevelPlayRewardedAd.setReward("coins", 1);
		assertTrue(InterstitialManager.create("ureward", UNITY, unity("unit-reward", true)));
		InterstitialManager.init("ureward");
		InterstitialManager.requestInterstitial("ureward");
		idle();
		InterstitialManager.showInterstitial("ureward");
		// The configured amount is reported, not the SDK's.
		assertEquals(List.of("ureward 1 25", "ureward 4", "ureward 2 25", "ureward 5"), ShadowNativeMessageHandler.take());
	}

	@Test
	public void missingSettingsAndUnknownModules() {
		HashMap<String, String> noZone = adColony("z", false);
		noZone.remove("adcolony.zone.identifier");
		// Each failed create leaves no module named "bad".
		assertFalse(InterstitialManager.create("bad", ADCOLONY, noZone));
		HashMap<String, String> noGame = unity("u", false);
		noGame.remove("unityads.game.id");
		assertFalse(InterstitialManager.create("bad", UNITY, noGame));
		assertFalse(InterstitialManager.create("bad", "com.hg.framework.NoSuchBackend", noGame));

		// Calls on a module that was never created send nothing and report not ready.
		InterstitialManager.init("bad");
		InterstitialManager.requestInterstitial("bad");
		InterstitialManager.showInterstitial("bad");
		assertFalse(InterstitialManager.isInterstitialReady("bad"));
		assertEquals(List.of(), ShadowNativeMessageHandler.take());
	}

	@Test
	public void adColonyZoneStates() {
		adColonyModule("zones", "zone-states", false);

		// Loading parks the request until the zone's availability changes.
		AdColony.setZoneStatus("zone-states", "loading");
		InterstitialManager.requestInterstitial("zones");
		// A loading zone parks the request, so nothing is sent yet.
		assertEquals(List.of(), ShadowNativeMessageHandler.take());
		AdColony.setZoneStatus("zone-states", "active");
		AdColony.setZoneAvailable("zone-states", true);
		// The availability change alone answers the parked request; no second request is made.
		assertEquals(List.of("zones 0"), ShadowNativeMessageHandler.take());

		// Off and invalid fail once with no fill.
		AdColony.setZoneStatus("zone-states", "off");
		InterstitialManager.requestInterstitial("zones");
		AdColony.setZoneStatus("zone-states", "invalid");
		InterstitialManager.requestInterstitial("zones");
		// Each request fails as 3 with code 1.
		assertEquals(List.of("zones 3 1", "zones 3 1"), ShadowNativeMessageHandler.take());

		// Active without an ad fails too.
		AdColony.setZoneStatus("zone-states", "active");
		AdColony.setZoneAvailable("zone-states", false);
		InterstitialManager.requestInterstitial("zones");
		assertEquals(List.of("zones 3 1"), ShadowNativeMessageHandler.take());
		InterstitialManager.dispose("zones");
	}

	@Test
	public void adColonyRewardGoesOnlyToTheModuleWhoseAdStarted() {
		// Both modules share one zone that grants 5 coins.
		AdColony.setZoneReward("zone-shared", "coins", 5);
		adColonyModule("first", "zone-shared", true);
		adColonyModule("second", "zone-shared", true);
		InterstitialManager.requestInterstitial("first");
		ShadowNativeMessageHandler.take();
		InterstitialManager.showInterstitial("first");
		// Only first, whose ad was shown, receives the reward; second, on the same zone, gets no
		// callback.
		assertEquals(List.of("first 4", "first 2 5", "first 5"), ShadowNativeMessageHandler.take());
		// The zone is given a new ad because first's show used it up.
		AdColony.setZoneAvailable("zone-shared", true);
		InterstitialManager.requestInterstitial("second");
		ShadowNativeMessageHandler.take();
		InterstitialManager.showInterstitial("second");
		assertEquals(List.of("second 4", "second 2 5", "second 5"), ShadowNativeMessageHandler.take());
		InterstitialManager.dispose("first");
		InterstitialManager.dispose("second");
	}

	@Test
	public void levelPlayInitFailureThenSecondInit() {
		// The SDK starts once per app: forget an earlier test's start.
		ReflectionHelpers.setStaticField(LevelPlayBase.class, "sConfiguration", null);
		LevelPlay.failNextInit(508, "offline");
		assertTrue(InterstitialManager.create("retry", UNITY, unity("unit-retry", false)));
		InterstitialManager.init("retry");
		InterstitialManager.requestInterstitial("retry");
		// INTERSTITIAL_ERROR_INITIALIZE_FAILED, then the request of a backend not started
		assertEquals(List.of("retry 3 4", "retry 3 2"), ShadowNativeMessageHandler.take());

		// The second init succeeds, since only the next init was set to fail; with fill off, the
		// callbacks are 0 and then 3 with code 3.
		InterstitialManager.init("retry");
		AdUnits.setFill("unit-retry", false);
		InterstitialManager.requestInterstitial("retry");
		idle();
		assertEquals(List.of("retry 0", "retry 3 3"), ShadowNativeMessageHandler.take());
		// Fill is restored because AdUnits state is static and would empty this unit in later
		// tests.
		AdUnits.setFill("unit-retry", true);
	}

	@Test
	public void disposedUnityBackendShowsNothing() {
		// The backend is built without the manager, so it is used after dispose through its own
		// reference.
		InterstitialBackendUnityAds backend = new InterstitialBackendUnityAds("gone", unity("unit-gone", false));
		backend.init();
		backend.requestInterstitial();
		idle();
		backend.dispose();
		assertFalse(backend.isInterstitialReady());
		backend.showInterstitial();
		// After dispose the backend is not ready, and show reports 3 with code 2, as an unstarted
		// backend does.
		assertEquals(List.of("gone 0", "gone 3 2"), ShadowNativeMessageHandler.take());
	}
}
