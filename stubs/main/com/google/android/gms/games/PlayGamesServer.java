/*
 * Stand-in for Play Games services v2 (sign-in service and the game's server, not rebuilt): called
 * members only.
 * The server side, kept in this process: the local player who signs in, scores by leaderboard and
 * player, and the achievements a test defines with their steps and state.
 */
package com.google.android.gms.games;

import com.google.android.gms.games.achievement.Achievement;

import java.util.LinkedHashMap;
import java.util.Map;

public class PlayGamesServer {
	public static final Player LOCAL_PLAYER = new Player("player-local", "Local Player");
	static final Map<String, Map<Player, Long>> sScores = new LinkedHashMap<String, Map<Player, Long>>();
	static final Map<String, Achievement> sAchievements = new LinkedHashMap<String, Achievement>();
	static boolean sSignInAllowed = true;
	static boolean sSignedIn;

	/** Test hook: another player's score on a leaderboard. */
	public static void addScore(String leaderboardId, Player player, long score) {
		Map<Player, Long> scores = sScores.get(leaderboardId);
		if (scores == null) sScores.put(leaderboardId, scores = new LinkedHashMap<Player, Long>());
		final Long best = scores.get(player);
		if (best == null || best < score) scores.put(player, score);
	}

	public static Long getScore(String leaderboardId, Player player) {
		final Map<Player, Long> scores = sScores.get(leaderboardId);
		return scores == null ? null : scores.get(player);
	}

	/** Test hook: an achievement as set up for the game, locked and without steps. */
	public static void defineAchievement(String id, String name, int totalSteps) {
		sAchievements.put(id, new Achievement(id, name, totalSteps));
	}

	public static Achievement getAchievement(String id) {
		return sAchievements.get(id);
	}

	/** Test hook: the user refuses (false) or accepts (true) to sign in. */
	public static void setSignInAllowed(boolean allowed) {
		sSignInAllowed = allowed;
	}
}
