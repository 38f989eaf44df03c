/*
 * Stand-in for Play Games services v2 (sign-in service and the game's server, not rebuilt): called
 * members only.
 */
package com.google.android.gms.games.snapshot;

import android.graphics.Bitmap;

public class SnapshotMetadataChange {
	/**
	 * This stub exposes public fields; the Play Games class offers getters such as getDescription
	 * instead.
	 */
	public final String description;
	public final Long playedTimeMillis;
	public final Bitmap coverImage;

	private SnapshotMetadataChange(String description, Long playedTimeMillis, Bitmap coverImage) {
		this.description = description;
		this.playedTimeMillis = playedTimeMillis;
		this.coverImage = coverImage;
	}

	public static class Builder {
		private String description;
		private Long playedTimeMillis;
		private Bitmap coverImage;

		public Builder setDescription(String description) {
			this.description = description;
			return this;
		}

		public Builder setPlayedTimeMillis(long playedTimeMillis) {
			this.playedTimeMillis = playedTimeMillis;
			return this;
		}

		public Builder setCoverImage(Bitmap coverImage) {
			this.coverImage = coverImage;
			return this;
		}

		public SnapshotMetadataChange build() {
			return new SnapshotMetadataChange(description, playedTimeMillis, coverImage);
		}
	}
}
