/*
 * Shares one LevelPlay SDK start among callers. The first init starts the SDK, later callers are
 * queued while it runs, and after a success the configuration is cached and given straight to each
 * new caller. After a failure the queued listeners are told and the starting flag is cleared, so
 * the next init starts again.
 */
package com.hg.framework;

import com.unity3d.mediation.LevelPlay;
import com.unity3d.mediation.LevelPlayConfiguration;
import com.unity3d.mediation.LevelPlayInitError;
import com.unity3d.mediation.LevelPlayInitListener;
import com.unity3d.mediation.LevelPlayInitRequest;

import java.util.ArrayList;

/**
 * Starts the LevelPlay SDK once for the app, for all Unity backends. Every listener is told the
 * outcome; after a failure the next init starts the SDK again.
 */
public class LevelPlayBase {

	private static final ArrayList<LevelPlayInitListener> sListeners = new ArrayList<LevelPlayInitListener>();
	private static boolean sStarting = false;
	private static LevelPlayConfiguration sConfiguration = null;

	public static void init(String gameId, LevelPlayInitListener listener) {
		if (sConfiguration != null) {
			listener.onInitSuccess(sConfiguration);
			return;
		}
		sListeners.add(listener);
		// A start is already running, so this listener only waits, and this call's gameId is not
		// used.
		if (sStarting) {
			return;
		}
		sStarting = true;
		LevelPlay.init(FrameworkWrapper.getActivity(), new LevelPlayInitRequest.Builder(gameId).build(), new LevelPlayInitListener() {
			@Override
			public void onInitSuccess(LevelPlayConfiguration configuration) {
				sConfiguration = configuration;
				for (LevelPlayInitListener waiting : takeListeners()) {
					waiting.onInitSuccess(configuration);
				}
			}

			@Override
			public void onInitFailed(LevelPlayInitError error) {
				for (LevelPlayInitListener waiting : takeListeners()) {
					waiting.onInitFailed(error);
				}
			}
		});
	}

	private static ArrayList<LevelPlayInitListener> takeListeners() {
		// The copy is taken before clearing, so a listener that calls init again adds to the new
		// list and not to the one being walked; sStarting is reset after both success and failure.
		final ArrayList<LevelPlayInitListener> listeners = new ArrayList<LevelPlayInitListener>(sListeners);
		sListeners.clear();
		sStarting = false;
		return listeners;
	}
}
