/*
 * Connects a game's cloud save layer to Google Play Games saved games. Each request goes through
 * SnapshotRequests with the shared games client, and each result comes back as a
 * CloudStorageManager event tagged with the backend name. init() must run before any request,
 * because it fetches the games client and the activity request code that the other methods use;
 * dispose() releases both. Open snapshots, pending conflict data and loaded metadata are kept in
 * four maps keyed by the name the game uses, and a successful sign-out clears them all. Every
 * request site that gets no task back calls login() instead of reporting a result.
 */
package com.hg.framework;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.google.android.gms.common.images.ImageManager;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotContents;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataBuffer;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.hg.framework.manager.CloudStorageManager;
import playservices.GamesClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Receives sign-in callbacks as a GamesClient connection listener and the saved-games picker
 * result as an activity result listener; init() makes both registrations.
 */
public class CloudStorageBackendGooglePlay implements CloudStorageBackend, GamesClient.ConnectionListener, IActivityResultListener {
	
	private String backendName;
	/**
	 * Code handed out by PluginRegistry in init(); showSnapshots starts the picker with it so that
	 * the picker's result reaches onActivityResult.
	 */
	private int requestCode;
	private boolean debugLogs;
	/**
	 * Set by init() and cleared by dispose(). While it is null, isClientReady() returns false and
	 * login() reports a login failure.
	 */
	private GamesClient gamesClient = null;
	/**
	 * Maps the file name of a snapshot whose open ended in a conflict to the id of the snapshot in
	 * that conflict. openSnapshot and resolveSnapshotConflict write it, and an entry is removed
	 * once a resolution succeeds.
	 */
	private HashMap conflictSnapshotIds = new HashMap();
	/**
	 * Uses the same keys as conflictSnapshotIds and holds the resolution contents that the next
	 * resolveSnapshotConflict call writes the chosen bytes into.
	 */
	private HashMap resolutionContents = new HashMap();
	/**
	 * Open snapshots by name. saveSnapshot commits only a snapshot found here and removes it after
	 * a successful commit, so each save needs a fresh openSnapshot first.
	 */
	private HashMap snapshots = new HashMap();
	/**
	 * Frozen metadata keyed by unique name, filled by loadSnapshots. requestCoverImage reads the
	 * cover URI from it, and deleteSnapshot takes out the entry it deletes.
	 */
	private HashMap metadataCache = new HashMap();
		
	/**
	 * Reads the debug flag and two opt-in flags from the properties. This constructor only ever
	 * sets the static RequestCodes flags to true, so any backend that asks for an API leaves it
	 * requested.
	 */
	public CloudStorageBackendGooglePlay(String backendName, HashMap<String, String> properties) {
		this.backendName = backendName;
		this.debugLogs = FrameworkWrapper.getBooleanProperty("googleplay.debug.logs", properties, false);
		if (FrameworkWrapper.getBooleanProperty("googleplay.request.game.api", properties, false)) {
			RequestCodes.requestGameApi = true;
		}
		if (FrameworkWrapper.getBooleanProperty("googleplay.request.cloud.api", properties, false)) {
			RequestCodes.requestCloudApi = true;
		}
	}
	
	/**
	 * Ready means init() has supplied a client and that client reports a signed-in user.
	 */
	private boolean isClientReady() {
		return ((gamesClient != null) && (gamesClient.isSignedIn()));
	}
	
	/**
	 * Reports both sides of a conflict, in order: the conflicting snapshot as local data, the
	 * snapshot from getSnapshot as remote data, then the conflict event itself. The game therefore
	 * holds both copies before it is asked to choose. Played time goes from milliseconds to
	 * seconds, so 125000 becomes 125. A side whose contents can't be read is still reported, with
	 * null bytes.
	 */
	private void handleSnapshotConflict(SnapshotsClient.SnapshotConflict conflict, final String snapshotId) {
		String id = conflict.getConflictId();
		byte[] bytes = null;
		
		Snapshot snapshot = conflict.getConflictingSnapshot();
		SnapshotMetadata metadata = snapshot.getMetadata();
		
		String description = metadata.getDescription();
		long duration = metadata.getPlayedTime();
		long lastModified = metadata.getLastModifiedTimestamp();
		
		try {
			bytes = snapshot.getSnapshotContents().readFully();
		} catch (IOException e) {
			FrameworkWrapper.logError("    Failed to load local snapshot data");
		} catch (NullPointerException e) {
			FrameworkWrapper.logError("    Failed to load local snapshot data:" + e.getMessage());
		}
		CloudStorageManager.fireCreateNativeConflictDataLocal(backendName, id, snapshotId, description, duration / 1000L, lastModified, bytes);
		
		snapshot = conflict.getSnapshot();
		metadata = snapshot.getMetadata();	
		description = metadata.getDescription();
		duration = metadata.getPlayedTime();
		lastModified = metadata.getLastModifiedTimestamp();
		
		try {
			bytes = snapshot.getSnapshotContents().readFully();
		} catch (IOException e) {
			// Reset here so that a failed read of the second side doesn't resend the bytes still
			// held from the first read.
			bytes = null;
			FrameworkWrapper.logError("    Failed to load local snapshot data");
		} catch (NullPointerException e) {
			bytes = null;
			FrameworkWrapper.logError("exeption: " + e.getMessage());
		}
		CloudStorageManager.fireCreateNativeConflictDataRemote(backendName, id, snapshotId, description, duration / 1000L, lastModified, bytes);

		CloudStorageManager.fireOnOpenSnapshotConflict(backendName, snapshotId, conflict.getConflictId());
	}
	
