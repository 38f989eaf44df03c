/*
 * Tests the social gaming manager with the Google Play backend against PlayGamesServer: score
 * submit and load, achievement refresh, progress and completion, and behaviour when signed out or
 * offline. setUp defines two server achievements, one of 1 step and one of 200. It maps the local
 * ids to store ids: highscore to lb.high, first as a default achievement, and collect as
 * incremental with 10 local steps. Tests log in, act, idle the main looper and compare the
 * callbacks. tearDown brings the server online and disposes the module.
 */
package com.hg.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.android.gms.games.PlayGamesServer;
import com.google.android.gms.games.Player;
import com.hg.android.cocos2dx.Application;
import com.hg.framework.manager.SocialGamingManager;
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
public class SocialGamingTest {
	// callback ordinals: 0 login, 3 player, 4 scores, 6 score submitted, 8 achievements,
	// 9 achievement submitted, 10 unlocked, 11 achievement failure
	private static final Player OTHER = new Player("player-other", "Other");

	@Before
	public void setUp() {
		Robolectric.buildActivity(Application.class).setup();
		SocialGamingManager.configure(10);
		// The third argument is the achievement's step count on the server.
		PlayGamesServer.defineAchievement("ach.first", "First", 1);
		PlayGamesServer.defineAchievement("ach.collect", "Collect", 200);
		HashMap<String, String> settings = new HashMap<String, String>();
		settings.put("googleplay.leaderboard.0.gameId", "highscore");
		settings.put("googleplay.leaderboard.0.storeId", "lb.high");
		settings.put("googleplay.achievement.0.gameId", "first");
		settings.put("googleplay.achievement.0.storeId", "ach.first");
		settings.put("googleplay.achievement.0.type", "default");
		settings.put("googleplay.achievement.1.gameId", "collect");
		settings.put("googleplay.achievement.1.storeId", "ach.collect");
		settings.put("googleplay.achievement.1.type", "incremental");
		// 10 local steps against 200 remote ones makes each local step worth 20 remote steps.
		settings.put("googleplay.achievement.1.steps", "10");
		assertTrue(SocialGamingManager.create("play", "com.hg.framework.SocialGamingBackendGooglePlay", settings));
		SocialGamingManager.init("play");
		ShadowNativeMessageHandler.clear();
	}

