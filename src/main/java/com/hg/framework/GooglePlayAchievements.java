/*
 * Mirrors Google Play Games achievements for the entries read from numbered properties and reports
 * results through SocialGamingManager events. The constructor builds the local entries;
 * loadAchievements fetches remote state once the backend is signed in and copies unlock state,
 * type and step counts into them. Until that first load succeeds, refresh and submitProgress only
 * mark a pending refresh or queue submissions, and start a load guarded by loadRequested. The
 * success callback then replays the queue and any pending refresh, and reset clears all of this so
 * the next call loads again.
 */
package com.hg.framework;

import android.content.Intent;

import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.hg.framework.manager.SocialGamingAchievement;
import com.hg.framework.manager.SocialGamingManager;

import java.util.ArrayList;
import java.util.HashMap;

class GooglePlayAchievements {
	/**
	 * Configured achievements in property order, passed as they are to fireOnAchievementsReceived;
	 * if this is null, the load callback releases the buffer and stops.
	 */
	private ArrayList achievements = null;
	/**
	 * Lookup by local identifier; a duplicate gameId replaces the earlier map entry while both
	 * entries stay in the list.
	 */
	private HashMap achievementsById = new HashMap();
	private SocialGamingBackendGooglePlay backend = null;
	private boolean debugLogging = false;		
	/**
	 * True once a load has succeeded; reset is the only place that sets it back to false.
	 */
	private boolean loaded = false;
	/**
	 * True while a load is in flight or after one succeeded, so refresh and submitProgress never
	 * start a second load.
	 */
	private boolean loadRequested = false;
	/**
	 * Holds submissions made before the first successful load. They are replayed in order once
	 * loaded is set, then cleared. A failed load reports each one as failed and clears them.
	 */
	private ArrayList pendingSubmissions = new ArrayList();
	/**
	 * Set by refresh before loading; the success callback runs refresh and clears it, while a
	 * failed load keeps it set so the next successful load still answers.
	 */
	private boolean refreshPending = false;

	// -----------------------------------------------------------------------
	// Class PendingSubmission
	// -----------------------------------------------------------------------

	private class PendingSubmission {
		private final String localId;
		private final int steps;
		
		PendingSubmission(String identifier, int steps) {
			this.localId = identifier;
			this.steps = steps;
		}
		
		/**
		 * Runs only from the success callback after loaded is set, so submitProgress takes its
		 * loaded path instead of queueing again.
		 */
		public void submit() {
			GooglePlayAchievements.this.submitProgress(localId, steps);
		}
	}
	
	// -----------------------------------------------------------------------
	// Methods
	// -----------------------------------------------------------------------

