/*
 * Stand-in for Play Games services v2 (sign-in service and the game's server, not rebuilt): called
 * members only.
 */
package com.google.android.gms.games.leaderboard;

import android.net.Uri;

import com.google.android.gms.games.Player;

public class LeaderboardScore {
	private final Player holder;
	private final long rawScore;

	public LeaderboardScore(Player holder, long rawScore) {
		this.holder = holder;
		this.rawScore = rawScore;
	}

	public Player getScoreHolder() {
		return holder;
	}

	/**
	 * Always null here; Play Games gives the holder's icon image URI.
	 */
	public Uri getScoreHolderIconImageUri() {
		return null;
	}

	public long getRawScore() {
		return rawScore;
	}
}
