/*
 * Stand-in for the Unity LevelPlay ads SDK (ad service, not rebuilt): called members only.
 */
package com.unity3d.mediation;

public interface LevelPlayInitListener {
	void onInitFailed(LevelPlayInitError error);

	void onInitSuccess(LevelPlayConfiguration configuration);
}