	@After
	public void tearDown() {
		PlayGamesServer.setOffline(false);
		SocialGamingManager.dispose("play");
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void login() {
		SocialGamingManager.login("play");
		idle();
		assertEquals(List.of("play 0"), ShadowNativeMessageHandler.take());
	}

	@Test
	public void leaderboardSubmitAndLoad() {
		login();
		PlayGamesServer.addScore("lb.high", OTHER, 500);
		SocialGamingManager.submitScore("play", "highscore", 300);
		SocialGamingManager.loadScores("play", "highscore", 0, 2, true);
		idle();
		// Submit reports 6, each player in the page is sent as 3, then 4 lists the board by score,
		// 500 ahead of 300.
		assertEquals(List.of("play 6 highscore 300", "play 3 player-other Other", "play 3 player-local Local Player",
				"play 4 highscore player-other Other 500 player-local Local Player 300"), ShadowNativeMessageHandler.take());
	}

	@Test
	public void achievementsRefreshAndUnlock() {
		login();
		SocialGamingManager.refreshAchievements("play");
		idle();
		SocialGamingManager.submitAchievementProgress("play", "first", 1);
		// Refresh lists every mapped achievement with collect counted in local steps (10, not
		// 200); unlocking first reports 9 and then 10.
		assertEquals(List.of("play 8 first 0 1 0 collect 0 10 0", "play 9 first", "play 10 first"), ShadowNativeMessageHandler.take());
		assertEquals(0, PlayGamesServer.getAchievement("ach.first").getState());
	}

	@Test
	public void nothingIsSentWhenNotSignedIn() {
		SocialGamingManager.submitScore("play", "highscore", 900);
		SocialGamingManager.loadScores("play", "highscore", 0, 2, true);
		SocialGamingManager.refreshAchievements("play");
		idle();
		assertEquals(List.of(), ShadowNativeMessageHandler.take());
		// The score is absent or below 900 because the signed-out submit never reached the server.
		assertTrue(PlayGamesServer.getScore("lb.high", PlayGamesServer.LOCAL_PLAYER) == null
				|| PlayGamesServer.getScore("lb.high", PlayGamesServer.LOCAL_PLAYER) < 900);
		login();
		SocialGamingManager.refreshAchievements("play");
		idle();
		assertEquals(List.of("play 8 first 0 1 0 collect 0 10 0"), ShadowNativeMessageHandler.take());
	}

	@Test
	public void queuedScaledForwardOnlyAndUnknownAchievements() {
		login();
		SocialGamingManager.submitAchievementProgress("play", "collect", 5);
		// Progress is applied later: nothing is sent and nothing stored until the looper idles.
		assertEquals(List.of(), ShadowNativeMessageHandler.take());
		idle();
		// 5 of 10 local steps are 100 of the 200 remote ones.
		assertEquals(100, PlayGamesServer.getAchievement("ach.collect").getCurrentSteps());
		// 3 is below the 5 already reached, so the server keeps 100 steps, yet 9 is still
		// reported.
		SocialGamingManager.submitAchievementProgress("play", "collect", 3);
		assertEquals(100, PlayGamesServer.getAchievement("ach.collect").getCurrentSteps());
		// 10 of 10 local steps sets all 200 remote steps and also reports the unlock (10).
		SocialGamingManager.submitAchievementProgress("play", "collect", 10);
		assertEquals(200, PlayGamesServer.getAchievement("ach.collect").getCurrentSteps());
		// An id missing from the settings fails with 11.
		SocialGamingManager.submitAchievementProgress("play", "unknown", 1);
		assertEquals(List.of("play 9 collect", "play 9 collect", "play 9 collect", "play 10 collect", "play 11 unknown"), ShadowNativeMessageHandler.take());

		// A reload maps the remote steps back onto the local ones.
		PlayGamesServer.defineAchievement("ach.collect", "Collect", 200);
		PlayGamesServer.getAchievement("ach.collect").setSteps(50);
		SocialGamingManager.resetAchievements("play");
		SocialGamingManager.refreshAchievements("play");
		idle();
		// 50 remote steps divided by 20 give 2.5, reported as 2 local steps.
		assertEquals(List.of("play 8 first 0 1 0 collect 2 10 0"), ShadowNativeMessageHandler.take());
		SocialGamingManager.completeAchievement("play", "collect");
		SocialGamingManager.refreshAchievements("play");
		idle();
		// Completion reports 9 and 10 and fills all 200 steps, so refresh shows collect at 10 of
		// 10 and unlocked.
		assertEquals(List.of("play 9 collect", "play 10 collect", "play 8 first 0 1 0 collect 10 10 1"), ShadowNativeMessageHandler.take());
		assertEquals(200, PlayGamesServer.getAchievement("ach.collect").getCurrentSteps());
	}

	@Test
	public void failedLoadsAreReportedOrTriedAgain() {
		login();
		PlayGamesServer.setOffline(true);
		SocialGamingManager.loadScores("play", "highscore", 0, 2, true);
		SocialGamingManager.refreshAchievements("play");
		SocialGamingManager.submitAchievementProgress("play", "first", 1);
		idle();
		// Offline, the score load fails with 5, the refresh sends nothing, and the progress fails
		// with 11.
		assertEquals(List.of("play 5 highscore", "play 11 first"), ShadowNativeMessageHandler.take());
		PlayGamesServer.setOffline(false);
		SocialGamingManager.refreshAchievements("play");
		idle();
		// Back online, a refresh works again without any further login.
		assertEquals(List.of("play 8 first 0 1 0 collect 0 10 0"), ShadowNativeMessageHandler.take());
	}

	@Test
	public void ownUserLeftOutOrAddedWithZero() {
		login();
		PlayGamesServer.addScore("lb.others", OTHER, 70);
		// An id with no mapping in the settings is still loaded and reported under the same name.
		SocialGamingManager.loadScores("play", "lb.others", 0, 0, false);
		idle();
		assertEquals(List.of("play 3 player-other Other", "play 4 lb.others player-other Other 70"), ShadowNativeMessageHandler.take());
		SocialGamingManager.loadScores("play", "lb.others", 0, 0, true);
		idle();
		// With the own-user flag set, the local player is appended with score 0 although they
		// never submitted one.
		assertEquals(List.of("play 3 player-other Other", "play 4 lb.others player-other Other 70 player-local Local Player 0"), ShadowNativeMessageHandler.take());
	}
}
