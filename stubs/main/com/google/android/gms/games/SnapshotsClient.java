/*
 * Stand-in for Play Games services v2 (sign-in service and the game's server, not rebuilt): called
 * members only.
 * Saved games live in PlayGamesServer by unique name. A conflict that a test caused is returned on
 * the next open whatever the resolution policy, as the service does when it cannot pick a side;
 * resolving it needs its conflict id and the id of the snapshot in conflict, and gives a further
 * conflict when a test caused another one meanwhile. While the server is offline, requests fail.
 */
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotContents;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataBuffer;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;

public class SnapshotsClient {
	public static final int DISPLAY_LIMIT_NONE = -1;

	public static class DataOrConflict<T> {
		private final T data;
		private final SnapshotConflict conflict;

		DataOrConflict(T data, SnapshotConflict conflict) {
			this.data = data;
			this.conflict = conflict;
		}

		public boolean isConflict() {
			return conflict != null;
		}

		public T getData() {
			return data;
		}

		public SnapshotConflict getConflict() {
			return conflict;
		}
	}

	public static class SnapshotConflict {
		private final String conflictId;
		private final Snapshot snapshot;
		private final Snapshot conflictingSnapshot;
		private final SnapshotContents resolution;

		SnapshotConflict(String conflictId, Snapshot snapshot, Snapshot conflictingSnapshot) {
			this.conflictId = conflictId;
			this.snapshot = snapshot;
			this.conflictingSnapshot = conflictingSnapshot;
			this.resolution = new SnapshotContents(new byte[0]);
		}

		public String getConflictId() {
			return conflictId;
		}

		/** The version the server holds. */
		public Snapshot getSnapshot() {
			return snapshot;
		}

		/** The version that was written on this device. */
		public Snapshot getConflictingSnapshot() {
			return conflictingSnapshot;
		}

		public SnapshotContents getResolutionSnapshotContents() {
			return resolution;
		}
	}

	private static <T> Task<T> notSignedIn() {
		return Tasks.forException(new IllegalStateException("Not signed in"));
	}

	private static Task<DataOrConflict<Snapshot>> conflict(SnapshotMetadata metadata, Snapshot local) {
		final SnapshotConflict conflict = new SnapshotConflict("conflict-" + PlayGamesServer.nextId(), open(metadata), local);
		PlayGamesServer.sOpenConflicts.put(conflict.getConflictId(), conflict);
		return Tasks.forResult(new DataOrConflict<Snapshot>(null, conflict));
	}

	private static Snapshot open(SnapshotMetadata metadata) {
		return new Snapshot(metadata, new SnapshotContents(PlayGamesServer.sSnapshotData.get(metadata.getUniqueName())));
	}

	public Task<DataOrConflict<Snapshot>> open(String fileName, boolean createIfNotFound, int conflictPolicy) {
		if (!PlayGamesServer.sSignedIn) return notSignedIn();
		SnapshotMetadata metadata = PlayGamesServer.sSnapshots.get(fileName);
		if (metadata == null) {
			if (!createIfNotFound) return Tasks.forException(new IllegalArgumentException("Snapshot not found: " + fileName));
			metadata = PlayGamesServer.store(new SnapshotMetadata("snapshot-" + PlayGamesServer.nextId(), fileName, "", 0, 0, null), new byte[0]);
		}
		final Snapshot local = PlayGamesServer.sConflicts.get(fileName);
		if (local != null) return conflict(metadata, local);
		return Tasks.forResult(new DataOrConflict<Snapshot>(open(metadata), null));
	}

	public Task<DataOrConflict<Snapshot>> resolveConflict(String conflictId, String snapshotId, SnapshotMetadataChange change, SnapshotContents contents) {
		if (!PlayGamesServer.sSignedIn) return notSignedIn();
		if (PlayGamesServer.sOffline) return Tasks.forException(new java.io.IOException("Network error"));
		final SnapshotConflict conflict = PlayGamesServer.sOpenConflicts.get(conflictId);
		if (conflict == null) return Tasks.forException(new IllegalArgumentException("Unknown conflict: " + conflictId));
		final SnapshotMetadata server = conflict.getSnapshot().getMetadata();
		if (!server.getSnapshotId().equals(snapshotId)) return Tasks.forException(new IllegalArgumentException("Snapshot " + snapshotId + " is not in conflict " + conflictId));
		PlayGamesServer.sOpenConflicts.remove(conflictId);
		final Snapshot newer = PlayGamesServer.sConflicts.get(server.getUniqueName());
		if (newer != conflict.getConflictingSnapshot()) return conflict(server, newer);
		PlayGamesServer.sConflicts.remove(server.getUniqueName());
		final SnapshotMetadata resolved = PlayGamesServer.commit(server, change, readFully(contents));
		return Tasks.forResult(new DataOrConflict<Snapshot>(open(resolved), null));
	}

	private static byte[] readFully(SnapshotContents contents) {
		try {
			return contents.readFully();
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public Task<SnapshotMetadata> commitAndClose(Snapshot snapshot, SnapshotMetadataChange change) {
		if (!PlayGamesServer.sSignedIn) return notSignedIn();
		return Tasks.forResult(PlayGamesServer.commit(snapshot.getMetadata(), change, readFully(snapshot.getSnapshotContents())));
	}

	/**
	 * forceReload is ignored in this stub; the library uses it to skip its local cache.
	 */
	public Task<AnnotatedData<SnapshotMetadataBuffer>> load(boolean forceReload) {
		if (!PlayGamesServer.sSignedIn) return notSignedIn();
		return Tasks.forResult(new AnnotatedData<SnapshotMetadataBuffer>(new SnapshotMetadataBuffer(new ArrayList<SnapshotMetadata>(PlayGamesServer.sSnapshots.values()))));
	}

	public Task<String> delete(SnapshotMetadata metadata) {
		if (!PlayGamesServer.sSignedIn) return notSignedIn();
		if (PlayGamesServer.sSnapshots.remove(metadata.getUniqueName()) == null) return Tasks.forException(new IllegalArgumentException("Snapshot not found"));
		PlayGamesServer.sSnapshotData.remove(metadata.getUniqueName());
		return Tasks.forResult(metadata.getSnapshotId());
	}

	public Task<Intent> getSelectSnapshotIntent(String title, boolean allowAddButton, boolean allowDelete, int maxSnapshots) {
		// Only the title reaches the intent in this stub; the library also passes the add and
		// delete options and the snapshot limit to its picker.
		return Tasks.forResult(new Intent("com.google.android.gms.games.SHOW_SELECT_SNAPSHOT").putExtra("title", title));
	}
}
