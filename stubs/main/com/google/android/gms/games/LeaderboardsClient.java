/*
 * Stand-in for Play Games services v2 (sign-in service and the game's server, not rebuilt): called
 * members only.
 * Scores are kept per leaderboard and player, the best one counting.
 */
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LeaderboardsClient {
	public static class LeaderboardScores {
		private final LeaderboardScoreBuffer scores;

		LeaderboardScores(LeaderboardScoreBuffer scores) {
			this.scores = scores;
		}

		public LeaderboardScoreBuffer getScores() {
			return scores;
		}

		/**
		 * Does nothing in this stub; the library releases the score buffer it holds.
		 */
		public void release() {
		}
	}

	private static void checkSignedIn() {
		if (!PlayGamesServer.sSignedIn) throw new IllegalStateException("Not signed in");
	}

	public void submitScore(String leaderboardId, long score) {
		checkSignedIn();
		PlayGamesServer.addScore(leaderboardId, PlayGamesServer.LOCAL_PLAYER, score);
	}

	/** The best scores first, up to maxResults of them, in a window around the local player. */
	public Task<AnnotatedData<LeaderboardScores>> loadPlayerCenteredScores(String leaderboardId, int span, int leaderboardCollection, int maxResults) {
		// span and leaderboardCollection are ignored in this stub, so every stored score counts;
		// the library limits the scores to the time span and player collection asked for.
		checkSignedIn();
		if (PlayGamesServer.sOffline) return Tasks.forException(new java.io.IOException("Network error"));
		final List<LeaderboardScore> ranked = new ArrayList<LeaderboardScore>();
		final Map<Player, Long> scores = PlayGamesServer.sScores.get(leaderboardId);
		if (scores != null) {
			for (Map.Entry<Player, Long> entry : scores.entrySet()) ranked.add(new LeaderboardScore(entry.getKey(), entry.getValue()));
		}
		ranked.sort((a, b) -> Long.compare(b.getRawScore(), a.getRawScore()));
		int start = 0;
		for (int i = 0; i < ranked.size(); i++) {
			if (ranked.get(i).getScoreHolder() == PlayGamesServer.LOCAL_PLAYER) start = Math.max(0, i - maxResults / 2);
		}
		final List<LeaderboardScore> window = ranked.subList(start, Math.min(ranked.size(), start + maxResults));
		return Tasks.forResult(new AnnotatedData<LeaderboardScores>(new LeaderboardScores(new LeaderboardScoreBuffer(window))));
	}

	public Task<Intent> getAllLeaderboardsIntent() {
		return Tasks.forResult(new Intent("com.google.android.gms.games.SHOW_LEADERBOARDS"));
	}

	public Task<Intent> getLeaderboardIntent(String leaderboardId) {
		return Tasks.forResult(new Intent("com.google.android.gms.games.SHOW_LEADERBOARD").putExtra("leaderboardId", leaderboardId));
	}
}
