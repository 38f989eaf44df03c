package com.hg.framework.manager;

/**
 * A games service (sign-in, leaderboards, achievements) that {@link SocialGamingManager} creates
 * by class name, with a public (String moduleIdentifier, HashMap settings) constructor.
 */
public interface SocialGamingBackend {
	void init();

	void dispose();

	void login();

	void logout();

	/**
	 * The manager calls this directly instead of through post, and skips it for unknown modules.
	 */
	boolean isAuthorized();

	/**
	 * The manager has already turned context and timescope from ordinals into enum values.
	 */
	void loadScores(String leaderboardIdentifier, SocialGamingScore.Context context, SocialGamingScore.Timescope timescope, boolean includeOwnUser);

	void submitScore(String leaderboardIdentifier, long score);

	void showLeaderboards(String leaderboardIdentifier);

	void refreshAchievements();

	void submitAchievementProgress(String achievementIdentifier, int progress);

	void completeAchievement(String achievementIdentifier);

	void showAchievements();

	void resetAchievements();
}
