/*
 * Stand-in for the Unity LevelPlay ads SDK (ad service, not rebuilt): called members only.
 */
package com.unity3d.mediation;

public class LevelPlayConfiguration {
}
