/*
 * Stand-in for the Unity LevelPlay ads SDK (ad service, not rebuilt): called members only.
 * The ad service's side: which ad units fill a load, which placements are capped. Tests set them.
 */
package com.unity3d.mediation;

import java.util.HashSet;

public class AdUnits {
	private static final HashSet<String> sNoFill = new HashSet<String>();
	private static final HashSet<String> sCapped = new HashSet<String>();

	/** Loads of this unit fail (or fill again). */
	public static void setFill(String adUnitId, boolean fill) {
		if (fill) sNoFill.remove(adUnitId); else sNoFill.add(adUnitId);
	}

	public static boolean fills(String adUnitId) {
		return !sNoFill.contains(adUnitId);
	}

	public static void setCapped(String placement, boolean capped) {
		if (capped) sCapped.add(placement); else sCapped.remove(placement);
	}

	public static boolean isCapped(String placement) {
		return sCapped.contains(placement);
	}
}
