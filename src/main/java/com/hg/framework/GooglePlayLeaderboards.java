/*
 * Maps game leaderboard identifiers to Play Games leaderboard ids read from numbered properties,
 * then loads, submits and shows scores through the Play Games leaderboards client. Every operation
 * does nothing unless the backend is signed in. Loads and submits report results through
 * SocialGamingManager events, and an identifier without a mapping is passed to Play Games
 * unchanged.
 */
package com.hg.framework;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;
import com.google.android.gms.tasks.OnSuccessListener;
import com.hg.framework.manager.SocialGamingManager;
import com.hg.framework.manager.SocialGamingScore;

import java.util.ArrayList;
import java.util.HashMap;

@SuppressWarnings({"rawtypes", "unchecked"})
class GooglePlayLeaderboards {
	private SocialGamingBackendGooglePlay backend = null;
	private boolean debugLogging = false;
	// Maps game id to store id; filled once in the constructor and only read afterwards.
	private HashMap leaderboardMappings = new HashMap();
	
	GooglePlayLeaderboards(SocialGamingBackendGooglePlay backend, HashMap properties, boolean enableDebugLogging) {
		StringBuilder sb = null;
		this.backend = backend;
		this.debugLogging = enableDebugLogging;
		if (this.debugLogging) {
			sb = new StringBuilder();
			sb.append("SocialGamingBackendGooglePlay(");
			sb.append(this.backend.getModuleIdentifier());
			sb.append("): Leaderboard Mappings:");
		}
		int i = 0;
		String leaderboardIdPrefix = "googleplay.leaderboard.";
		// Reads entries 0, 1, 2 and so on until the first missing gameId; storeId defaults to the
		// gameId, and a duplicate gameId keeps the later storeId.
		while (true) {
			String strGameId = FrameworkWrapper.getStringProperty(leaderboardIdPrefix + i + ".gameId", properties, null);
			if (strGameId == null) {
				break;
			}
			String strStoreID = FrameworkWrapper.getStringProperty(leaderboardIdPrefix + i + ".storeId", properties, strGameId);
			this.leaderboardMappings.put(strGameId, strStoreID);
			if (this.debugLogging) {
				if (sb != null) {
					sb.append("\n    ");
					sb.append(strGameId);
					sb.append(" -> ");
					sb.append(strStoreID);
				}
			}
			i += 1;
		}
		if (this.debugLogging) {
			if (sb != null) {
				FrameworkWrapper.logDebug(sb.toString());
			}
		}
	}
	
	// Falls back to the identifier itself, so an unmapped id, or one that is already a store id,
	// passes through unchanged.
	private String getLeaderboardId(String identifier) {
		String strLeaderboardId = (String)this.leaderboardMappings.get(identifier);
		if (strLeaderboardId == null) {
			return identifier;
		}
		return strLeaderboardId;
	}

