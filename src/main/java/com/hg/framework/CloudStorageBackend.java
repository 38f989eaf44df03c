package com.hg.framework;

/**
 * Interface that defines the methods that every CloudStorageBackend backend must be able to handle. 
 * These methods are uniform independent from the platform and type that the backend is running.
 * 
 */
public interface CloudStorageBackend
{

	
	// ========================================================================
	// Initialization 
	// ========================================================================
			
	/**
	 * Initializes the backend so it is ready for communication with the server. Depending on the
	 * concrete system used this may require the creation of a connection and/or quering for system 
	 * capabilities.
	 */
	void init();
	
	/**
	 * Disconnects the backend system and releases any system specific resources.
	 */
	void dispose();

	/**
	 * Checks that cloud services are available to use.
	 * @return TRUE is services are available.
	 */
	boolean isCloudStorageAvailable();
	
	/**
	 * Tries to login on the services.
	 */
	void login();
	
	/**
	 * Logs out off the services.
	 */
	void logout();

	
	// ========================================================================
	// Snapshot Handling
	// ========================================================================
	
	/**
	 * Opens a snapshot with the given name on the cloud and creates a new 
	 * one if necessary.
	 * 
	 * @param snapshotName
	 * 			The name of the snapshot
	 * @param createIfMissing
	 * 			If set to 'true' a new snapshot will be created if the given 
	 * 			snapshot is not found on the server.
	 */
	void openSnapshot(
			final String snapshotName, 
			final boolean createIfMissing);
	
	/**
	 * Deletes the snapshot with the given name.
	 *
	 * @param snapshotName The name of the snapshot.
	 */
	void deleteSnapshot(final String snapshotName);
	
	/**
	 * Updates the specified snapshot with the new content and metadata provided
	 * 
	 * @param snapshotName
	 * 			The name of the snapshot
	 * @param description
	 * 			The description of the snapshot
	 * @param playedTime
	 * 			The played time of the snapshot
	 * @param data
	 * 			A byte array to store along with the snapshot
	 */
	 void saveSnapshot(
			final String snapshotName, 
			final String description,
			final long playedTime, 
			final byte[] data);

	/**
	 * Updates the specified snapshot with the new content, metadata and cover image provided
	 * 
	 * @param coverImage
	 * 			The cover image as PNG or JPEG bytes, or null to keep the current one
	 */
	 void saveSnapshot(
			final String snapshotName, 
			final String description,
			final long playedTime, 
			final byte[] coverImage,
			final byte[] data);
	 
	 /**
	  * Loads all the snapshot the user has in his cloud storage
	  * 
	  * @param reloadFromCloud
	  * 			If TRUE, the elements are reloaded from the cloud, if FALSE they are get locally. 
	  */
	 void loadSnapshots(final boolean reloadFromCloud);
	 
	 /**
	  * Shows an internal UI component to display the loaded snapshots.
	  * .
	  * @param headerText
	  * 			Title to show in the UI
	  * @param enableNewSnapshot
	  * 			If TRUE enables the creation of new snapshots
	  * @param enableExitButton
	  * 			If TRUE enables the exit button
	  */
	 void showSnapshots(
			final String headerText, 
			final boolean enableNewSnapshot, 
			final boolean enableExitButton);
	 
	 /**
	  * Resolves a conflict between the local and the remote snapshot
	  * @param snapshotName
	  * 			The name of the snapshot
	  * @param localName
	  * 			The local name of the snapshot
	  * @param remoteName
	  * 			The remote name of the snapshot
	  * @param playedTime
	  * 			The consistent accross the local and remote snapshot
	  * @param coverImage
	  * 			The consistent cover image accross the local and remote snapshot
	  */
	 void resolveSnapshotConflict(
	    		final String snapshotName,
	    		final String localName,
	    		final String remoteName,
	    		final long playedTime,
	    		final byte[] coverImage);
	 
	 /**
	  * request a cover image for the given snapshot
	  * @param snapshotName
	  * 			The name of the snapshot
	  */
	 void requestCoverImage(final String snapshotName);

	 
}