	/**
	 * Used when openSnapshot was asked to create the snapshot. Instead of asking the game, it
	 * settles the conflict at once with empty contents, an empty description and zero played time,
	 * giving a blank snapshot. If that resolution raises a further conflict, this method is called
	 * again. On success the snapshot is stored under its unique name and reported as opened.
	 */
	private void resolveSnapshotCreateConflict(final SnapshotsClient.SnapshotConflict conflict) {
		final String snapshotId = conflict.getSnapshot().getMetadata().getSnapshotId();
		// The game knows the snapshot by its unique name, as openSnapshot reports it.
		final String snapshotName = conflict.getSnapshot().getMetadata().getUniqueName();
		String conflictId = conflict.getConflictId();

		byte[] bytes = new byte[0];
		// The resolution contents are overwritten with zero bytes before the conflict is resolved.
		SnapshotContents contents = conflict.getResolutionSnapshotContents();
		contents.writeBytes(bytes);

		SnapshotMetadataChange.Builder builder = new SnapshotMetadataChange.Builder();
		builder.setDescription("");
		builder.setPlayedTimeMillis(0);		
		SnapshotMetadataChange change = builder.build();
		
		Task task = SnapshotRequests.resolveConflict(gamesClient, conflictId, snapshotId, change, contents);
		
		// With no task, sign-in is started instead, and the game gets no open event for this
		// snapshot.
		if (task == null) {
			login();
			return;
		}

		task.addOnFailureListener(new OnFailureListener() {
			@Override
			public void onFailure(Exception exception) {
				CloudStorageManager.fireOnOpenSnapshotFailure(backendName, snapshotName);
			}
		});
		
		task.addOnCompleteListener(new OnCompleteListener() {
			@Override
			public void onComplete(Task result) {
				if (debugLogs) {
					FrameworkWrapper.logDebug("CloudStorageBackendGooglePlay(" + backendName + "): resolveSnapshotCreateConflict()\n" + 
							"    Thread: " + FrameworkWrapper.getThreadInfo());
				}

				// A failed task has no result to read; the failure listener above reports it.
				if (!result.isSuccessful()) {
					return;
				}

				try {
					// The resolved snapshot, not the one that was in conflict, is reported and kept.
					Snapshot snapshot = (Snapshot) ((SnapshotsClient.DataOrConflict) result.getResult()).getData();
					
					// Each further conflict is resolved the same blank way, by recursion from this
					// listener.
					if (((SnapshotsClient.DataOrConflict)result.getResult()).isConflict()) {
	                    resolveSnapshotCreateConflict(((SnapshotsClient.DataOrConflict)result.getResult()).getConflict());
					} else {
						snapshots.put(snapshotName, snapshot);
						
		                byte[] bytes = snapshot.getSnapshotContents().readFully();
		                
		                CloudStorageManager.fireCreateNativeSnapshot(
	                    		backendName, snapshot.getMetadata().getUniqueName(), snapshot.getMetadata().getDescription(), 
	                    		snapshot.getMetadata().getPlayedTime() / 1000L, snapshot.getMetadata().getLastModifiedTimestamp(), 
	                    		bytes
	                    );
		                
		                // The third argument is always true here. openSnapshot passes the same
		                // value when a forced open returns no bytes.
		                CloudStorageManager.fireOnOpenSnapshotSuccess(backendName, snapshotName, true);
					}
				} catch (IOException e) {
					CloudStorageManager.fireOnOpenSnapshotFailure(backendName, snapshotName);
				}								
			}
		});
	}

