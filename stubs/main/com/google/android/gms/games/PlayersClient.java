/*
 * Stand-in for Play Games services v2 (sign-in service and the game's server, not rebuilt): called
 * members only.
 */
package com.google.android.gms.games;

import com.google.android.gms.tasks.Task;

public class PlayersClient {
	public Task<Player> getCurrentPlayer() {
		return PlayGamesServer.sSignedIn ? Task.forResult(PlayGamesServer.LOCAL_PLAYER) : Task.<Player>forException(new IllegalStateException("Not signed in"));
	}
}
