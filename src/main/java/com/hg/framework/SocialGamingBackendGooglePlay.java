/*
 * Play Games social backend: init registers it with the shared GamesClient provider, login and
 * logout go through that client, and the client's connection callbacks become login, failure and
 * logout reports to SocialGamingManager. A sign-in counts only after the current player has been
 * loaded. Leaderboard and achievement calls go to the two helpers, which get this backend and the
 * debug-log flag.
 */
package com.hg.framework;

import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.Player;
import com.hg.framework.manager.SocialGamingBackend;
import com.hg.framework.manager.SocialGamingManager;
import com.hg.framework.manager.SocialGamingScore;

import java.util.HashMap;

import playservices.GamesClient;

/**
 * Play Games backend: signs in through the shared GamesClient and runs leaderboards and
 * achievements through its two helpers, configured from the settings.
 */
public class SocialGamingBackendGooglePlay implements SocialGamingBackend, GamesClient.ConnectionListener {

	private final String moduleIdentifier;
	private final boolean debugLogs;
	private final GooglePlayLeaderboards leaderboards;
	private final GooglePlayAchievements achievements;
	/**
	 * Set by init and cleared by dispose; while it is null, login reports failure at once and
	 * logout does nothing.
	 */
	private GamesClient gamesClient = null;
	/**
	 * Non-null only from a completed player load until the next sign-out.
	 */
	private Player player = null;

	public SocialGamingBackendGooglePlay(String moduleIdentifier, HashMap<String, String> properties) {
		this.moduleIdentifier = moduleIdentifier;
		// Debug logging stays off unless the googleplay.debug.logs setting turns it on.
		this.debugLogs = FrameworkWrapper.getBooleanProperty("googleplay.debug.logs", properties, false);
		this.leaderboards = new GooglePlayLeaderboards(this, properties, this.debugLogs);
		this.achievements = new GooglePlayAchievements(this, properties, this.debugLogs);
	}

	String getModuleIdentifier() {
		return this.moduleIdentifier;
	}

	/** The signed-in player, loaded at sign-in. */
	Player getPlayerInformation() {
		return this.player;
	}

	void onAchievementsReset() {
		if (this.debugLogs) {
			FrameworkWrapper.logDebug("SocialGamingBackendGooglePlay(" + this.moduleIdentifier + "): achievements reset, they load again on the next use");
		}
	}

	@Override
	public void init() {
		// registerListener returns the client this backend signs in through and attaches this
		// backend for the connection callbacks below.
		this.gamesClient = RequestCodes.getGamesClientProvider().registerListener(this);
	}

	@Override
	public void dispose() {
		RequestCodes.getGamesClientProvider().unregisterListener(this);
		this.gamesClient = null;
	}

	@Override
	public void login() {
		if (this.gamesClient != null) {
			this.gamesClient.signIn();
		} else {
			SocialGamingManager.fireOnLoginFailure(this.moduleIdentifier);
		}
	}

	@Override
	public void logout() {
		if (this.gamesClient != null) {
			this.gamesClient.signOut();
		}
	}

	@Override
	public boolean isAuthorized() {
		// All three checks are needed: right after sign-in, until the player load finishes, this
		// still reads false.
		return this.gamesClient != null && this.gamesClient.isSignedIn() && this.player != null;
	}

	@Override
	public void onSignInSuccessful() {
		// Success is reported only once the current player is loaded; a failed load reports a
		// login failure even though the client is signed in.
		PlayGames.getPlayersClient(FrameworkWrapper.getActivity()).getCurrentPlayer().addOnCompleteListener(task -> {
			if (task.isSuccessful()) {
				this.player = task.getResult();
				SocialGamingManager.fireOnLoginSuccess(this.moduleIdentifier);
			} else {
				SocialGamingManager.fireOnLoginFailure(this.moduleIdentifier);
			}
		});
	}

	@Override
	public void onSignInFailed() {
		SocialGamingManager.fireOnLoginFailure(this.moduleIdentifier);
	}

	@Override
	public void onSignOutSuccessful() {
		this.player = null;
		// Achievement state is reset together with the player, before the game hears of the
		// logout.
		this.achievements.reset();
		SocialGamingManager.fireOnLogout(this.moduleIdentifier);
	}

	@Override
	public void onPlayServicesWillStop() {
	}

	@Override
	public void loadScores(String leaderboardIdentifier, SocialGamingScore.Context context, SocialGamingScore.Timescope timescope, boolean includeOwnUser) {
		this.leaderboards.loadScores(leaderboardIdentifier, context, timescope, includeOwnUser);
	}

	@Override
	public void submitScore(String leaderboardIdentifier, long score) {
		this.leaderboards.submitScore(leaderboardIdentifier, score);
	}

	@Override
	public void showLeaderboards(String leaderboardIdentifier) {
		this.leaderboards.showLeaderboards(leaderboardIdentifier);
	}

	@Override
	public void refreshAchievements() {
		this.achievements.refresh();
	}

	@Override
	public void submitAchievementProgress(String achievementIdentifier, int progress) {
		this.achievements.submitProgress(achievementIdentifier, progress);
	}

	@Override
	public void completeAchievement(String achievementIdentifier) {
		this.achievements.completeAchievement(achievementIdentifier);
	}

	@Override
	public void showAchievements() {
		this.achievements.showAchievements();
	}

	@Override
	public void resetAchievements() {
		this.achievements.reset();
	}
}