	/**
	 * Drops the cached metadata and the open snapshot for the name, then requests the delete and
	 * reports success or failure from the task.
	 */
	@Override
	public void deleteSnapshot(final String snapshotId) {
		if (debugLogs) {
			FrameworkWrapper.logDebug("CloudStorageBackendGooglePlay(" + backendName + "): deleteSnapshot()\n" + 
					"    SnapshotIdentifier: " + snapshotId + "\n" +
					"    Thread: " + FrameworkWrapper.getThreadInfo());
		}

		// The metadata is taken out of the cache because the delete request needs it. A name that
		// loadSnapshots never stored passes null metadata on to SnapshotRequests.
		SnapshotMetadata metadata = (SnapshotMetadata) metadataCache.remove(snapshotId);	
		// Removing the open snapshot stops a later saveSnapshot from committing to a deleted
		// entry.
		snapshots.remove(snapshotId);
		
		Task task = SnapshotRequests.deleteSnapshot(gamesClient, metadata);
		
		if (task == null) {
			login();
			return;
		}

		task.addOnCompleteListener(new OnCompleteListener() {
			@Override
			public void onComplete(Task result) {
				if (debugLogs) {
					FrameworkWrapper.logDebug("CloudStorageBackendGooglePlay(" + backendName + "): deleteSnapshot()\n" + 
							"    isSuccessful: " + result.isSuccessful() + "\n" +
							"    Thread: " + FrameworkWrapper.getThreadInfo());
				}

				if (result.isSuccessful()) {
					CloudStorageManager.fireOnDeleteSnapshotSuccess(backendName, snapshotId);
				} else {
					CloudStorageManager.fireOnDeleteSnapshotFailure(backendName, snapshotId);
				}								
			}
		});				
	}

	@Override
	public void dispose() {
		// Undoes init(): the request code is released and this listener leaves the client
		// provider. With the client cleared, login() reports a login failure.
		PluginRegistry.unregisterActivityResultListener(requestCode);
		RequestCodes.getGamesClientProvider().unregisterListener(this);
		gamesClient = null;
	}

	@Override
	public void init() {
		// Both values must be set before any request: gamesClient is used by every call, and
		// requestCode by showSnapshots.
		gamesClient = RequestCodes.getGamesClientProvider().registerListener(this);
		requestCode = PluginRegistry.registerActivityResultListener(CloudStorageBackendGooglePlay.this);		
	}

	@Override
	public boolean isCloudStorageAvailable() {
		return isClientReady();
	}

	@Override
	public void loadSnapshots(boolean forceReload) {
		if (debugLogs) {
			FrameworkWrapper.logDebug("CloudStorageBackendGooglePlay(" + backendName + "): loadSnapshots()\n" + 
					"    Force reload: " + (forceReload ? "true" : "false") + "\n" +
					"    Thread: " + FrameworkWrapper.getThreadInfo());
		}

		// forceReload is passed through unchanged to the request.
		Task task = SnapshotRequests.loadSnapshots(gamesClient, forceReload);
		
		if (task == null) {
			login();
			return;
		}

		// Tied to the current activity, so the Tasks API removes this listener when that activity
		// stops.
		task.addOnCompleteListener(FrameworkWrapper.getActivity(), new OnCompleteListener() {
			@Override
			public void onComplete(Task result) {
				if (result.isSuccessful()) {
					SnapshotMetadataBuffer buffer = (SnapshotMetadataBuffer) ((AnnotatedData)result.getResult()).get();
			    	ArrayList ids = new ArrayList();
					
					int n = buffer.getCount();

					for (int i = 0; i < n; i++) {
						SnapshotMetadata metadata = buffer.get(i);
						// Every loaded name goes into the id list, even when its metadata is not
						// newer than the cached entry.
						ids.add(metadata.getUniqueName());
						
						if (debugLogs) {
							FrameworkWrapper.logDebug("CloudStorageBackendGooglePlay(" + backendName + "): onSnapshotsLoaded()\n" + 
									"    ID: " + metadata.getSnapshotId() + "\n" +
									"    Name: " + metadata.getUniqueName() + "\n" +
									"    Description: " + metadata.getDescription() + "\n" +
									"    Playtime: " + metadata.getPlayedTime() + "\n" +
									"    Last Modified: " + metadata.getLastModifiedTimestamp() + "\n" +
									"    Cover Image URL: " + metadata.getCoverImageUri());
						}
						
						// Only an entry at least as new as the cached one replaces it and is
						// reported. With a cached timestamp of 2000, a loaded 1500 is skipped,
						// while 2000 or 2500 replaces it.
						SnapshotMetadata oldMetadata = (SnapshotMetadata) metadataCache.get(metadata.getUniqueName());
						
						if (oldMetadata == null || oldMetadata.getLastModifiedTimestamp() <= metadata.getLastModifiedTimestamp()) {
							// freeze() keeps a copy that stays usable after buffer.release()
							// below.
							metadataCache.put(metadata.getUniqueName(), (SnapshotMetadata) metadata.freeze());
						
							// No bytes are sent with this event; contents arrive only when the
							// snapshot is opened.
							CloudStorageManager.fireCreateNativeSnapshot(
						    		backendName, metadata.getUniqueName(), metadata.getDescription(), 
						    		metadata.getPlayedTime() / 1000L, metadata.getLastModifiedTimestamp(), 
						    		null
						    );
						}
					}
					
					// Released only after the loop, once every entry has been read or copied.
					buffer.release();
					
					String[] snapshotIds = (String[]) ids.toArray(new String[ids.size()]);
					
					CloudStorageManager.fireOnLoadSnapshotsSuccess(backendName, snapshotIds);				
				} else {
					CloudStorageManager.fireOnLoadSnapshotsFailure(backendName);
				}				
			}
		});
	}