	GooglePlayAchievements(SocialGamingBackendGooglePlay backend, HashMap properties, boolean enableDebugLogging) {
		StringBuilder sb = null;
		this.backend = backend;
		this.debugLogging = enableDebugLogging;
		if (this.debugLogging) {
			sb = new StringBuilder();
			sb.append("SocialGamingBackendGooglePlay(");
			sb.append(this.backend.getModuleIdentifier());
			sb.append("): Achievement Data:");
		}
		this.achievements = new ArrayList();
		int i = 0;
		String achievementIdPrefix = "googleplay.achievement.";
		// Reads entries numbered 0, 1, 2 and so on until the first missing gameId, so a gap ends
		// the list: with entries 0, 1 and 3, only 0 and 1 are read.
		while (true) {
			String localId = FrameworkWrapper.getStringProperty(achievementIdPrefix + i + ".gameId", properties, null);
			if (localId == null) {
				break;
			}
			// storeId defaults to the local id, and steps defaults to 1.
			String remoteIdentifier = FrameworkWrapper.getStringProperty(achievementIdPrefix + i + ".storeId", properties, localId);
			String strTypes = FrameworkWrapper.getStringProperty(achievementIdPrefix + i + ".type", properties, null);
			// A missing or unknown type string gives null; a later load sets the type from the
			// remote achievement and compares the configured one with it.
			SocialGamingAchievement.AchievementType type = null;
			if ("default".equals(strTypes)) {
				type = SocialGamingAchievement.AchievementType.DEFAULT;
			} else if ("incremental".equals(strTypes)) {
				type = SocialGamingAchievement.AchievementType.INCREMENTAL;
			} else {
				type = null;
			}
			int steps = FrameworkWrapper.getIntegerProperty(achievementIdPrefix + i + ".steps", properties, 1);
			// create
			SocialGamingAchievement achievement = new SocialGamingAchievement(localId, remoteIdentifier, type, steps);
			this.achievements.add(achievement);
			this.achievementsById.put(localId, achievement);
			// logging
			if (this.debugLogging) {
				if (sb != null) {
					sb.append("\n    Local Identifier:");
					sb.append(localId);
					sb.append("\n    Remote Identifier:");
					sb.append(remoteIdentifier);
					sb.append("\n    Type:");
					sb.append(type);
					sb.append("\n    Steps:");
					sb.append(steps);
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

	/**
	 * Returns null for an identifier that was not configured.
	 */
	private SocialGamingAchievement getAchievement(String localIdentifier) {
		return (SocialGamingAchievement)this.achievementsById.get(localIdentifier);
	}

	/**
	 * Linear search by store id; if two entries share one, the first in property order wins and
	 * the other never receives remote state.
	 */
	private SocialGamingAchievement findByRemoteId(String remoteId) {
		int count = this.achievements.size();
		int i = 0;
		while (i < count) {
			SocialGamingAchievement achievement = (SocialGamingAchievement)this.achievements.get(i);
			if (achievement.remoteIdentifier.equals(remoteId)) {
				return achievement;
			}
			i += 1;
		}
		return null;
	}

	private void loadAchievements() {
		// Set only when a load starts, so an attempt before sign-in lets a later call load.
		if (this.backend.isAuthorized()) {
			this.loadRequested = true;
			// The true argument asks Play Games to reload rather than return cached data.
			PlayGames.getAchievementsClient(FrameworkWrapper.getActivity()).load(true).addOnCompleteListener(new OnCompleteListener() {
				@Override
				public void onComplete(Task task) {
					if (task.isSuccessful()) {
						StringBuilder sb = null;
						if (debugLogging) {
							sb = new StringBuilder();
							sb.append("SocialGamingBackendGooglePlay(");
							sb.append(backend.getModuleIdentifier());
							sb.append("): onAchievementsLoaded()\n");
							sb.append("    Thread: ");
							sb.append(FrameworkWrapper.getThreadInfo());
						}
						AnnotatedData data = (AnnotatedData) task.getResult();
						AchievementBuffer buffer = (AchievementBuffer)data.get();
						// A null list is treated as disposed, so queued submissions and the
						// pending refresh are left as they are.
						if (achievements == null) {
							FrameworkWrapper.logInfo("Disposed");
							buffer.release();
							return;
						}

						int count = buffer.getCount();
						if (debugLogging) {
							if (sb != null) {
								sb.append("\n    AchievementCount: ");
								sb.append(count);
							}
						}
						for (int i = 0; i < count; i += 1) {
							Achievement googleAchievement = buffer.get(i);
							// Remote achievements with no configured storeId are logged and
							// skipped, so their local state keeps its defaults.
							SocialGamingAchievement achievement = findByRemoteId(googleAchievement.getAchievementId());
							if (achievement == null) {
								FrameworkWrapper.logWarning("No achievement matches the remote id: " + googleAchievement.getAchievementId());
								continue;
							}
							achievement.unlocked = googleAchievement.getState() == Achievement.STATE_UNLOCKED;
							
							if (googleAchievement.getType() == Achievement.TYPE_INCREMENTAL) {
								final SocialGamingAchievement.AchievementType expectedType = SocialGamingAchievement.AchievementType.INCREMENTAL;
								achievement.type = expectedType;
								if (googleAchievement.getTotalSteps() != achievement.steps) {
									// Map the remote step count back onto the locally configured step count
									achievement.remoteSteps = googleAchievement.getTotalSteps();
									achievement.remoteProgress = googleAchievement.getCurrentSteps();
									// Scales remote progress to local steps with integer division:
									// remote 7 of 20 with 10 local steps gives 7 * 10 / 20 = 3.
									achievement.progress = (googleAchievement.getCurrentSteps() * achievement.steps) / googleAchievement.getTotalSteps();
								} else {
									achievement.remoteSteps = achievement.steps;
									achievement.remoteProgress = googleAchievement.getCurrentSteps();
									achievement.progress = googleAchievement.getCurrentSteps();
								}
								if (achievement.configuredType != expectedType) {
									FrameworkWrapper.logWarning("Achievement " + achievement.localIdentifier + " has wrong type: " + achievement.configuredType + " Expected: " + expectedType);
								}
								if (debugLogging) {
									if (sb != null) {
										sb.append("\n    Incremental Achievement: ");
										sb.append(googleAchievement.getName());
										sb.append("\n      Achievement Identifier: ");
										sb.append(googleAchievement.getAchievementId());
										sb.append("\n      Progress: ");
										sb.append(googleAchievement.getCurrentSteps());
										sb.append("/");
										sb.append(googleAchievement.getTotalSteps());
										sb.append("\n      Status: ");
										sb.append(googleAchievement.getState());
									}
								}
							} else {
								final SocialGamingAchievement.AchievementType expectedType = SocialGamingAchievement.AchievementType.DEFAULT;
								achievement.type = expectedType;
								if (achievement.configuredType != expectedType) {
									FrameworkWrapper.logWarning("Achievement " + achievement.localIdentifier + " has wrong type: " + achievement.configuredType + " Expected: " + expectedType);
								}
								// A standard achievement counts as a single step: progress 1 when
								// unlocked, 0 otherwise.
								achievement.remoteProgress = (achievement.unlocked ? 1 : 0);
								achievement.progress = achievement.remoteProgress;
								achievement.remoteSteps = 1;
								if (debugLogging) {
									if (sb != null) {
										sb.append("\n    Standard Achievement: ");
										sb.append(googleAchievement.getName());
										sb.append("\n      Achievement Identifier: ");
										sb.append(googleAchievement.getAchievementId());
										sb.append("\n      Status: ");
										sb.append(googleAchievement.getState());
									}
								}
							}
						}

						// Set before the replay so each queued submit sends its progress instead
						// of being queued again; replay keeps the order in which the calls were
						// made.
						loaded = true;
						for (int i = 0; i < pendingSubmissions.size(); i += 1) {
							PendingSubmission submission = (PendingSubmission)pendingSubmissions.get(i);
							submission.submit();
						}
						pendingSubmissions.clear();
						// refresh now takes its loaded branch and fires
						// fireOnAchievementsReceived.
						if (refreshPending) {
							refresh();
						}
						refreshPending = false;
						if (debugLogging) {
							if (sb != null) {
								FrameworkWrapper.logDebug(sb.toString());
							}
						}
						// Only the successful path releases the buffer.
						buffer.release();
					} else {
						// A failed load leaves loaded false and lets the next refresh or submit
						// load again. Queued submissions are reported as failed; a pending refresh
						// waits for that load.
						loadRequested = false;
						for (int i = 0; i < pendingSubmissions.size(); i += 1) {
							SocialGamingManager.fireOnFailedToSubmitAchievement(backend.getModuleIdentifier(), ((PendingSubmission)pendingSubmissions.get(i)).localId);
						}
						pendingSubmissions.clear();
					}
				}
			});
		}
	}

	/**
	 * Notifies the backend, clears every achievement, and drops queued submissions and a pending
	 * refresh without firing any event for them; the next refresh or submit starts a fresh load.
	 */
	void reset() {
		this.backend.onAchievementsReset();
		this.loaded = false;
		this.loadRequested = false;

		int count = this.achievements.size();
		for (int i = 0; i < count; i += 1) {
			SocialGamingAchievement achievement = (SocialGamingAchievement)this.achievements.get(i);
			achievement.clear();
		}
		this.refreshPending = false;
		this.pendingSubmissions.clear();
	}

	/**
	 * Answers at once when loaded; otherwise marks the refresh pending and starts a load unless
	 * one is already requested, so several calls before load give one answer.
	 */
	void refresh() {
		if (this.loaded) {
			SocialGamingManager.fireOnAchievementsReceived(this.backend.getModuleIdentifier(), this.achievements);
		} else {
			this.refreshPending = true;
			if (!this.loadRequested) {
				loadAchievements();
			}
		}
	}

	/**
	 * progress is in local steps. Before the first load the call is queued and replayed later;
	 * after it, an unlocked achievement is reported as submitted and nothing is sent, and
	 * otherwise its type decides what is sent.
	 */
	void submitProgress(String identifier, int progress) {
		if (this.loaded) {
			// An unknown identifier gives null here; the exception it causes on the next line is
			// caught below and reported as a failed submit.
			SocialGamingAchievement achievement = getAchievement(identifier);
			try {
				if (achievement.unlocked) {
					SocialGamingManager.fireOnAchievementSubmitted(this.backend.getModuleIdentifier(), identifier);
					return;
				}
				switch (achievement.type) {
					case DEFAULT:
						SocialGamingManager.fireOnAchievementSubmitted(this.backend.getModuleIdentifier(), identifier);
						// A default achievement unlocks only when progress reaches its configured
						// steps; smaller values are reported as submitted and nothing else
						// happens.
						if (progress >= achievement.steps) {
							if (this.debugLogging) {
								FrameworkWrapper.logDebug("SocialGamingBackendGooglePlay(" + this.backend.getModuleIdentifier() + "): Games.Achievements.unlock()\n    AchievementID: " + identifier + "\n    Google AchievementID: " + achievement.remoteIdentifier + "\n    Thread: " + FrameworkWrapper.getThreadInfo());
							}
							achievement.unlocked = true;
							// When not signed in, the unlock is recorded locally and reported, but
							// no call reaches Play Games.
							if (this.backend.isAuthorized()) {
								PlayGames.getAchievementsClient(FrameworkWrapper.getActivity()).unlock(achievement.remoteIdentifier);
							}
							SocialGamingManager.fireOnAchievementUnlocked(this.backend.getModuleIdentifier(), identifier);
							return;
						} else {
							return;
						}
					case INCREMENTAL:
						// Scale the local progress to the remote step count
						int realProgress = achievement.remoteSteps != achievement.steps ? (int)(((float)progress / (float)achievement.steps) * achievement.remoteSteps) : progress;
						SocialGamingManager.fireOnAchievementSubmitted(this.backend.getModuleIdentifier(), identifier);
						FrameworkWrapper.logDebug("" + realProgress);
						// Only a scaled value above the last known remote progress is sent, so a
						// repeated or lower value is reported as submitted without a call.
						if (realProgress > achievement.remoteProgress) {
							if (this.debugLogging) {
								FrameworkWrapper.logDebug("SocialGamingBackendGooglePlay(" + this.backend.getModuleIdentifier() + "): Games.Achievements.increment()\n    AchievementID: " + identifier + "\n    Google AchievementID: " + achievement.remoteIdentifier + "\n    NumSteps: " + progress + "\n    NumInterpolatedSteps: " + realProgress + "\n    Thread: " + FrameworkWrapper.getThreadInfo());
							}
							if (this.backend.isAuthorized()) {
								PlayGames.getAchievementsClient(FrameworkWrapper.getActivity()).setSteps(achievement.remoteIdentifier, realProgress);
							}
							// Local and scaled progress are both stored, so the next submission
							// compares against this value.
							achievement.progress = progress;
							achievement.remoteProgress = realProgress;
							// Unlocking follows local progress, so reaching the configured steps
							// unlocks even when scaling rounded the remote value down.
							if (progress >= achievement.steps) {
								achievement.unlocked = true;
								SocialGamingManager.fireOnAchievementUnlocked(this.backend.getModuleIdentifier(), identifier);
								return;
							} else {
								return;
							}
						} else {
							return;
						}
					default:
						return;
				}
			} catch (Exception e) {
				SocialGamingManager.fireOnFailedToSubmitAchievement(this.backend.getModuleIdentifier(), identifier);
				return;
			}
		} else {
			this.pendingSubmissions.add(new PendingSubmission(identifier, progress));
			if (!this.loadRequested) {
				loadAchievements();
			}
			return;
		}
	}

	/**
	 * Does nothing when not signed in; on success the achievements screen is started with the
	 * achievements request code from RequestCodes.
	 */
	void showAchievements() {
		if (this.backend.isAuthorized()) {
			PlayGames.getAchievementsClient(FrameworkWrapper.getActivity()).getAchievementsIntent().addOnSuccessListener(new OnSuccessListener() {
				public void startIntent(Intent intent) {
					RequestCodes requestCodes = RequestCodes.getInstance();
					int requestCode = requestCodes.getAchievementsRequestCode();
					FrameworkWrapper.getActivity().startActivityForResult(intent, requestCode);
				}

				@Override
				public void onSuccess(Object obj) {
					startIntent((Intent)obj);
				}
			});
		}
	}

	/**
	 * Submits the configured step count as local progress, which submitProgress scales to the
	 * remote steps. An unknown identifier throws here, outside the try in submitProgress.
	 */
	void completeAchievement(String identifier) {
		submitProgress(identifier, getAchievement(identifier).steps);
	}
}
