/*
 * Stand-in for Play Games services v2 (sign-in service and the game's server, not rebuilt): called
 * members only.
 */
package com.google.android.gms.games.snapshot;

import java.io.IOException;

public class SnapshotContents {
	private byte[] bytes;

	public SnapshotContents(byte[] bytes) {
		this.bytes = bytes.clone();
	}

	public byte[] readFully() throws IOException {
		return bytes.clone();
	}

	/**
	 * Always succeeds here; Play Games refuses writes once the contents are closed.
	 */
	public boolean writeBytes(byte[] content) {
		bytes = content.clone();
		return true;
	}
}
