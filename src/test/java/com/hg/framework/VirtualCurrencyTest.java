/*
 * Exercises the virtual-currency layer through VirtualCurrencyManager under Robolectric, with two
 * backends named by class-name strings and the stubbed Fyber and SupersonicFactory SDKs. Each test
 * creates a module from a settings map and inits it. It then drives the module with requestOffers
 * or requestCurrencyUpdate and advances fake main-looper time with idleFor. Finally it compares
 * the messages captured by ShadowNativeMessageHandler, written as "module ordinal [amount]". The
 * last test skips the manager and drives the shared SupersonicManager directly with two listeners.
 */
package com.hg.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.fyber.Fyber;
import com.fyber.requesters.OfferWallRequester;
import com.hg.android.cocos2dx.Application;
import com.hg.stubs.ShadowNativeMessageHandler;
import com.supersonic.mediationsdk.sdk.SupersonicFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VirtualCurrencyTest {
	/**
	 * Passed to create as the string naming the backend class, not as a class reference.
	 */
	private static final String SPONSORPAY = "com.hg.framework.VirtualCurrencyBackendSponsorpay";
	private static final String SUPERSONIC = "com.hg.framework.VirtualCurrencyBackendSupersonic";
	// callback ordinals: 0 offer wall closed, 1 currency update
	private Application app;

	/**
	 * Runs before each test: builds a fresh Application activity, configures the manager and
	 * empties the captured messages, so take() sees only this test's messages.
	 */
	@Before
	public void setUp() {
		app = Robolectric.buildActivity(Application.class).setup().get();
		VirtualCurrencyManager.configure(4);
		ShadowNativeMessageHandler.clear();
	}

	/**
	 * Advances the paused main looper's clock by the given seconds and runs every task due by
	 * then; idleFor(0) runs only tasks already due, such as ones just posted.
	 */
	private static void idleFor(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	/**
	 * Pairs alternating key and value arguments: settings("a", "1", "b", "2") gives {a=1, b=2}. A
	 * repeated key keeps its last value, and an odd count throws ArrayIndexOutOfBoundsException at
	 * the last key.
	 */
	private static HashMap<String, String> settings(String... pairs) {
		HashMap<String, String> settings = new HashMap<String, String>();
		for (int i = 0; i < pairs.length; i += 2) {
			settings.put(pairs[i], pairs[i + 1]);
		}
		return settings;
	}

	/**
	 * Both the application identifier and the security token are given, so create must return true
	 * before init is called.
	 */
	private static void sponsorpay(String module) {
		assertTrue(VirtualCurrencyManager.create(module, SPONSORPAY, settings("sponsorpay.application.identifier", "app", "sponsorpay.security.token", "secret")));
		VirtualCurrencyManager.init(module);
	}

	/**
	 * Same steps for Supersonic, with local callbacks switched on.
	 */
	private static void supersonic(String module) {
		assertTrue(VirtualCurrencyManager.create(module, SUPERSONIC, settings("supersonic.application.identifier", "key", "supersonic.use.local.callbacks", "true")));
		VirtualCurrencyManager.init(module);
	}

	@Test
	public void sponsorpayOfferWallAndCurrency() {
		sponsorpay("fyber");
		VirtualCurrencyManager.requestOffers("fyber");
		// Runs the tasks requestOffers left on the main looper before the started activity is
		// read.
		idleFor(0);
		ShadowActivity.IntentForResult wall = shadowOf(app).getNextStartedActivityForResult();
		assertEquals(OfferWallRequester.ACTION_OFFER_WALL, wall.intent.getAction());

		// The amount is set before the wall's result is delivered; one second later the test
		// expects the closed callback first, then the update carrying 5.
		Fyber.earn(5);
		shadowOf(app).receiveResult(wall.intent, Activity.RESULT_OK, null);
		idleFor(1);
		assertEquals(List.of("fyber 0", "fyber 1 5"), ShadowNativeMessageHandler.take());
		VirtualCurrencyManager.dispose("fyber");
	}

	@Test
	public void supersonicOfferWallAndCurrency() {
		supersonic("ss");
		// Idling first lets the init posted by supersonic() finish, so the wall shows at once,
		// unlike the early request in supersonicRequestBeforeInitIsReplayedOrClosed.
		idleFor(0);
		VirtualCurrencyManager.requestOffers("ss");
		assertTrue(SupersonicFactory.isOfferwallShowing());
		SupersonicFactory.earnCredits(7);
		SupersonicFactory.closeOfferwall();
		idleFor(1);
		assertEquals(List.of("ss 0", "ss 1 7"), ShadowNativeMessageHandler.take());

		// A poll with nothing earned sends nothing.
		VirtualCurrencyManager.requestCurrencyUpdate("ss");
		idleFor(1);
		assertEquals(List.of(), ShadowNativeMessageHandler.take());
		VirtualCurrencyManager.dispose("ss");
		idleFor(0);
	}

	@Test
	public void sponsorpayNeedsAppIdAndToken() {
		// Either setting alone makes create fail: first the identifier without the token, then the
		// token without the identifier.
		assertFalse(VirtualCurrencyManager.create("bad", SPONSORPAY, settings("sponsorpay.application.identifier", "app")));
		assertFalse(VirtualCurrencyManager.create("bad", SPONSORPAY, settings("sponsorpay.security.token", "secret")));
	}

	@Test
	public void supersonicRequestBeforeInitIsReplayedOrClosed() {
		supersonic("early");
		// Requested before the posted init has run: nothing shows yet, and the request is carried
		// out once idleFor(0) lets init finish.
		VirtualCurrencyManager.requestOffers("early");
		assertFalse(SupersonicFactory.isOfferwallShowing());
		idleFor(0);
		assertTrue(SupersonicFactory.isOfferwallShowing());
		SupersonicFactory.closeOfferwall();
		VirtualCurrencyManager.dispose("early");
		idleFor(1);
		// Discards the first module's messages so the next assertion sees only the failing
		// module's.
		ShadowNativeMessageHandler.take();

		// With init failing, the early request is not shown; instead only the closed callback,
		// ordinal 0, is sent.
		SupersonicFactory.failNextInit(508, "offline");
		supersonic("failing");
		VirtualCurrencyManager.requestOffers("failing");
		idleFor(0);
		assertFalse(SupersonicFactory.isOfferwallShowing());
		assertEquals(List.of("failing 0"), ShadowNativeMessageHandler.take());
		VirtualCurrencyManager.dispose("failing");
		idleFor(0);
	}

	@Test
	public void sponsorpayPollDelayGrowsAndResets() {
		// Traces the poll delays: an explicit request polls after 1 s, the next poll follows 10 s
		// later, and each message carries the amount set by the Fyber.earn call before it.
		sponsorpay("poll");
		VirtualCurrencyManager.requestCurrencyUpdate("poll");
		Fyber.earn(1);
		idleFor(1);
		assertEquals(List.of("poll 1 1"), ShadowNativeMessageHandler.take());
		Fyber.earn(2);
		// Nine seconds after the first poll nothing is sent; one more second reaches the 10 s
		// step.
		idleFor(9);
		assertEquals(List.of(), ShadowNativeMessageHandler.take());
		idleFor(1);
		assertEquals(List.of("poll 1 2"), ShadowNativeMessageHandler.take());
		// The next poll waits 30 s; an explicit request polls after 1 s again.
		VirtualCurrencyManager.requestCurrencyUpdate("poll");
		Fyber.earn(3);
		idleFor(1);
		assertEquals(List.of("poll 1 3"), ShadowNativeMessageHandler.take());
		// Two requests while a poll is pending keep one poll chain.
		VirtualCurrencyManager.requestCurrencyUpdate("poll");
		VirtualCurrencyManager.requestCurrencyUpdate("poll");
		Fyber.earn(4);
		idleFor(1);
		assertEquals(List.of("poll 1 4"), ShadowNativeMessageHandler.take());
		Fyber.earn(5);
		// The chain restarted by the last request has polled at 1 s and then 10 s. Its next poll
		// is 30 s away, so 20 s more sends nothing.
		idleFor(10);
		assertEquals(List.of("poll 1 5"), ShadowNativeMessageHandler.take());
		Fyber.earn(6);
		idleFor(20);
		assertEquals(List.of(), ShadowNativeMessageHandler.take());
		VirtualCurrencyManager.dispose("poll");
	}

	@Test
	public void supersonicManagerPollsEachListenerInTurn() throws InterruptedException {
		final List<String> polls = new ArrayList<String>();
		SupersonicCurrencyUpdateListener[] listeners = new SupersonicCurrencyUpdateListener[2];
		for (int i = 0; i < 2; i++) {
			final String name = "user" + i;
			listeners[i] = new SupersonicCurrencyUpdateListener() {
				public String getUserIdentifier() { return name; }
				public String getApplicationName() { return "game"; }
				public void onReceivedCurrency(int amount) { polls.add(name + " " + amount); }
			};
			SupersonicManager.sharedInstance().registerCurrencyUpdateListener(listeners[i]);
		}
		SupersonicManager.sharedInstance().requestCurrencyUpdate();
		idleFor(1);
		// A request while a poll runs starts no second round.
		SupersonicManager.sharedInstance().requestCurrencyUpdate();
		// The currency server cannot be reached here: each fetch fails and grants nothing.
		for (int i = 0; i < 200 && polls.size() < 2; i++) {
			Thread.sleep(20);
			idleFor(0);
		}
		assertEquals(List.of("user0 0", "user1 0"), polls);
		idleFor(1);
		// Waits up to 50 more steps; a third result would mean the request made during the round
		// had started another.
		for (int i = 0; i < 50 && polls.size() < 3; i++) {
			Thread.sleep(20);
			idleFor(0);
		}
		assertEquals(2, polls.size());
		// Removes both listeners so later uses of sharedInstance() do not poll them.
		SupersonicManager.sharedInstance().unregisterCurrencyUpdateListener(listeners[0]);
		SupersonicManager.sharedInstance().unregisterCurrencyUpdateListener(listeners[1]);
		// With no listener left, a request polls nothing.
		SupersonicManager.sharedInstance().requestCurrencyUpdate();
		idleFor(1);
	}
}
