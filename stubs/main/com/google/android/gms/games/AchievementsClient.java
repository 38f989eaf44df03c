/*
 * Stand-in for Play Games services v2 (sign-in service and the game's server, not rebuilt): called
 * members only.
 */
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;

public class AchievementsClient {
	private static Achievement find(String id) {
		if (!PlayGamesServer.sSignedIn) throw new IllegalStateException("Not signed in");
		final Achievement achievement = PlayGamesServer.sAchievements.get(id);
		if (achievement == null) throw new IllegalArgumentException("Unknown achievement " + id);
		return achievement;
	}

	/**
	 * forceReload is ignored in this stub; the library uses it to skip its local cache and ask the
	 * server.
	 */
	public Task<AnnotatedData<AchievementBuffer>> load(boolean forceReload) {
		if (!PlayGamesServer.sSignedIn) return Tasks.forException(new IllegalStateException("Not signed in"));
		if (PlayGamesServer.sOffline) return Tasks.forException(new java.io.IOException("Network error"));
		return Tasks.forResult(new AnnotatedData<AchievementBuffer>(new AchievementBuffer(new ArrayList<Achievement>(PlayGamesServer.sAchievements.values()))));
	}

	public void unlock(String id) {
		find(id).unlock();
	}

	public void setSteps(String id, int numSteps) {
		find(id).setSteps(numSteps);
	}

	public Task<Intent> getAchievementsIntent() {
		return Tasks.forResult(new Intent("com.google.android.gms.games.SHOW_ACHIEVEMENTS"));
	}
}
