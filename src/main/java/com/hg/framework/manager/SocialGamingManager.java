/*
 * Routes sign-in, leaderboard and achievement calls from the game to backends held under module
 * identifiers, and turns backend results into numbered callbacks for the native side. Outgoing
 * calls go through the static registry: create builds a backend from a class name and settings,
 * most calls hand a lambda or method reference to post, dispose goes through remove, and
 * isAuthorized asks the backend directly so it can answer at once. Incoming results arrive through
 * the fireOn methods, which flatten their data into strings and send them with the callback
 * ordinal and the handle that configure stored. Until configure runs, every callback carries the
 * handle 0.
 */
package com.hg.framework.manager;

import com.hg.framework.BackendRegistry;
import com.hg.framework.NativeMessageHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Manager class for sign-in, leaderboards and achievements. Calls for unknown modules are ignored.
 */
public class SocialGamingManager {

	/**
	 * fire sends method.ordinal(), so each constant's position is the number the receiver sees;
	 * inserting or reordering a constant changes the number of every constant after it.
	 */
	public enum CallbackMethods {
		/** Parameters: 0: module id */
		CALLBACK_ON_LOGIN_SUCCESS,
		/** Parameters: 0: module id */
		CALLBACK_ON_LOGIN_FAILURE,
		/** Parameters: 0: module id */
		CALLBACK_ON_LOGOUT,
		/** Parameters: 0: module id, 1: player id, 2: name, 3: image url */
		CALLBACK_CREATE_NATIVE_PLAYER,
		/** Parameters: 0: module id, 1: leaderboard id, then per score: player id, name, score */
		CALLBACK_ON_SCORES_RECEIVED,
		/** Parameters: 0: module id, 1: leaderboard id */
		CALLBACK_ON_SCORES_FAILURE,
		/** Parameters: 0: module id, 1: leaderboard id, 2: score */
		CALLBACK_ON_SCORE_SUBMITTED,
		/** Parameters: 0: module id, 1: leaderboard id, 2: score */
		CALLBACK_ON_SCORE_SUBMIT_FAILURE,
		/** Parameters: 0: module id, then per achievement: id, progress, steps, unlocked (1 or 0) */
		CALLBACK_ON_ACHIEVEMENTS_RECEIVED,
		/** Parameters: 0: module id, 1: achievement id */
		CALLBACK_ON_ACHIEVEMENT_SUBMITTED,
		/** Parameters: 0: module id, 1: achievement id */
		CALLBACK_ON_ACHIEVEMENT_UNLOCKED,
		/** Parameters: 0: module id, 1: achievement id */
		CALLBACK_ON_ACHIEVEMENT_SUBMIT_FAILURE,
	}

	/**
	 * Static and shared by every module, so the last configure call sets the handle for all
	 * callbacks.
	 */
	private static int sCallbackObject = 0;
	/**
	 * One registry for all modules, looked up by module identifier.
	 */
	private static final BackendRegistry<SocialGamingBackend> sBackends = new BackendRegistry<SocialGamingBackend>(SocialGamingBackend.class);

	public static void configure(int callbackObject) {
		sCallbackObject = callbackObject;
	}

	/**
	 * The settings go to the backend, which SocialGamingBackend says is built by class name with a
	 * (String, HashMap) constructor; the result is whatever the registry reports.
	 */
	public static boolean create(String moduleIdentifier, String backendClassName, HashMap<String, String> settings) {
		return sBackends.create(moduleIdentifier, backendClassName, settings);
	}

	public static void init(String moduleIdentifier) {
		sBackends.post(moduleIdentifier, SocialGamingBackend::init);
	}

	public static void dispose(String moduleIdentifier) {
		// Unlike the other calls, this goes through the registry's remove path rather than post.
		sBackends.remove(moduleIdentifier, SocialGamingBackend::dispose);
	}

	public static void login(String moduleIdentifier) {
		sBackends.post(moduleIdentifier, SocialGamingBackend::login);
	}

	public static void logout(String moduleIdentifier) {
		sBackends.post(moduleIdentifier, SocialGamingBackend::logout);
	}

	public static boolean isAuthorized(String moduleIdentifier) {
		// Called on the backend directly instead of through post because a value is needed now; a
		// module that is not found yields false.
		final SocialGamingBackend backend = sBackends.get(moduleIdentifier);
		return backend != null && backend.isAuthorized();
	}

	/**
	 * @param context ordinal of {@link SocialGamingScore.Context}
	 * @param timescope ordinal of {@link SocialGamingScore.Timescope}
	 */
	public static void loadScores(String moduleIdentifier, final String leaderboardIdentifier, int context, int timescope, final boolean includeOwnUser) {
		// The ordinals map straight onto values(), for example context 1 gives Friends and
		// timescope 2 gives AllTime; an out-of-range ordinal throws ArrayIndexOutOfBoundsException
		// here, before the module is looked up.
		final SocialGamingScore.Context scoreContext = SocialGamingScore.Context.values()[context];
		final SocialGamingScore.Timescope scoreTimescope = SocialGamingScore.Timescope.values()[timescope];
		// The converted enums are final locals so the lambda can capture them for when the backend
		// runs it.
		sBackends.post(moduleIdentifier, backend -> backend.loadScores(leaderboardIdentifier, scoreContext, scoreTimescope, includeOwnUser));
	}

	public static void submitScore(String moduleIdentifier, final String leaderboardIdentifier, final long score) {
		sBackends.post(moduleIdentifier, backend -> backend.submitScore(leaderboardIdentifier, score));
	}

