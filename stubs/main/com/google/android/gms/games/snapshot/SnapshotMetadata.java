/*
 * Stand-in for Play Games services v2 (sign-in service and the game's server, not rebuilt): called
 * members only.
 * The service gives every snapshot an id of its own, apart from the unique name the game chose.
 */
package com.google.android.gms.games.snapshot;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

public class SnapshotMetadata implements Parcelable {
	private final String snapshotId;
	private final String uniqueName;
	private final String description;
	private final long playedTime;
	private final long lastModified;
	private final Uri coverImageUri;

	public SnapshotMetadata(String snapshotId, String uniqueName, String description, long playedTime, long lastModified, Uri coverImageUri) {
		this.snapshotId = snapshotId;
		this.uniqueName = uniqueName;
		this.description = description;
		this.playedTime = playedTime;
		this.lastModified = lastModified;
		this.coverImageUri = coverImageUri;
	}

	public String getSnapshotId() {
		return snapshotId;
	}

	public String getUniqueName() {
		return uniqueName;
	}

	public String getDescription() {
		return description;
	}

	public long getPlayedTime() {
		return playedTime;
	}

	public long getLastModifiedTimestamp() {
		return lastModified;
	}

	public Uri getCoverImageUri() {
		return coverImageUri;
	}

	/** The metadata is immutable already. */
	public SnapshotMetadata freeze() {
		return this;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The cover image URI is not written, and with no CREATOR the parcel cannot be read back.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(snapshotId);
		dest.writeString(uniqueName);
		dest.writeString(description);
		dest.writeLong(playedTime);
		dest.writeLong(lastModified);
	}
}
