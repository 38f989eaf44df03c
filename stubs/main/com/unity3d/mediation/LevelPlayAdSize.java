/*
 * Stand-in for the Unity LevelPlay ads SDK (ad service, not rebuilt): called members only.
 * The adaptive banner size: the screen's width in dp, 50 dp high (90 dp on screens 728 dp wide).
 */
package com.unity3d.mediation;

import android.content.Context;
import android.util.DisplayMetrics;

public class LevelPlayAdSize {
	private final int width;
	private final int height;

	private LevelPlayAdSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public static LevelPlayAdSize createAdaptiveAdSize(Context context) {
		final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		final int width = (int) (metrics.widthPixels / metrics.density);
		return new LevelPlayAdSize(width, width >= 728 ? 90 : 50);
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