	void loadScores(String identifier, SocialGamingScore.Context context, SocialGamingScore.Timescope timescope, boolean includeOwnUser) {
		String leaderboardId = getLeaderboardId(identifier);
		int nContext = 0;
		int nTimescope = 0;
		// Friends and UserOnly share one collection value, and a context not listed keeps 0, the
		// same as AllUsers.
		switch (context) {
			case AllUsers:
				nContext = 0;
				break;
			case Friends:
			case UserOnly:
				nContext = 3;
				break;
		}
		// Day and Week get their own span values; every other timescope uses 2.
		switch (timescope) {
			case Day:
				nTimescope = 0;
				break;
			case Week:
				nTimescope = 1;
				break;
			default:
				nTimescope = 2;
				break;
		}

		if (this.backend.isAuthorized()) {
			// Requests up to 25 scores centered on the signed-in player, passing the span before
			// the collection; nothing fires when not signed in.
			PlayGames.getLeaderboardsClient(FrameworkWrapper.getActivity()).loadPlayerCenteredScores(leaderboardId, nTimescope, nContext, 25)
					.addOnCompleteListener( (task) -> {
						if (!task.isSuccessful()) {
							// A failed task holds no scores, so there is nothing to release.
							SocialGamingManager.fireOnFailedToReceiveScores(backend.getModuleIdentifier(), identifier);
						} else {

							// Events are fired by identifier as given, not by the mapped store id.
							LeaderboardsClient.LeaderboardScores scores = task.getResult().get();
							LeaderboardScoreBuffer buffer = scores.getScores();

							if (debugLogging) {
								FrameworkWrapper.logDebug("SocialGamingBackendGooglePlay(): onScoresLoaded()\n    Thread: " + FrameworkWrapper.getThreadInfo());
							}

							ArrayList foundScores = new ArrayList();
							boolean flagUserFound = false;
							Player playerInformation = backend.getPlayerInformation();
							int nCount = buffer.getCount();
							for (int i = 0; i < nCount; i += 1) {
								LeaderboardScore entry = buffer.get(i);

								// Compares each score holder with the backend's signed-in player,
								// which must be non-null here.
								boolean bIsCurrentUser = playerInformation.getPlayerId().equals(entry.getScoreHolder().getPlayerId());
								// With includeOwnUser false the signed-in player's entry is
								// dropped; each kept entry also fires fireOnCreatePlayer with its
								// icon URI, or an empty string when it has none.
								if (includeOwnUser || !bIsCurrentUser) {
									if (bIsCurrentUser) {
										flagUserFound = true;
									}
									Uri targetUri = entry.getScoreHolderIconImageUri();
									String strTargetUrl = targetUri != null ? targetUri.toString() : "";
									SocialGamingManager.fireOnCreatePlayer(backend.getModuleIdentifier(), entry.getScoreHolder().getPlayerId(), entry.getScoreHolder().getDisplayName(), strTargetUrl);
									SocialGamingScore score = new SocialGamingScore(entry.getScoreHolder().getPlayerId(), entry.getScoreHolder().getDisplayName(), entry.getRawScore());
									foundScores.add(score);
								}
							}

							// When the player was asked for but is not among the returned scores,
							// a score of 0 is appended at the end of the list.
							if (!flagUserFound && includeOwnUser) {

								SocialGamingScore score = new SocialGamingScore(playerInformation.getPlayerId(), playerInformation.getDisplayName(), 0);
								foundScores.add(score);
							}

							// Released before the event fires; the SocialGamingScore objects hold
							// values already read from the buffer entries.
							scores.release();
							SocialGamingManager.fireOnScoresReceived(backend.getModuleIdentifier(), identifier, foundScores);

						}
			});
		}
	}

	// fireOnScoreSubmitted fires as soon as the submit call returns; only an exception thrown by
	// that call reports failure, and nothing fires when not signed in.
	void submitScore(String identifier, long scoreInSubunit) {
		String strLeaderboardId = getLeaderboardId(identifier);
		try {
			if (this.backend.isAuthorized()) {
				PlayGames.getLeaderboardsClient(FrameworkWrapper.getActivity()).submitScore(strLeaderboardId, scoreInSubunit);
				SocialGamingManager.fireOnScoreSubmitted(this.backend.getModuleIdentifier(), identifier, scoreInSubunit);
			}
		} catch (Exception e) {
			SocialGamingManager.fireOnFailedToSubmitScore(this.backend.getModuleIdentifier(), identifier, scoreInSubunit);
		}
	}

	// A null or empty identifier opens the screen with all leaderboards; otherwise the mapped
	// leaderboard opens. Both start the intent with the leaderboards request code from
	// RequestCodes.
	void showLeaderboards(String identifier) {
		if (this.backend.isAuthorized()) {
			LeaderboardsClient client = PlayGames.getLeaderboardsClient(FrameworkWrapper.getActivity());
			if (identifier == null || "".equals(identifier)) {
				client.getAllLeaderboardsIntent().addOnSuccessListener(new OnSuccessListener() {
					public void startIntent(Intent intent) {
						RequestCodes requestCodes = RequestCodes.getInstance();
						int requestCode = requestCodes.getLeaderboardsRequestCode();
						FrameworkWrapper.getActivity().startActivityForResult(intent, requestCode);
					}

					@Override
					public void onSuccess(Object obj) {
						startIntent((Intent) obj);
					}
				});
			} else {
				client.getLeaderboardIntent(getLeaderboardId(identifier)).addOnSuccessListener(new OnSuccessListener() {
					public void startIntent(Intent intent) {
						RequestCodes requestCodes = RequestCodes.getInstance();
						int requestCode = requestCodes.getLeaderboardsRequestCode();
						FrameworkWrapper.getActivity().startActivityForResult(intent, requestCode);
					}

					@Override
					public void onSuccess(Object obj) {
						startIntent((Intent) obj);
					}
				});
			}
		}
	}
}
