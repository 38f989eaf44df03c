/*
 * Stand-in for Play Games services v2 (sign-in service and the game's server, not rebuilt): called
 * members only.
 */
package com.google.android.gms.games;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GamesSignInClient {
	public Task<AuthenticationResult> isAuthenticated() {
		return Tasks.forResult(new AuthenticationResult(PlayGamesServer.sSignedIn));
	}

	public Task<AuthenticationResult> signIn() {
		PlayGamesServer.sSignedIn = PlayGamesServer.sSignInAllowed;
		return Tasks.forResult(new AuthenticationResult(PlayGamesServer.sSignedIn));
	}
}
