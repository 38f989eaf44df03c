/*
 * Stand-in for Play Games services v2 (sign-in service and the game's server, not rebuilt): called
 * members only.
 */
package com.google.android.gms.games;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class PlayersClient {
	public Task<Player> getCurrentPlayer() {
		return PlayGamesServer.sSignedIn ? Tasks.forResult(PlayGamesServer.LOCAL_PLAYER) : Tasks.<Player>forException(new IllegalStateException("Not signed in"));
	}
}