	@Override
	public void login() {
		// Without a client there is nothing to sign in with, so the failure is reported at once.
		if (gamesClient != null) {
			gamesClient.signIn();
		} else {
			CloudStorageManager.fireOnLoginFailure(backendName);
		}
	}

	@Override
	public void logout() {
	}

	@Override
	public void onActivityResult(int req, int resp, Intent intent) {
		// The UI-closed event fires first for every result delivered here, whether the user picked
		// a snapshot, cancelled, or the result carried no data.
		CloudStorageManager.fireOnSnapshotUIClosed(backendName);

		if (resp == Activity.RESULT_OK && intent != null) { 
		    // A picked snapshot arrives as parcelled metadata. It is reported without contents,
		    // then reported as selected.
		    if (intent.hasExtra("com.google.android.gms.games.SNAPSHOT_METADATA")) {
		        SnapshotMetadata metadata = (SnapshotMetadata) intent.getParcelableExtra("com.google.android.gms.games.SNAPSHOT_METADATA");
		        
		        if (metadata == null) {
		        	return;
		        }
		        
		        CloudStorageManager.fireCreateNativeSnapshot(
	        		backendName, metadata.getUniqueName(), metadata.getDescription(), 
	        		metadata.getPlayedTime() / 1000L, metadata.getLastModifiedTimestamp(), 
	        		null
	        	);
		         
		        CloudStorageManager.fireOnSnapshotSelected(backendName, metadata.getUniqueName(), false);
		    } else if (intent.hasExtra("com.google.android.gms.games.SNAPSHOT_NEW")) {
		    	// Creating a new snapshot from the UI is not handled.
		    }
		}
	}

	@Override
	public void onPlayServicesWillStop() {
	}

	@Override
	public void onSignInFailed() {
		CloudStorageManager.fireOnLoginFailure(backendName);
	}

	@Override
	public void onSignInSuccessful() {
		CloudStorageManager.fireOnLoginSuccess(backendName);
	}

	/**
	 * Clears all per-user state, so that no snapshot, conflict or metadata from the previous
	 * account is reused.
	 */
	public void onSignOutSuccessful() {
		conflictSnapshotIds.clear();
		resolutionContents.clear();
		snapshots.clear();
		metadataCache.clear();
	}

