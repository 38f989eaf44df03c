/*
 * Robolectric tests of a banner from the Unity Ads backend created through AdManager, checking the
 * border view it adds to the game layout and the callbacks that ShadowNativeMessageHandler
 * records. Each test creates a module, starts it, runs the main looper so posted view work
 * completes, checks sizes, visibility, child views and recorded callbacks, and disposes the module
 * again. setUp gives AdManager callback handle 3 and clears earlier records.
 */
package com.hg.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import com.hg.android.cocos2dx.Application;
import com.hg.framework.manager.AdBorder;
import com.hg.framework.manager.AdManager;
import com.hg.stubs.ShadowNativeMessageHandler;
import com.unity3d.mediation.AdUnits;
import com.unity3d.mediation.banner.LevelPlayBannerAdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BannerTest {
	/**
	 * Backend class name that AdManager.create instantiates.
	 */
	private static final String UNITY = "com.hg.framework.AdBackendUnityAds";
	// callback ordinals: 0 present, 1 request failure, 2 remove ad clicked
	private Application app;

	@Before
	public void setUp() {
		app = Robolectric.buildActivity(Application.class).setup().get();
		AdManager.configure(3);
		// Clears callbacks from earlier tests so take() returns only this test's callbacks.
		ShadowNativeMessageHandler.clear();
	}

	/**
	 * Runs the work queued on the main looper, which most view changes here wait for.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Extra arguments are key, value pairs; an odd count would read past the end of the array.
	 */
	private static HashMap<String, String> settings(String unit, String... more) {
		HashMap<String, String> settings = new HashMap<String, String>();
		settings.put("unityads.game.id", "game");
		settings.put("unityads.ad.unit.id", unit);
		for (int i = 0; i < more.length; i += 2) {
			settings.put(more[i], more[i + 1]);
		}
		return settings;
	}

	/**
	 * First AdBorder among the layout's children, or null if none was added.
	 */
	private AdBorder border() {
		for (int i = 0; i < app.getLayout().getChildCount(); i++) {
			if (app.getLayout().getChildAt(i) instanceof AdBorder) {
				return (AdBorder) app.getLayout().getChildAt(i);
			}
		}
		return null;
	}

	/**
	 * Depth-first search returning the first view of the given type, the root included.
	 */
	private static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) return type.cast(view);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) return found;
			}
		}
		return null;
	}

	private AdBorder start(String module, HashMap<String, String> settings) {
		assertTrue(AdManager.create(module, UNITY, settings));
		AdManager.init(module);
		// The idle lets the border be added before it is looked for.
		idle();
		return border();
	}

	@Test
	public void bannerIsLaidOutShownHiddenAndRemoved() {
		AdBorder border = start("banner", settings("unit-banner"));
		assertTrue(AdManager.isInitialized("banner"));
		float density = FrameworkWrapper.getDisplayMetrics().density;
		// A 320 × 50 dp banner scaled by density and truncated by the int cast, for example 480 ×
		// 75 at density 1.5.
		assertEquals((int) (320 * density), AdManager.getAdWidth("banner"));
		assertEquals((int) (50 * density), AdManager.getAdHeight("banner"));
		assertEquals(AdManager.getAdWidth("banner"), border.getWidth());
		assertEquals(AdManager.getAdHeight("banner"), border.getHeight());
		// The border stays hidden until an ad has loaded.
		assertFalse(border.isVisible());

		AdManager.requestAd("banner");
		idle();
		assertTrue(border.isVisible());
		// A loaded ad adds exactly one child to the banner view.
		assertEquals(1, find(border, LevelPlayBannerAdView.class).getChildCount());
		assertEquals(List.of("banner 0"), ShadowNativeMessageHandler.take());

		AdManager.setAdVisibility("banner", false);
		idle();
		assertFalse(border.isVisible());
		AdManager.setAdVisibility("banner", true);
		idle();
		assertTrue(border.isVisible());
		// Hiding and showing again records one more present callback.
		assertEquals(List.of("banner 0"), ShadowNativeMessageHandler.take());

		AdManager.dispose("banner");
		idle();
		// Dispose detaches the border from the layout.
		assertNull(border.getParent());
		assertFalse(AdManager.isInitialized("banner"));
	}

	@Test
	public void missingAdUnitFailsTheInit() {
		HashMap<String, String> noUnit = settings("");
		// create still succeeds with an empty ad unit; only init fails.
		assertTrue(AdManager.create("nounit", UNITY, noUnit));
		// The error is logged from the SDK's init callback, which must not throw.
		AdManager.init("nounit");
		assertFalse(AdManager.isInitialized("nounit"));
		AdManager.dispose("nounit");
		idle();
	}

	@Test
	public void loadFailureVisibleAndHidden() {
		AdBorder border = start("failing", settings("unit-failing", "unityads.offlinebanner.url", "file:///android_asset/offline.html"));
		// With fill turned off, loads for that unit fail.
		AdUnits.setFill("unit-failing", false);
		AdManager.requestAd("failing");
		idle();
		assertEquals(List.of("failing 1 3"), ShadowNativeMessageHandler.take());
		// After the failure, the border shows the offline page from the settings.
		WebView offline = find(border, WebView.class);
		assertNotNull(offline);
		assertEquals("file:///android_asset/offline.html", shadowOf(offline).getLastLoadedUrl());

		// A load that fails after the banner was hidden tells the border, not the game.
		AdManager.setAdVisibility("failing", false);
		AdManager.setAdVisibility("failing", true);
		AdManager.setAdVisibility("failing", false);
		idle();
		assertEquals(List.of(), ShadowNativeMessageHandler.take());
		AdUnits.setFill("unit-failing", true);
		AdManager.dispose("failing");
		idle();
	}

	@Test
	public void requestAfterTheViewWasDestroyedBuildsItAgain() {
		AdBorder border = start("rebuilt", settings("unit-rebuilt"));
		LevelPlayBannerAdView first = find(border, LevelPlayBannerAdView.class);
		// Destroying plug-ins drops the banner view, so the next request must build a new one.
		PluginRegistry.onDestroy();
		AdManager.requestAd("rebuilt");
		idle();
		LevelPlayBannerAdView second = find(border, LevelPlayBannerAdView.class);
		assertNotNull(second);
		assertTrue(first != second);
		assertEquals(List.of("rebuilt 0"), ShadowNativeMessageHandler.take());
		AdManager.dispose("rebuilt");
		idle();
	}

	@Test
	public void removeAdButtonAndBorderClick() {
		AdBorder border = start("framed", settings("unit-framed", "unityads.border.enabled", "true"));
		Button button = find(border, Button.class);
		assertEquals("Remove ads", button.getText().toString());
		button.performClick();
		border.performClick();
		// The button click and the border click each record a remove-ad callback.
		assertEquals(List.of("framed 2", "framed 2"), ShadowNativeMessageHandler.take());

		AdManager.startRemoveAdButtonAnimation("framed");
		idle();
		// The animation disables the button; stopping it re-enables it and clears the animation.
		assertFalse(button.isEnabled());
		assertNotNull(button.getAnimation());
		AdManager.stopRemoveAdButtonAnimation("framed", true);
		idle();
		assertTrue(button.isEnabled());
		assertNull(button.getAnimation());
		AdManager.dispose("framed");
		idle();

		// With border clicks disabled and no border setting, there is no button and a click
		// records nothing.
		border = start("plain", settings("unit-plain", "unityads.disable.removead.border.click", "true"));
		assertNull(find(border, Button.class));
		border.performClick();
		assertEquals(List.of(), ShadowNativeMessageHandler.take());
		AdManager.dispose("plain");
		idle();
	}
}