	public static void showLeaderboards(String moduleIdentifier, final String leaderboardIdentifier) {
		sBackends.post(moduleIdentifier, backend -> backend.showLeaderboards(leaderboardIdentifier));
	}

	public static void refreshAchievements(String moduleIdentifier) {
		sBackends.post(moduleIdentifier, SocialGamingBackend::refreshAchievements);
	}

	public static void submitAchievementProgress(String moduleIdentifier, final String achievementIdentifier, final int progress) {
		sBackends.post(moduleIdentifier, backend -> backend.submitAchievementProgress(achievementIdentifier, progress));
	}

	public static void completeAchievement(String moduleIdentifier, final String achievementIdentifier) {
		sBackends.post(moduleIdentifier, backend -> backend.completeAchievement(achievementIdentifier));
	}

	public static void showAchievements(String moduleIdentifier) {
		sBackends.post(moduleIdentifier, SocialGamingBackend::showAchievements);
	}

	public static void resetAchievements(String moduleIdentifier) {
		sBackends.post(moduleIdentifier, SocialGamingBackend::resetAchievements);
	}

	// ------- native callbacks ------------------------------------------------------------------

	private static void fire(CallbackMethods method, String moduleIdentifier, String... parameters) {
		// The module identifier travels apart from the other parameters, which stay in the order
		// each fireOn method builds them.
		NativeMessageHandler.fireNativeCallback(sCallbackObject, method.ordinal(), moduleIdentifier, parameters);
	}

	public static void fireOnLoginSuccess(String moduleIdentifier) {
		fire(CallbackMethods.CALLBACK_ON_LOGIN_SUCCESS, moduleIdentifier);
	}

	public static void fireOnLoginFailure(String moduleIdentifier) {
		fire(CallbackMethods.CALLBACK_ON_LOGIN_FAILURE, moduleIdentifier);
	}

	public static void fireOnLogout(String moduleIdentifier) {
		fire(CallbackMethods.CALLBACK_ON_LOGOUT, moduleIdentifier);
	}

	public static void fireOnCreatePlayer(String moduleIdentifier, String playerIdentifier, String name, String imageUrl) {
		fire(CallbackMethods.CALLBACK_CREATE_NATIVE_PLAYER, moduleIdentifier, playerIdentifier, name, imageUrl);
	}

	public static void fireOnScoresReceived(String moduleIdentifier, String leaderboardIdentifier, ArrayList<SocialGamingScore> scores) {
		// Flattens the leaderboard id followed by three strings for each score, so two scores give
		// 1 + 2 × 3 = 7 parameters, and an empty list gives only the leaderboard id.
		final List<String> parameters = new ArrayList<String>();
		parameters.add(leaderboardIdentifier);
		for (SocialGamingScore score : scores) {
			parameters.add(score.playerIdentifier);
			parameters.add(score.playerName);
			parameters.add(String.valueOf(score.score));
		}
		// toArray(new String[0]) turns the list into the array that the varargs parameter of fire
		// expects.
		fire(CallbackMethods.CALLBACK_ON_SCORES_RECEIVED, moduleIdentifier, parameters.toArray(new String[0]));
	}

	public static void fireOnFailedToReceiveScores(String moduleIdentifier, String leaderboardIdentifier) {
		fire(CallbackMethods.CALLBACK_ON_SCORES_FAILURE, moduleIdentifier, leaderboardIdentifier);
	}

	public static void fireOnScoreSubmitted(String moduleIdentifier, String leaderboardIdentifier, long score) {
		fire(CallbackMethods.CALLBACK_ON_SCORE_SUBMITTED, moduleIdentifier, leaderboardIdentifier, String.valueOf(score));
	}

	public static void fireOnFailedToSubmitScore(String moduleIdentifier, String leaderboardIdentifier, long score) {
		fire(CallbackMethods.CALLBACK_ON_SCORE_SUBMIT_FAILURE, moduleIdentifier, leaderboardIdentifier, String.valueOf(score));
	}

	public static void fireOnAchievementsReceived(String moduleIdentifier, ArrayList<SocialGamingAchievement> achievements) {
		// Each achievement becomes four strings, using its localIdentifier and configured steps
		// rather than the remote values; for example, progress 3 of 5 that is not yet unlocked
		// gives id, "3", "5", "0". An empty list sends only the module id.
		final List<String> parameters = new ArrayList<String>();
		for (SocialGamingAchievement achievement : achievements) {
			parameters.add(achievement.localIdentifier);
			parameters.add(String.valueOf(achievement.progress));
			parameters.add(String.valueOf(achievement.steps));
			parameters.add(achievement.unlocked ? "1" : "0");
		}
		fire(CallbackMethods.CALLBACK_ON_ACHIEVEMENTS_RECEIVED, moduleIdentifier, parameters.toArray(new String[0]));
	}

	public static void fireOnAchievementSubmitted(String moduleIdentifier, String achievementIdentifier) {
		fire(CallbackMethods.CALLBACK_ON_ACHIEVEMENT_SUBMITTED, moduleIdentifier, achievementIdentifier);
	}

	public static void fireOnAchievementUnlocked(String moduleIdentifier, String achievementIdentifier) {
		fire(CallbackMethods.CALLBACK_ON_ACHIEVEMENT_UNLOCKED, moduleIdentifier, achievementIdentifier);
	}

	public static void fireOnFailedToSubmitAchievement(String moduleIdentifier, String achievementIdentifier) {
		fire(CallbackMethods.CALLBACK_ON_ACHIEVEMENT_SUBMIT_FAILURE, moduleIdentifier, achievementIdentifier);
	}
}