	/**
	 * Opens the named snapshot, or with forceCreate creates it. The continuation sorts the result
	 * into a conflict, a loaded snapshot or a failure. A loaded snapshot is kept under the file
	 * name so that saveSnapshot can commit to it.
	 */
	@Override
	public void openSnapshot(final String fileName, final boolean forceCreate) {
		if (debugLogs) {
			FrameworkWrapper.logDebug("CloudStorageBackendGooglePlay(" + backendName + "): loadSnapshot()\n" + 
					"    FileName: " + fileName + "\n" +
					"    CreateIfNotExists: " + (forceCreate ? "true" : "false") + "\n" +
					"    Thread: " + FrameworkWrapper.getThreadInfo());
		}
		
		Task task = SnapshotRequests.openSnapshot(gamesClient, fileName, forceCreate, 3);
		
		if (task == null) {
			login();
			return;
		}
		
		// Sends the failure event when the open task fails outright.
		task.addOnFailureListener(new OnFailureListener() {
			@Override
			public void onFailure(Exception exception) {
				
				if (debugLogs) {
					FrameworkWrapper.logDebug("CloudStorageBackendGooglePlay(" + backendName + "): openSnapshot()\n" +
							"    on Failure: " + exception.getMessage());
				}
					
				CloudStorageManager.fireOnOpenSnapshotFailure(backendName, fileName);
				}
		});
		
		task.addOnCompleteListener(new OnCompleteListener() {
			@Override
			public void onComplete(Task result) {
				
				if (debugLogs) {
					FrameworkWrapper.logDebug("CloudStorageBackendGooglePlay(" + backendName + "): openSnapshot()\n" +
							"    onComplete: ");
				}
				
			}
		});
		
		task.continueWith(new Continuation() {
			@Override
			public byte[] then(Task result) {
				byte[] bytes = null;
				
				if (((SnapshotsClient.DataOrConflict)result.getResult()).isConflict()) {
                    SnapshotsClient.SnapshotConflict conflict = ((SnapshotsClient.DataOrConflict)result.getResult()).getConflict();
                    
                    // A forced create settles the conflict itself with a blank snapshot; otherwise
                    // the game is asked to choose.
                    if (forceCreate) {
                    	resolveSnapshotCreateConflict(conflict);
                    } else {
	                    // Both values are stored under the file name, which
	                    // resolveSnapshotConflict later looks up: the id of the snapshot in
	                    // conflict, which resolving needs, and the contents to write.
	                    conflictSnapshotIds.put(fileName, conflict.getSnapshot().getMetadata().getSnapshotId());
	                    resolutionContents.put(fileName, conflict.getResolutionSnapshotContents());
	                    
	                    // The conflict data is stored before this call, because the conflict event
	                    // fired inside it may lead straight to resolveSnapshotConflict, which
	                    // looks that data up.
	                    handleSnapshotConflict(conflict, fileName);
                    }
				} else if (result.isSuccessful()) {
					try {
						Snapshot snapshot = (Snapshot) ((SnapshotsClient.DataOrConflict)result.getResult()).getData();

						SnapshotMetadata metadata = (SnapshotMetadata) snapshot.getMetadata();
						bytes = (byte[]) snapshot.getSnapshotContents().readFully();

						if (debugLogs) {
							FrameworkWrapper.logDebug(
									"    ID: " + metadata.getSnapshotId() + "\n" +
									"    Name: " + metadata.getUniqueName() + "\n" +
									"    Description: " + metadata.getDescription() + "\n" +
									"    Playtime: " + metadata.getPlayedTime() + "\n" +
									"    Last Modified: " + metadata.getLastModifiedTimestamp() + "\n" +
									"    Cover Image URL: " + metadata.getCoverImageUri() + "\n" +
									"    Data Size: " + ((bytes != null) ? bytes.length : "<null>"));
						}
						
						// Stored before the events fire, so a save made in response to them can
						// find the snapshot.
						snapshots.put(fileName, snapshot);

						CloudStorageManager.fireCreateNativeSnapshot(
		                		backendName, snapshot.getMetadata().getUniqueName(), snapshot.getMetadata().getDescription(), 
		                		snapshot.getMetadata().getPlayedTime() / 1000L, snapshot.getMetadata().getLastModifiedTimestamp(), 
		                		bytes
		                );
						
						// The flag is true only for a forced open with no contents: forceCreate
						// with 0 bytes or null gives true, and forceCreate with 40 bytes gives
						// false.
						CloudStorageManager.fireOnOpenSnapshotSuccess(backendName, fileName, forceCreate && (bytes == null || bytes.length == 0));        
					} catch (IOException e) {
						if (debugLogs) {
							FrameworkWrapper.logDebug("CloudStorageBackendGooglePlay(" + backendName + "): openSnapshot()\n" +
									"    Error while reading Snapshot: " + e.getMessage());
						}

						CloudStorageManager.fireOnOpenSnapshotFailure(backendName, fileName);						
						// A read error ends the continuation with a null result after the failure
						// event.
						return null;
					}
				} else {
					CloudStorageManager.fireOnOpenSnapshotFailure(backendName, fileName);									
				}

				return bytes;
			}
		});
	}
	
	public void onClosedUI() {
		
	}

