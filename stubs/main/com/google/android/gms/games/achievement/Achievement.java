/*
 * Stand-in for Play Games services v2 (sign-in service and the game's server, not rebuilt): called
 * members only.
 * State 0 is unlocked and 1 revealed; type 0 is standard and 1 incremental.
 */
package com.google.android.gms.games.achievement;

public class Achievement {
	public static final int STATE_UNLOCKED = 0;
	public static final int STATE_REVEALED = 1;
	public static final int TYPE_STANDARD = 0;
	public static final int TYPE_INCREMENTAL = 1;

	private final String id;
	private final String name;
	private final int totalSteps;
	private int currentSteps;
	/**
	 * Starts revealed; Play Games also has STATE_HIDDEN (2), which this stub never takes.
	 */
	private int state = STATE_REVEALED;

	/** A total of more than one step makes an incremental achievement. */
	public Achievement(String id, String name, int totalSteps) {
		this.id = id;
		this.name = name;
		this.totalSteps = totalSteps;
	}

	public String getAchievementId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public int getType() {
		return totalSteps > 1 ? TYPE_INCREMENTAL : TYPE_STANDARD;
	}

	public int getState() {
		return state;
	}

	public int getTotalSteps() {
		return totalSteps;
	}

	public int getCurrentSteps() {
		return currentSteps;
	}

	/** Steps only go forward; reaching the total unlocks. */
	public void setSteps(int steps) {
		currentSteps = Math.min(totalSteps, Math.max(currentSteps, steps));
		if (currentSteps >= totalSteps) state = STATE_UNLOCKED;
	}

	public void unlock() {
		currentSteps = totalSteps;
		state = STATE_UNLOCKED;
	}
}
