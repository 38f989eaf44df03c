/*
 * Drives the billing manager through one module, "store", built on BillingBackendGooglePlay, and
 * checks the native callbacks it sends back. PlayStore holds the products and the paying flag that
 * each test sets. Each test registers products, creates the module with store(), issues requests,
 * and idles the main looper so the queued work runs. It then compares the callbacks recorded by
 * ShadowNativeMessageHandler, as "module ordinal args" strings, in order. setUp clears earlier
 * callbacks, and tearDown switches paying off and disposes the module, so every test starts from
 * the same state.
 */
package com.hg.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.PlayStore;
import com.hg.android.cocos2dx.Application;
import com.hg.stubs.ShadowNativeMessageHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
	// callback ordinals: 0 purchase success, 1 purchase failure, 2 restored, 3 supported,
	// 4 end of item information, 5 item information
	// error ordinals: 1 user canceled, 4 item unavailable, 6 already owned

	@Before
	public void setUp() {
		Robolectric.buildActivity(Application.class).setup();
		BillingManager.configure(5);
		ShadowNativeMessageHandler.clear();
	}

	@After
	public void tearDown() {
		// Paying is reset before disposal so a test that enabled it does not leave purchases
		// succeeding for the next test.
		PlayStore.setPaying(false);
		BillingManager.dispose("store");
		idle();
	}

	private static void idle() {
		// Runs every task queued on the main looper, so results of earlier requests are recorded
		// before take() reads them.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void store(String managed, String consumable) {
		HashMap<String, String> settings = new HashMap<String, String>();
		// One managed and one consumable item are declared by key alone: backend prefix, a dot,
		// then the product id, each with an empty value.
		settings.put(BillingManager.BACKEND_KEY_MANAGED_ITEM + "." + managed, "");
		settings.put(BillingManager.BACKEND_KEY_CONSUMABLE_ITEM + "." + consumable, "");
		// The backend is named by class; create returns true once a module was built under that
		// name.
		assertTrue(BillingManager.create("store", "com.hg.framework.BillingBackendGooglePlay", settings));
		BillingManager.init("store");
		idle();
	}

	@Test
	public void supportItemInformationAndAnUnpaidPurchase() {
		PlayStore.addProduct("noads", "No ads", "1.99 EUR");
		store("noads", "coins");
		BillingManager.requestInAppPurchaseSupported("store");
		BillingManager.requestItemInformation("store");
		idle();
		BillingManager.requestPurchase("store", "noads");
		idle();
		// Supported answers 1, item information sends one 5 per product followed by the end marker
		// 4, and the unpaid purchase fails as 1 with error 1 (user canceled).
		assertEquals(List.of("store 3 1", "store 5 noads No ads 1.99 EUR", "store 4", "store 1 noads 1"), ShadowNativeMessageHandler.take());
	}

	@Test
	public void unknownModuleIsNotSupported() {
		BillingManager.requestInAppPurchaseSupported("ghost");
		// A module that was never created answers supported with 0, without any looper idle.
		assertEquals(List.of("ghost 3 0"), ShadowNativeMessageHandler.take());
	}

	@Test
	public void paidPurchasesRestoreAndConsume() {
		PlayStore.addProduct("premium", "Premium", "4.99 EUR");
		PlayStore.addProduct("gold", "Gold", "0.99 EUR");
		store("premium", "gold");
		PlayStore.setPaying(true);
		BillingManager.requestPurchase("store", "premium");
		idle();
		BillingManager.requestRestorePurchases("store");
		idle();
		// The managed purchase succeeds (0) and restore then reports it (2).
		assertEquals(List.of("store 0 premium 1", "store 2 premium 1"), ShadowNativeMessageHandler.take());

		BillingManager.requestPurchase("store", "gold");
		idle();
		BillingManager.requestPurchase("store", "gold");
		idle();
		BillingManager.consumePurchase("store", "gold");
		idle();
		BillingManager.requestPurchase("store", "gold");
		idle();
		// A consumable is not restored.
		BillingManager.requestRestorePurchases("store");
		idle();
		// The second gold purchase fails with error 6 (already owned) because gold was not
		// consumed; after consumePurchase it can be bought again, and restore still lists premium
		// only.
		assertEquals(List.of("store 0 gold 1", "store 1 gold 6", "store 0 gold 1", "store 2 premium 1"), ShadowNativeMessageHandler.take());
	}

	@Test
	public void productsOutsideTheSettingsAreUnavailable() {
		PlayStore.addProduct("gems", "Gems", "2.99 EUR");
		store("vip", "lives");
		PlayStore.setPaying(true);
		// gems is sold by the store but absent from the settings.
		BillingManager.requestPurchase("store", "gems");
		// In the settings, but not sold by the store.
		BillingManager.requestPurchase("store", "vip");
		idle();
		// Both requests fail as 1 with error 4 (item unavailable), in the order they were made.
		assertEquals(List.of("store 1 gems 4", "store 1 vip 4"), ShadowNativeMessageHandler.take());
	}
}