	/**
	 * Looks up the cover URI in the metadata cached by loadSnapshots and loads the image
	 * asynchronously. A missing entry or a missing URI answers at once with a null image, so the
	 * game still gets a cover event.
	 */
	@Override
	public void requestCoverImage(String snapshotIdentifier) {
		SnapshotMetadata metadata = (SnapshotMetadata) metadataCache.get(snapshotIdentifier);
		
		if (metadata == null || metadata.getCoverImageUri() == null) {
			CloudStorageManager.fireCreateNativeCoverImage(backendName, snapshotIdentifier, null);
			return;
		} 

		ImageManager manager = ImageManager.create(FrameworkWrapper.getActivity());
	    CoverImageLoader listener = new CoverImageLoader(snapshotIdentifier);
	    manager.loadImage(listener, metadata.getCoverImageUri());
	}

	/**
	 * Carries the requested name to the asynchronous image callback, which turns the drawable into
	 * PNG bytes.
	 */
	private class CoverImageLoader implements ImageManager.OnImageLoadedListener {
        
		private String snapshotId;
		
        CoverImageLoader(String snapshotId) {
        	this.snapshotId = snapshotId;
        }

        @Override
        public void onImageLoaded(Uri loadedImageUri, Drawable loadedImageDrawable, boolean isRequestedDrawable) {
        	try {
	            // A null drawable, or one that isn't a BitmapDrawable, throws here and falls into
	            // the catch, which sends a null image.
	            BitmapDrawable bd = (BitmapDrawable)loadedImageDrawable;
	            Bitmap bitmap = bd.getBitmap();
	            
	            ByteArrayOutputStream stream = new ByteArrayOutputStream();
	            // PNG is lossless, so the quality value 100 has no effect on the output.
	            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
	            CloudStorageManager.fireCreateNativeCoverImage(backendName, snapshotId, stream.toByteArray());
        	} catch (Exception e) {
        		FrameworkWrapper.logError("Failed to load snapshot cover image: " + e.getMessage());
        		CloudStorageManager.fireCreateNativeCoverImage(backendName, snapshotId, null);
        	}
        }
    }

	/**
	 * Writes the game's chosen bytes, description and played time into the stored resolution
	 * contents, then resolves the conflict. If the client isn't ready, or no conflict data is
	 * stored for the name, it returns without sending any event.
	 */
	@Override
	public void resolveSnapshotConflict(final String snapshotId, String conflictId, String description, long duration, byte[] bytes) {
		if (debugLogs) {
			FrameworkWrapper.logDebug("CloudStorageBackendGooglePlay(" + backendName + "): resolveSnapshotConflict()\n" + 
					"    Snapshot Identifier: " + snapshotId + "\n" +
					"    Conflict Identifier: " + conflictId + "\n" +
					"    Description: " + description + "\n" +
					"    Duration: " + duration + "\n" +
					"    Data Size: " + ((bytes != null) ? bytes.length : "<null>") + "\n" +
					"    Thread: " + FrameworkWrapper.getThreadInfo());
		}
		
		SnapshotContents contents = (SnapshotContents) resolutionContents.get(snapshotId);
		String conflictSnapshotId = (String) conflictSnapshotIds.get(snapshotId);
		
		if (!isCloudStorageAvailable() || contents == null || conflictSnapshotId == null) {
			return;
		}

		// Writes into the same contents object that was stored when the conflict was reported, not
		// into a new one.
		contents.writeBytes(bytes);
		
		SnapshotMetadataChange.Builder builder = new SnapshotMetadataChange.Builder();
		builder.setDescription(description);
		// Converts seconds to milliseconds, so a duration of 125 becomes 125000.
		builder.setPlayedTimeMillis(1000 * duration);		
		
		try {
			// For the name a/b, the file looked up is _snapshot_a_b.png in the app's files
			// directory. A missing or undecodable file gives null, and no cover is set.
			String coverImageName = "_snapshot_" + snapshotId + ".png";
			File fileDir = FrameworkWrapper.getActivity().getFilesDir();
			Bitmap bitmap = null;
			
			if (fileDir != null) {
				bitmap = BitmapFactory.decodeFile(fileDir.getAbsolutePath() + "/" + coverImageName.replace("/", "_").replace("\\", "_"));
		
				if (bitmap != null) {
					builder.setCoverImage(bitmap);
				}
			}
		} catch (Throwable t) {
			// Any cover problem, even an Error, is only logged, and the resolution goes on without
			// a cover.
			FrameworkWrapper.logDebug("    Failed to update cover image: " + t.getMessage());
		}
		
		SnapshotMetadataChange change = builder.build();
		
		// The id of the snapshot in conflict, stored when the conflict was reported, is passed as
		// the second identifier.
		Task task = SnapshotRequests.resolveConflict(gamesClient, conflictId, conflictSnapshotId, change, contents);
		
		if (task == null) {
			login();
			return;
		}
		
		task.addOnFailureListener(new OnFailureListener() {
			@Override
			public void onFailure(Exception exception) {
				CloudStorageManager.fireOnOpenSnapshotFailure(backendName, snapshotId);
			}
		});
		
		task.addOnCompleteListener(new OnCompleteListener() {
			@Override
			public void onComplete(Task result) {
				// A failed task has no result to read; the failure listener above reports it, and
				// the stored conflict data stays for another try.
				if (!result.isSuccessful()) {
					return;
				}
                SnapshotsClient.DataOrConflict data = (SnapshotsClient.DataOrConflict)result.getResult();
                
                // The old resolution contents belong to a conflict that is now finished. A further
                // conflict replaces them with its own, for the next resolveSnapshotConflict call.
                if (data.isConflict()) {
                	conflictSnapshotIds.put(snapshotId, data.getConflict().getSnapshot().getMetadata().getSnapshotId());
                	resolutionContents.put(snapshotId, data.getConflict().getResolutionSnapshotContents());
	                handleSnapshotConflict(data.getConflict(), snapshotId);
                } else {
                	// On success the conflict data is cleared, and the resolved snapshot is kept
                	// open for saveSnapshot, as openSnapshot does.
                	resolutionContents.remove(snapshotId);
                	conflictSnapshotIds.remove(snapshotId);
                	snapshots.put(snapshotId, (Snapshot) data.getData());
					CloudStorageManager.fireOnOpenSnapshotSuccess(backendName, snapshotId, false);
                }
			}
		});
	}

