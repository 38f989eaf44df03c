package com.hg.framework.manager;

/**
 * One leaderboard entry as the game receives it.
 */
public class SocialGamingScore {

	/** Whose scores to load. The game passes the ordinal. */
	public enum Context {
		/**
		 * The game passes ordinals, so this order is part of the contract: 0 AllUsers, 1 Friends,
		 * 2 UserOnly.
		 */
		AllUsers,
		Friends,
		UserOnly,
	}

	/** Over which time to rank the scores. The game passes the ordinal. */
	public enum Timescope {
		/**
		 * The order is fixed in the same way: 0 Day, 1 Week, 2 AllTime.
		 */
		Day,
		Week,
		AllTime,
	}

	public final String playerIdentifier;
	public final String playerName;
	public final long score;

	public SocialGamingScore(String playerIdentifier, String playerName, long score) {
		this.playerIdentifier = playerIdentifier;
		this.playerName = playerName;
		this.score = score;
	}
}
