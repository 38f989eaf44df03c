/*
 * Stand-in for the Unity LevelPlay ads SDK (ad service, not rebuilt): called members only.
 */
package com.unity3d.mediation;

public class LevelPlayConfiguration {
	private final String appKey;

	public LevelPlayConfiguration(String appKey) {
		this.appKey = appKey;
	}

	public String getAppKey() {
		return appKey;
	}
}
