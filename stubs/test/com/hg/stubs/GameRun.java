/*
 * Stand-in for Android's launcher and the game's native code driving the framework: each method
 * starts the game activity under Robolectric as Android does (create, start, resume, window focus)
 * and then makes the calls the game makes for one job, printing what comes up. The game's answers
 * are printed by ShadowNativeMessageHandler. Run one with: mvn -B -q test -Dtest='GameRun#start'
 */
package com.hg.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.hg.android.cocos2dx.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GameRun {

	static Application launch() {
		ActivityController<Application> controller = Robolectric.buildActivity(Application.class).setup();
		// Robolectric's setup() stops at a resumed, visible activity without the window focus that
		// Android then gives it, so the focus change is sent by hand.
		controller.windowFocusChanged(true);
		Application app = controller.get();
		System.out.println("[run] activity " + app.getComponentName().flattenToShortString() + " resumed, focused: " + app.hasWindowFocus());
		printViews(app.getLayout(), "  ");
		return app;
	}

	static void printViews(View view, String indent) {
		System.out.println("[run]" + indent + view.getClass().getName() + " " + view.getWidth() + "x" + view.getHeight()
				+ (view.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printViews(((ViewGroup) view).getChildAt(i), indent + "  ");
			}
		}
	}

	static void idle() {
		// In Robolectric's paused looper mode, its default, tasks posted to the main looper run
		// only when idled here. These include the answers the SDK stubs post, so each request is
		// followed by this call.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void start() {
		Application app = launch();
		System.out.println("[run] paused=" + app.paused + " suspended=" + app.suspended + " focusLost=" + app.focusLost);
	}

	@Test
	public void interstitial() {
		launch();
		com.jirbo.adcolony.AdColony.setZoneReward("zone-rewarded", "coins", 30);
		com.unity3d.mediation.rewarded.LevelPlayRewardedAd.setReward("coins", 1);
		com.hg.framework.InterstitialManager.configure(1);
		String[][] modules = {
			{ "adcolony", "com.hg.framework.InterstitialBackendAdColony", "adcolony.application.identifier", "app", "adcolony.zone.identifier", "zone-plain" },
			{ "adcolony-rewarded", "com.hg.framework.InterstitialBackendAdColony", "adcolony.application.identifier", "app", "adcolony.zone.identifier", "zone-rewarded", "adcolony.use.rewarded.interstitial", "true" },
			{ "unity", "com.hg.framework.InterstitialBackendUnityAds", "unityads.game.id", "game", "unityads.ad.unit.id", "unit-plain" },
			{ "unity-rewarded", "com.hg.framework.InterstitialBackendUnityAds", "unityads.game.id", "game", "unityads.ad.unit.id", "unit-rewarded", "unityads.use.rewarded.interstitial", "true", "unityads.reward.amount", "25" },
		};
		// AdColony takes the zones of all modules created before the first init.
		for (String[] module : modules) {
			java.util.HashMap<String, String> settings = new java.util.HashMap<String, String>();
			for (int i = 2; i < module.length; i += 2) {
				settings.put(module[i], module[i + 1]);
			}
			System.out.println("[run] create " + module[0] + ": " + com.hg.framework.InterstitialManager.create(module[0], module[1], settings));
		}
		for (String[] module : modules) {
			com.hg.framework.InterstitialManager.init(module[0]);
		}
		idle();
		for (String[] module : modules) {
			com.hg.framework.InterstitialManager.requestInterstitial(module[0]);
			idle();
			boolean ready = com.hg.framework.InterstitialManager.isInterstitialReady(module[0]);
			System.out.println("[run] ready " + module[0] + ": " + ready);
			if (ready) {
				com.hg.framework.InterstitialManager.showInterstitial(module[0]);
				idle();
			}
		}
	}

	@Test
	public void banner() {
		Application app = launch();
		com.hg.framework.manager.AdManager.configure(2);
		java.util.HashMap<String, String> settings = new java.util.HashMap<String, String>();
		settings.put("unityads.game.id", "game");
		settings.put("unityads.ad.unit.id", "banner-unit");
		settings.put("unityads.border.enabled", "true");
		System.out.println("[run] create banner: " + com.hg.framework.manager.AdManager.create("banner", "com.hg.framework.AdBackendUnityAds", settings));
		com.hg.framework.manager.AdManager.init("banner");
		idle();
		com.hg.framework.manager.AdManager.requestAd("banner");
		idle();
		System.out.println("[run] banner " + com.hg.framework.manager.AdManager.getAdWidth("banner") + "x" + com.hg.framework.manager.AdManager.getAdHeight("banner"));
		printViews(app.getLayout(), "  ");
	}

	@Test
	public void billing() {
		launch();
		com.android.billingclient.api.PlayStore.addProduct("noads", "No ads", "1.99 EUR");
		com.hg.framework.BillingManager.configure(3);
		java.util.HashMap<String, String> settings = new java.util.HashMap<String, String>();
		settings.put(com.hg.framework.BillingManager.BACKEND_KEY_MANAGED_ITEM + ".noads", "");
		System.out.println("[run] create store: " + com.hg.framework.BillingManager.create("store", "com.hg.framework.BillingBackendGooglePlay", settings));
		com.hg.framework.BillingManager.init("store");
		idle();
		com.hg.framework.BillingManager.requestInAppPurchaseSupported("store");
		com.hg.framework.BillingManager.requestItemInformation("store");
		idle();
		com.hg.framework.BillingManager.requestPurchase("store", "noads");
		idle();
	}

	@Test
	public void analytics() {
		launch();
		java.util.HashMap<String, String> settings = new java.util.HashMap<String, String>();
		settings.put("google.application.identifier", "UA-1");
		System.out.println("[run] create ga: " + com.hg.framework.AnalyticsManager.create("ga", "com.hg.framework.AnalyticsBackendGoogle", settings));
		com.hg.framework.AnalyticsManager.init("ga");
		com.hg.framework.AnalyticsManager.logEventWithParameters("ga", "level", "won", "forest");
		com.hg.framework.AnalyticsManager.logTimedEvent("ga", "level");
		com.hg.framework.AnalyticsManager.endTimedEvent("ga", "level");
		com.hg.framework.AnalyticsManager.enterView("ga", "menu");
		com.hg.framework.AnalyticsManager.trackEcommerceEvent("ga", "order-1", "google", 0.99, "coins", "Coins", "EUR", 3);
		for (java.util.Map<String, String> hit : com.google.android.gms.analytics.Tracker.takeSentHits()) {
			System.out.println("[run] hit " + new java.util.TreeMap<String, String>(hit));
		}
	}

	@Test
	public void offers() {
		Application app = launch();
		com.hg.framework.VirtualCurrencyManager.configure(4);
		java.util.HashMap<String, String> fyber = new java.util.HashMap<String, String>();
		fyber.put("sponsorpay.application.identifier", "app");
		fyber.put("sponsorpay.security.token", "secret");
		java.util.HashMap<String, String> supersonic = new java.util.HashMap<String, String>();
		supersonic.put("supersonic.application.identifier", "key");
		supersonic.put("supersonic.use.local.callbacks", "true");
		System.out.println("[run] create fyber: " + com.hg.framework.VirtualCurrencyManager.create("fyber", "com.hg.framework.VirtualCurrencyBackendSponsorpay", fyber));
		System.out.println("[run] create supersonic: " + com.hg.framework.VirtualCurrencyManager.create("supersonic", "com.hg.framework.VirtualCurrencyBackendSupersonic", supersonic));
		com.hg.framework.VirtualCurrencyManager.init("fyber");
		com.hg.framework.VirtualCurrencyManager.init("supersonic");
		idle();

		com.hg.framework.VirtualCurrencyManager.requestOffers("fyber");
		idle();
		// Robolectric records the started offer wall instead of launching it, so the test takes
		// its intent and later hands the result back itself with receiveResult.
		android.content.Intent wall = shadowOf(app).getNextStartedActivityForResult().intent;
		System.out.println("[run] fyber offer wall started: " + wall.getAction() + "; the user earns 5 and closes it");
		com.fyber.Fyber.earn(5);
		shadowOf(app).receiveResult(wall, android.app.Activity.RESULT_OK, null);
		// Advances Robolectric's clock by one second, so tasks posted with a delay of up to that
		// run too. On a device that time would pass by itself.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));

		com.hg.framework.VirtualCurrencyManager.requestOffers("supersonic");
		System.out.println("[run] supersonic offer wall showing: " + com.supersonic.mediationsdk.sdk.SupersonicFactory.isOfferwallShowing() + "; the user earns 7 and closes it");
		com.supersonic.mediationsdk.sdk.SupersonicFactory.earnCredits(7);
		com.supersonic.mediationsdk.sdk.SupersonicFactory.closeOfferwall();
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
	}

	@Test
	public void webScreens() throws Exception {
		Application app = launch();
		java.io.File cache = new java.io.File(app.getCacheDir(), "moregames");
		cache.mkdirs();
		java.nio.file.Files.writeString(new java.io.File(cache, "index.html").toPath(), "<html>games</html>");
		com.hg.framework.MoreGamesManager.configure(6);
		System.out.println("[run] create moregames: " + com.hg.framework.MoreGamesManager.create("moregames", "com.hg.framework.MoreGamesBackendRichMoreGames", new java.util.HashMap<String, String>()));
		com.hg.framework.MoreGamesManager.init("moregames");
		com.hg.framework.MoreGamesManager.displayMoreGames("moregames");
		android.content.Intent intent = shadowOf(app).getNextStartedActivityForResult().intent;
		// The recorded intent is used to build the screen that Android would have started from it.
		android.app.Activity screen = Robolectric.buildActivity(com.hg.framework.MoreGamesActivity.class, intent).setup().get();
		android.webkit.WebView web = (android.webkit.WebView) ((ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
		System.out.println("[run] more games shows " + shadowOf(web).getLastLoadedUrl() + "; the player closes it");
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "action://close");
		// The screen's result code is handed back to the game activity by hand, as Android would
		// do once the screen finishes.
		shadowOf(app).receiveResult(intent, shadowOf(screen).getResultCode(), null);

		com.hg.framework.FrameworkWrapper.showNewsPage(7, 0, "https://news.example/page", "android");
		android.app.Activity news = Robolectric.buildActivity(com.hg.framework.NewsPageActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
		web = (android.webkit.WebView) ((ViewGroup) ((ViewGroup) news.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
		System.out.println("[run] news page shows " + shadowOf(web).getLastLoadedUrl() + "; the player closes it");
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "action://close");
		System.out.println("[run] news page finishing: " + news.isFinishing());
	}

	@Test
	public void expansionFile() throws Exception {
		Application app = launch();
		shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		java.io.File obb = new java.io.File(android.os.Environment.getExternalStorageDirectory(), "Android/obb/com.hg.framework/main.3.com.hg.framework.obb");
		obb.getParentFile().mkdirs();
		java.nio.file.Files.write(obb.toPath(), new byte[4]);
		com.hg.framework.ExpansionFileManager.configure(9);
		java.util.HashMap<String, String> settings = new java.util.HashMap<String, String>();
		settings.put("googleplay.obb.version", "3");
		settings.put("googleplay.obb.filesize", "4");
		System.out.println("[run] create obb: " + com.hg.framework.ExpansionFileManager.create("obb", "com.hg.framework.ExpansionFileBackendGooglePlay", settings));
		com.hg.framework.ExpansionFileManager.init("obb");
		com.hg.framework.ExpansionFileManager.checkForExpansionFiles("obb");
		idle();
		System.out.println("[run] file removed, checking again");
		obb.delete();
		com.hg.framework.ExpansionFileManager.checkForExpansionFiles("obb");
		idle();
		printViews(app.getLayout(), "  ");
		System.out.println("[run] status: " + ((android.widget.TextView) app.findViewById(com.hg.framework.R.id.apkexpansion_status_text)).getText());
	}

	@Test
	public void social() {
		launch();
		com.google.android.gms.games.PlayGamesServer.defineAchievement("ach.first", "First", 1);
		com.google.android.gms.games.PlayGamesServer.addScore("lb.high", new com.google.android.gms.games.Player("player-other", "Other"), 500);
		com.hg.framework.manager.SocialGamingManager.configure(10);
		java.util.HashMap<String, String> settings = new java.util.HashMap<String, String>();
		settings.put("googleplay.leaderboard.0.gameId", "highscore");
		settings.put("googleplay.leaderboard.0.storeId", "lb.high");
		settings.put("googleplay.achievement.0.gameId", "first");
		settings.put("googleplay.achievement.0.storeId", "ach.first");
		System.out.println("[run] create play: " + com.hg.framework.manager.SocialGamingManager.create("play", "com.hg.framework.SocialGamingBackendGooglePlay", settings));
		com.hg.framework.manager.SocialGamingManager.init("play");
		com.hg.framework.manager.SocialGamingManager.login("play");
		idle();
		com.hg.framework.manager.SocialGamingManager.submitScore("play", "highscore", 300);
		com.hg.framework.manager.SocialGamingManager.loadScores("play", "highscore", 0, 2, true);
		com.hg.framework.manager.SocialGamingManager.refreshAchievements("play");
		idle();
		com.hg.framework.manager.SocialGamingManager.submitAchievementProgress("play", "first", 1);
	}

	@Test
	public void cloud() {
		launch();
		com.hg.framework.manager.CloudStorageManager.configure(11);
		System.out.println("[run] create cloud: " + com.hg.framework.manager.CloudStorageManager.create("cloud", "com.hg.framework.CloudStorageBackendGooglePlay", new java.util.HashMap<String, String>()));
		com.hg.framework.manager.CloudStorageManager.init("cloud");
		com.hg.framework.manager.CloudStorageManager.login("cloud");
		idle();
		com.hg.framework.manager.CloudStorageManager.openSnapshot("cloud", "slot1", true);
		com.hg.framework.manager.CloudStorageManager.saveSnapshot("cloud", "slot1", "Level 3", 90, null, "save-1".getBytes(java.nio.charset.StandardCharsets.UTF_8));
		idle();
		com.hg.framework.manager.CloudStorageManager.loadSnapshots("cloud", true);
		idle();
		com.hg.framework.manager.CloudStorageManager.openSnapshot("cloud", "slot1", false);
		idle();
		System.out.println("[run] another device saves slot1 too");
		com.google.android.gms.games.PlayGamesServer.causeConflict("slot1", "Other device", 120000, "save-2".getBytes(java.nio.charset.StandardCharsets.UTF_8));
		com.hg.framework.manager.CloudStorageManager.openSnapshot("cloud", "slot1", false);
		idle();
		java.util.List<ShadowNativeMessageHandler.Callback> callbacks = ShadowNativeMessageHandler.callbacks();
		String conflictId = callbacks.get(callbacks.size() - 1).parameters.get(1);
		com.hg.framework.manager.CloudStorageManager.resolveSnapshotConflict("cloud", "slot1", conflictId, "Merged", 150, "merged".getBytes(java.nio.charset.StandardCharsets.UTF_8));
		idle();
		com.hg.framework.manager.CloudStorageManager.deleteSnapshot("cloud", "slot1");
		idle();
	}
}
