/*
 * Stand-in for Play Games services v2 (sign-in service and the game's server, not rebuilt): called
 * members only.
 */
package com.google.android.gms.games.snapshot;

import java.util.List;

public class SnapshotMetadataBuffer {
	private final List<SnapshotMetadata> entries;

	public SnapshotMetadataBuffer(List<SnapshotMetadata> entries) {
		this.entries = entries;
	}

	public int getCount() {
		return entries.size();
	}

	public SnapshotMetadata get(int index) {
		return entries.get(index);
	}

	/**
	 * Empty here; in Play services, release frees the buffer's data.
	 */
	public void release() {
	}
}