	/**
	 * Older form that reads the cover from the _snapshot_ file in the files directory rather than
	 * taking it as bytes; otherwise it works like the newer saveSnapshot.
	 */
	@Override
	@Deprecated
	public void saveSnapshot(final String snapshotId, String description, long duration, byte[] bytes) {
		if (debugLogs) {
			FrameworkWrapper.logDebug("CloudStorageBackendGooglePlay(" + backendName + "): saveSnapshot()\n" + 
					"    SnapshotIdentifier: " + snapshotId + "\n" +
					"    Description: " + description + "\n" +
					"    Duration: " + duration + "\n" +
					"    DataSize: " + ((bytes != null) ? bytes.length : "<null>") + "\n" +
					"    Thread: " + FrameworkWrapper.getThreadInfo());
		}
		
		// Nothing is sent and no event fires when the client isn't ready, or when the snapshot
		// wasn't opened first.
		if (!isCloudStorageAvailable()) {
			return;
		}
		
		Snapshot snapshot = (Snapshot) snapshots.get(snapshotId);
		
		if (snapshot == null) {
			return;
		}
		
		SnapshotMetadataChange.Builder builder = new SnapshotMetadataChange.Builder();
		builder.setDescription(description);
		builder.setPlayedTimeMillis(1000 * duration);
		
		try {
			String coverImageName = "_snapshot_" + snapshotId + ".png";
			File fileDir = FrameworkWrapper.getActivity().getFilesDir();
			Bitmap bitmap = null;
			
			if (fileDir != null) {
				bitmap = BitmapFactory.decodeFile(fileDir.getAbsolutePath() + "/" + coverImageName.replace("/", "_").replace("\\", "_"));
		
				if (bitmap != null) {
					builder.setCoverImage(bitmap);
				}
			}
		} catch (Throwable t) {
			FrameworkWrapper.logDebug("    Failed to update cover image: " + t.getMessage());
		}
		
		SnapshotMetadataChange change = builder.build();
		
		// Commits the open snapshot with the new bytes and the metadata change built above.
		Task task = SnapshotRequests.commitSnapshot(gamesClient, snapshot, change, bytes);
	
		if (task == null) {
			login();
			return;
		}
		
		task.addOnCompleteListener(FrameworkWrapper.getActivity(), new OnCompleteListener() {
			@Override
			public void onComplete(Task result) {
				if (result.isSuccessful()) {
					SnapshotMetadata metadata = (SnapshotMetadata) result.getResult();

					if (debugLogs) {
						FrameworkWrapper.logDebug(
								"    ID: " + metadata.getSnapshotId() + "\n" +
								"    Name: " + metadata.getUniqueName() + "\n" +
								"    Description: " + metadata.getDescription() + "\n" +
								"    Playtime: " + metadata.getPlayedTime() + "\n" +
								"    Last Modified: " + metadata.getLastModifiedTimestamp() + "\n" +
								"    Cover Image URL: " + metadata.getCoverImageUri() + "\n");
					}
					
					// The snapshot is dropped after a successful commit, so a later save for the
					// same name returns silently until the snapshot is opened again.
					snapshots.remove(snapshotId);
					CloudStorageManager.fireOnSaveSnapshotSuccess(backendName, snapshotId);									
				} else {
					CloudStorageManager.fireOnSaveSnapshotFailure(backendName, snapshotId);									
				}
			}
		});
	}

