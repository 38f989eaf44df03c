package com.hg.framework.manager;

/**
 * A configured achievement with the local and remote view of its progress. The remote values are
 * filled when the service's state is loaded.
 */
public class SocialGamingAchievement {

	/**
	 * DEFAULT and INCREMENTAL are the only types; configuredType is null when the settings named
	 * neither.
	 */
	public enum AchievementType {
		DEFAULT,
		INCREMENTAL,
	}

	public final String localIdentifier;
	public final String remoteIdentifier;
	/** The type from the settings; null when none or an unknown one was given. */
	public final AchievementType configuredType;
	/** Steps to unlock, as the game counts them. */
	public final int steps;
	public AchievementType type;
	public boolean unlocked;
	public int progress;
	public int remoteProgress;
	public int remoteSteps;

	public SocialGamingAchievement(String localIdentifier, String remoteIdentifier, AchievementType type, int steps) {
		this.localIdentifier = localIdentifier;
		this.remoteIdentifier = remoteIdentifier;
		this.configuredType = type;
		this.steps = steps;
		// Starts every achievement in the unloaded state, with remoteSteps equal to the configured
		// steps.
		clear();
	}

	/** Forgets the loaded state. */
	public void clear() {
		this.type = this.configuredType;
		this.unlocked = false;
		this.progress = 0;
		this.remoteProgress = 0;
		// Until the service reports its own count, the remote step count is taken to be the
		// configured one.
		this.remoteSteps = this.steps;
	}
}
