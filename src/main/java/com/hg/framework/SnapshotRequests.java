/*
 * Wraps the Play Games snapshot calls used for cloud saves. Each request first asks client for a
 * SnapshotsClient bound to the current activity, which it gets only while the given GamesClient is
 * signed in; otherwise the request returns null without starting anything. The returned Tasks are
 * left for the caller to attach listeners to.
 */
package com.hg.framework;

import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotContents;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataBuffer;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import android.content.Intent;

import playservices.GamesClient;

/**
 * The saved game requests of the cloud backend. Each returns null when the shared client is not
 * signed in, so the caller can start the login instead.
 */
class SnapshotRequests {

	private static SnapshotsClient client(GamesClient gamesClient) {
		// A null GamesClient counts the same as a signed-out one.
		return gamesClient != null && gamesClient.isSignedIn() ? PlayGames.getSnapshotsClient(FrameworkWrapper.getActivity()) : null;
	}

	static Task<SnapshotsClient.DataOrConflict<Snapshot>> openSnapshot(GamesClient gamesClient, String fileName, boolean createIfMissing, int conflictPolicy) {
		final SnapshotsClient client = client(gamesClient);
		// The conflict policy is passed straight through; a conflict that the policy leaves
		// unresolved comes back in the task's DataOrConflict result.
		return client == null ? null : client.open(fileName, createIfMissing, conflictPolicy);
	}

	static Task<AnnotatedData<SnapshotMetadataBuffer>> loadSnapshots(GamesClient gamesClient, boolean forceReload) {
		final SnapshotsClient client = client(gamesClient);
		return client == null ? null : client.load(forceReload);
	}

	/** A snapshot whose metadata was never loaded cannot be deleted: the task fails. */
	static Task<String> deleteSnapshot(GamesClient gamesClient, SnapshotMetadata metadata) {
		final SnapshotsClient client = client(gamesClient);
		if (client == null) {
			return null;
		}
		// Signed-in calls always get a Task, so a null return keeps meaning only that sign-in is
		// missing, even when the metadata is absent.
		return metadata == null ? Tasks.<String>forException(new IllegalArgumentException("Snapshot metadata not loaded")) : client.delete(metadata);
	}

	static Task<SnapshotMetadata> commitSnapshot(GamesClient gamesClient, Snapshot snapshot, SnapshotMetadataChange change, byte[] data) {
		final SnapshotsClient client = client(gamesClient);
		if (client == null) {
			return null;
		}
		// The bytes are written into the snapshot's contents first, because commitAndClose sends
		// whatever those contents hold along with the metadata change.
		snapshot.getSnapshotContents().writeBytes(data);
		return client.commitAndClose(snapshot, change);
	}

	static Task<SnapshotsClient.DataOrConflict<Snapshot>> resolveConflict(GamesClient gamesClient, String conflictId, String snapshotId, SnapshotMetadataChange change, SnapshotContents contents) {
		final SnapshotsClient client = client(gamesClient);
		return client == null ? null : client.resolveConflict(conflictId, snapshotId, change, contents);
	}

	static Task<Intent> getSnapshotsIntent(GamesClient gamesClient, String caption, boolean allowAddButton, boolean allowDelete) {
		final SnapshotsClient client = client(gamesClient);
		// DISPLAY_LIMIT_NONE lets the picker list every saved snapshot instead of a capped number.
		return client == null ? null : client.getSelectSnapshotIntent(caption, allowAddButton, allowDelete, SnapshotsClient.DISPLAY_LIMIT_NONE);
	}
}