	/**
	 * Fetches the picker intent and starts it with this backend's request code, so the choice
	 * comes back to onActivityResult.
	 */
	@Override
	public void showSnapshots(String caption, boolean allowAddButton, boolean allowDelete) {	
		Task task = SnapshotRequests.getSnapshotsIntent(gamesClient, caption, allowAddButton, allowDelete);
		
		if (task == null) {
			login();
			return;
		}

		task.addOnCompleteListener(FrameworkWrapper.getActivity(), new OnCompleteListener() {
			@Override
			public void onComplete(Task result) {

				if (result.isSuccessful()) {
					FrameworkWrapper.getActivity().startActivityForResult((Intent)result.getResult(), requestCode);
				} else {
					// Sends the same closing event the picker would, so a failed fetch and a
					// closed picker end the same way for the game.
					CloudStorageManager.fireOnSnapshotUIClosed(backendName);															
				}
			}
		});
	}

	/**
	 * Commits data to a snapshot opened earlier, taking the cover as encoded image bytes.
	 */
	@Override
	public void saveSnapshot(final String snapshotId, String description, long duration, byte[] coverImage, byte[] data) {
	if (debugLogs) {
			FrameworkWrapper.logDebug("CloudStorageBackendGooglePlay(" + backendName + "): saveSnapshot()\n" + 
					"    SnapshotIdentifier: " + snapshotId + "\n" +
					"    Description: " + description + "\n" +
					"    Duration: " + duration + "\n" +
					"    DataSize: " + ((data != null) ? data.length : "<null>") + "\n" +
					"    Thread: " + FrameworkWrapper.getThreadInfo());
		}
		
		if (!isCloudStorageAvailable()) {
			return;
		}
		
		Snapshot snapshot = (Snapshot) snapshots.get(snapshotId);
		
		if (snapshot == null) {
			return;
		}
		
		SnapshotMetadataChange.Builder builder = new SnapshotMetadataChange.Builder();
		builder.setDescription(description);
		builder.setPlayedTimeMillis(1000 * duration);
		
		try {
			// A null coverImage throws on its length, and an unreadable one decodes to null.
			// Either way the save goes on without a cover.
			Bitmap bitmap = BitmapFactory.decodeByteArray(coverImage, 0, coverImage.length);
	
			if (bitmap != null) {
				builder.setCoverImage(bitmap);
			}
		} catch (Throwable t) {
			FrameworkWrapper.logDebug("    Failed to update cover image: " + t.getMessage());
		}
		
		SnapshotMetadataChange change = builder.build();
		
		Task task = SnapshotRequests.commitSnapshot(gamesClient, snapshot, change, data);
	
		if (task == null) {
			login();
			return;
		}
		
		task.addOnCompleteListener(FrameworkWrapper.getActivity(), new OnCompleteListener() {
			@Override
			public void onComplete(Task result) {
				if (result.isSuccessful()) {
					SnapshotMetadata metadata = (SnapshotMetadata) result.getResult();

					if (debugLogs) {
						FrameworkWrapper.logDebug(
								"    ID: " + metadata.getSnapshotId() + "\n" +
								"    Name: " + metadata.getUniqueName() + "\n" +
								"    Description: " + metadata.getDescription() + "\n" +
								"    Playtime: " + metadata.getPlayedTime() + "\n" +
								"    Last Modified: " + metadata.getLastModifiedTimestamp() + "\n" +
								"    Cover Image URL: " + metadata.getCoverImageUri() + "\n");
					}
					
					// As in the older form, a successful commit removes the open snapshot, so the
					// next save needs another openSnapshot.
					snapshots.remove(snapshotId);
					CloudStorageManager.fireOnSaveSnapshotSuccess(backendName, snapshotId);									
				} else {
					CloudStorageManager.fireOnSaveSnapshotFailure(backendName, snapshotId);									
				}
			}
		});
	}

}
