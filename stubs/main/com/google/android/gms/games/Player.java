/*
 * Stand-in for Play Games services v2 (sign-in service and the game's server, not rebuilt): called
 * members only.
 */
package com.google.android.gms.games;

public class Player {
	private final String playerId;
	private final String displayName;

	public Player(String playerId, String displayName) {
		this.playerId = playerId;
		this.displayName = displayName;
	}

	public String getPlayerId() {
		return playerId;
	}

	public String getDisplayName() {
		return displayName;
	}
}
