/*
 * Stand-in for Play Games services v2 (sign-in service and the game's server, not rebuilt): called
 * members only.
 * The server side, kept in this process: the local player who signs in, scores by leaderboard and
 * player, the achievements a test defines with their steps and state, and saved games by unique
 * name with their metadata and contents.
 */
package com.google.android.gms.games;

import android.graphics.Bitmap;
import android.net.Uri;

import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotContents;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;

import java.util.LinkedHashMap;
import java.util.Map;

public class PlayGamesServer {
	public static final Player LOCAL_PLAYER = new Player("player-local", "Local Player");
	static final Map<String, Map<Player, Long>> sScores = new LinkedHashMap<String, Map<Player, Long>>();
	static final Map<String, Achievement> sAchievements = new LinkedHashMap<String, Achievement>();
	static final Map<String, SnapshotMetadata> sSnapshots = new LinkedHashMap<String, SnapshotMetadata>();
	static final Map<String, byte[]> sSnapshotData = new LinkedHashMap<String, byte[]>();
	static final Map<String, Snapshot> sConflicts = new LinkedHashMap<String, Snapshot>();
	static final Map<String, SnapshotsClient.SnapshotConflict> sOpenConflicts = new LinkedHashMap<String, SnapshotsClient.SnapshotConflict>();
	private static final Map<Uri, Bitmap> sCovers = new LinkedHashMap<Uri, Bitmap>();
	private static int sNextId = 1;
	private static long sClock = 1000;
	static boolean sSignInAllowed = true;
	static boolean sSignedIn;
	static boolean sOffline;

	/** Test hook: another player's score on a leaderboard. */
	public static void addScore(String leaderboardId, Player player, long score) {
		Map<Player, Long> scores = sScores.get(leaderboardId);
		if (scores == null) sScores.put(leaderboardId, scores = new LinkedHashMap<Player, Long>());
		final Long best = scores.get(player);
		if (best == null || best < score) scores.put(player, score);
	}

	public static Long getScore(String leaderboardId, Player player) {
		final Map<Player, Long> scores = sScores.get(leaderboardId);
		return scores == null ? null : scores.get(player);
	}

	/** Test hook: an achievement as set up for the game, locked and without steps. */
	public static void defineAchievement(String id, String name, int totalSteps) {
		sAchievements.put(id, new Achievement(id, name, totalSteps));
	}

	public static Achievement getAchievement(String id) {
		return sAchievements.get(id);
	}

	/** Test hook: the user refuses (false) or accepts (true) to sign in. */
	public static void setSignInAllowed(boolean allowed) {
		sSignInAllowed = allowed;
	}

	/** Test hook: the network is down (true) or back (false). */
	public static void setOffline(boolean offline) {
		sOffline = offline;
	}

	static int nextId() {
		return sNextId++;
	}

	static SnapshotMetadata store(SnapshotMetadata metadata, byte[] data) {
		sSnapshots.put(metadata.getUniqueName(), metadata);
		sSnapshotData.put(metadata.getUniqueName(), data);
		return metadata;
	}

	/** A save: the change applies to what the server holds, and the save is the newest. */
	static SnapshotMetadata commit(SnapshotMetadata metadata, SnapshotMetadataChange change, byte[] data) {
		final SnapshotMetadata old = sSnapshots.containsKey(metadata.getUniqueName()) ? sSnapshots.get(metadata.getUniqueName()) : metadata;
		Uri cover = old.getCoverImageUri();
		if (change.coverImage != null) {
			cover = Uri.parse("content://com.google.android.gms.games/snapshots/" + old.getSnapshotId() + "/cover/" + sClock);
			sCovers.put(cover, change.coverImage);
		}
		return store(new SnapshotMetadata(old.getSnapshotId(), old.getUniqueName(),
				change.description != null ? change.description : old.getDescription(),
				change.playedTimeMillis != null ? change.playedTimeMillis : old.getPlayedTime(), ++sClock, cover), data);
	}

	public static Bitmap getCoverImage(Uri uri) {
		return sCovers.get(uri);
	}

	/** Test hook: another device saved this snapshot too, with the given data, so the next open or resolve conflicts. */
	public static void causeConflict(String uniqueName, String description, long playedTimeMillis, byte[] data) {
		final SnapshotMetadata server = sSnapshots.get(uniqueName);
		sConflicts.put(uniqueName, new Snapshot(new SnapshotMetadata(server.getSnapshotId(), uniqueName, description, playedTimeMillis, ++sClock, null),
				new SnapshotContents(data)));
	}

	/** Test hook: no saved games. */
	public static void clearSnapshots() {
		sSnapshots.clear();
		sSnapshotData.clear();
		sConflicts.clear();
	}

	public static SnapshotMetadata getSnapshot(String uniqueName) {
		return sSnapshots.get(uniqueName);
	}

	public static byte[] getSnapshotData(String uniqueName) {
		return sSnapshotData.get(uniqueName);
	}
}
