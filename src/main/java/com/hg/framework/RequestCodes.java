package com.hg.framework;

import playservices.GamesClient;

/**
 * The request codes of the Play Games screens and the shared Play Games sign-in.
 */
public class RequestCodes {

	/** Whether a plug-in asked for the games API; Play Games v2 grants it with the sign-in. */
	public static boolean requestGameApi = false;
	/** Whether a plug-in asked for the saved games API; Play Games v2 grants it with the sign-in. */
	public static boolean requestCloudApi = false;

	/**
	 * This is created on the first getInstance, and its constructor reserves two request codes in
	 * PluginRegistry.
	 */
	private static RequestCodes sInstance;
	/**
	 * There is one provider for the whole process, and every Play Games backend registers with it.
	 */
	private static final GamesClient.Provider sGamesClientProvider = new GamesClient.Provider();

	private final int leaderboardsRequestCode;
	private final int achievementsRequestCode;

	private RequestCodes() {
		// The screens return nothing the plug-ins use; the codes only keep their results apart.
		final IActivityResultListener ignore = (requestCode, resultCode, data) -> { };
		leaderboardsRequestCode = PluginRegistry.registerActivityResultListener(ignore);
		achievementsRequestCode = PluginRegistry.registerActivityResultListener(ignore);
	}

	/**
	 * This is synchronized so that two first callers cannot build two instances and reserve four
	 * codes.
	 */
	public static synchronized RequestCodes getInstance() {
		if (sInstance == null) {
			sInstance = new RequestCodes();
		}
		return sInstance;
	}

	public int getLeaderboardsRequestCode() {
		return leaderboardsRequestCode;
	}

	public int getAchievementsRequestCode() {
		return achievementsRequestCode;
	}

	public static GamesClient.Provider getGamesClientProvider() {
		return sGamesClientProvider;
	}
}
