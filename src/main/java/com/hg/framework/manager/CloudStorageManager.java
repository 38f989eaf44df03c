/*
 * Routes the game's cloud save commands to backends kept in a registry by module id, and turns
 * backend results into native callbacks. Every callback passes through fire, which sends the
 * module id plus string parameters. Numbers go as decimal text, booleans as "1" or "0", and byte
 * arrays through bytes.
 */
package com.hg.framework.manager;

import android.util.Base64;

import com.hg.framework.BackendRegistry;
import com.hg.framework.CloudStorageBackend;
import com.hg.framework.NativeMessageHandler;

import java.util.HashMap;

/**
 * Manager class for saved games in the cloud. Calls for unknown modules are ignored. Byte data
 * (save contents, cover images) reaches the game as Base64 text, and as "" when there is none.
 */
public class CloudStorageManager {

	/**
	 * The ordinal of each entry is the method number sent to native code, so entries must not be
	 * reordered or inserted in the middle. The parameter numbers below count the module id as 0,
	 * which fire sends as its own argument, so parameter 1 is index 0 of the string array.
	 */
	public enum CallbackMethods {
		/** Parameters: 0: module id */
		CALLBACK_ON_LOGIN_SUCCESS,
		/** Parameters: 0: module id */
		CALLBACK_ON_LOGIN_FAILURE,
		/** Parameters: 0: module id, 1: name, 2: description, 3: played seconds, 4: last modified, 5: data */
		CALLBACK_CREATE_NATIVE_SNAPSHOT,
		/** Parameters: 0: module id, 1..: the names of the snapshots */
		CALLBACK_ON_LOAD_SNAPSHOTS_SUCCESS,
		/** Parameters: 0: module id */
		CALLBACK_ON_LOAD_SNAPSHOTS_FAILURE,
		/** Parameters: 0: module id, 1: name, 2: created (1) or not (0) */
		CALLBACK_ON_OPEN_SNAPSHOT_SUCCESS,
		/** Parameters: 0: module id, 1: name */
		CALLBACK_ON_OPEN_SNAPSHOT_FAILURE,
		/** Parameters: 0: module id, 1: conflict id, 2: name, 3: description, 4: played seconds, 5: last modified, 6: data */
		CALLBACK_CREATE_NATIVE_CONFLICT_DATA_LOCAL,
		/** Parameters as for the local data */
		CALLBACK_CREATE_NATIVE_CONFLICT_DATA_REMOTE,
		/** Parameters: 0: module id, 1: name, 2: conflict id */
		CALLBACK_ON_OPEN_SNAPSHOT_CONFLICT,
		/** Parameters: 0: module id, 1: name */
		CALLBACK_ON_SAVE_SNAPSHOT_SUCCESS,
		/** Parameters: 0: module id, 1: name */
		CALLBACK_ON_SAVE_SNAPSHOT_FAILURE,
		/** Parameters: 0: module id, 1: name */
		CALLBACK_ON_DELETE_SNAPSHOT_SUCCESS,
		/** Parameters: 0: module id, 1: name */
		CALLBACK_ON_DELETE_SNAPSHOT_FAILURE,
		/** Parameters: 0: module id */
		CALLBACK_ON_SNAPSHOT_UI_CLOSED,
		/** Parameters: 0: module id, 1: name, 2: new (1) or not (0) */
		CALLBACK_ON_SNAPSHOT_SELECTED,
		/** Parameters: 0: module id, 1: name, 2: PNG data */
		CALLBACK_CREATE_NATIVE_COVER_IMAGE,
	}

	/**
	 * Stays 0 until configure runs; every callback carries this value.
	 */
	private static int sCallbackObject = 0;
	private static final BackendRegistry<CloudStorageBackend> sBackends = new BackendRegistry<CloudStorageBackend>(CloudStorageBackend.class);

	public static void configure(int callbackObject) {
		sCallbackObject = callbackObject;
	}

	public static boolean create(String moduleIdentifier, String backendClassName, HashMap<String, String> settings) {
		return sBackends.create(moduleIdentifier, backendClassName, settings);
	}

	public static void init(String moduleIdentifier) {
		sBackends.post(moduleIdentifier, CloudStorageBackend::init);
	}

	public static void dispose(String moduleIdentifier) {
		sBackends.remove(moduleIdentifier, CloudStorageBackend::dispose);
	}

	public static boolean isCloudStorageAvailable(String moduleIdentifier) {
		final CloudStorageBackend backend = sBackends.get(moduleIdentifier);
		// An unknown module reads as unavailable; this query returns the backend's answer directly
		// instead of going through post.
		return backend != null && backend.isCloudStorageAvailable();
	}

	public static void login(String moduleIdentifier) {
		sBackends.post(moduleIdentifier, CloudStorageBackend::login);
	}

	public static void logout(String moduleIdentifier) {
		sBackends.post(moduleIdentifier, CloudStorageBackend::logout);
	}

	public static void openSnapshot(String moduleIdentifier, final String snapshotName, final boolean createIfMissing) {
		sBackends.post(moduleIdentifier, backend -> backend.openSnapshot(snapshotName, createIfMissing));
	}

	public static void deleteSnapshot(String moduleIdentifier, final String snapshotName) {
		sBackends.post(moduleIdentifier, backend -> backend.deleteSnapshot(snapshotName));
	}

	public static void saveSnapshot(String moduleIdentifier, final String snapshotName, final String description, final long playedTime, final byte[] coverImage, final byte[] data) {
		// The cover image and data arrive here as raw bytes; only the results going back to the
		// game are Base64 encoded.
		sBackends.post(moduleIdentifier, backend -> backend.saveSnapshot(snapshotName, description, playedTime, coverImage, data));
	}

	public static void loadSnapshots(String moduleIdentifier, final boolean reloadFromCloud) {
		sBackends.post(moduleIdentifier, backend -> backend.loadSnapshots(reloadFromCloud));
	}

	public static void showSnapshots(String moduleIdentifier, final String headerText, final boolean enableNewSnapshot, final boolean enableExitButton) {
		sBackends.post(moduleIdentifier, backend -> backend.showSnapshots(headerText, enableNewSnapshot, enableExitButton));
	}

	public static void resolveSnapshotConflict(String moduleIdentifier, final String snapshotName, final String conflictId, final String description,
			final long playedTime, final byte[] data) {
		// conflictId is the id the game received with CALLBACK_ON_OPEN_SNAPSHOT_CONFLICT and the
		// conflict data callbacks.
		sBackends.post(moduleIdentifier, backend -> backend.resolveSnapshotConflict(snapshotName, conflictId, description, playedTime, data));
	}

	public static void requestCoverImage(String moduleIdentifier, final String snapshotName) {
		sBackends.post(moduleIdentifier, backend -> backend.requestCoverImage(snapshotName));
	}

	// ------- native callbacks ------------------------------------------------------------------

	private static void fire(CallbackMethods method, String moduleIdentifier, String... parameters) {
		// parameters may be empty, as for the login callbacks, in which case only the module id
		// reaches native code.
		NativeMessageHandler.fireNativeCallback(sCallbackObject, method.ordinal(), moduleIdentifier, parameters);
	}

	private static String bytes(byte[] data) {
		// NO_WRAP keeps the text on one line; bytes {1, 2, 3} become "AQID". An empty array also
		// encodes to "", so the game cannot tell it apart from null.
		return data == null ? "" : Base64.encodeToString(data, Base64.NO_WRAP);
	}

	public static void fireOnLoginSuccess(String moduleIdentifier) {
		fire(CallbackMethods.CALLBACK_ON_LOGIN_SUCCESS, moduleIdentifier);
	}

	public static void fireOnLoginFailure(String moduleIdentifier) {
		fire(CallbackMethods.CALLBACK_ON_LOGIN_FAILURE, moduleIdentifier);
	}

	public static void fireCreateNativeSnapshot(String moduleIdentifier, String name, String description, long playedSeconds, long lastModified, byte[] data) {
		// Played seconds and last modified are sent as decimal text, so 3600 played seconds
		// arrives as "3600", in positions 3 and 4 as the enum entry lists.
		fire(CallbackMethods.CALLBACK_CREATE_NATIVE_SNAPSHOT, moduleIdentifier, name, description, String.valueOf(playedSeconds), String.valueOf(lastModified), bytes(data));
	}

	public static void fireOnLoadSnapshotsSuccess(String moduleIdentifier, String[] names) {
		// The names array is passed as the varargs array itself, so each name becomes one
		// parameter after the module id; an empty array sends the module id alone.
		fire(CallbackMethods.CALLBACK_ON_LOAD_SNAPSHOTS_SUCCESS, moduleIdentifier, names);
	}

	public static void fireOnLoadSnapshotsFailure(String moduleIdentifier) {
		fire(CallbackMethods.CALLBACK_ON_LOAD_SNAPSHOTS_FAILURE, moduleIdentifier);
	}

	public static void fireOnOpenSnapshotSuccess(String moduleIdentifier, String name, boolean created) {
		// The created flag fills parameter 2 as "1" for true and "0" for false, the form the enum
		// entry documents.
		fire(CallbackMethods.CALLBACK_ON_OPEN_SNAPSHOT_SUCCESS, moduleIdentifier, name, created ? "1" : "0");
	}

	public static void fireOnOpenSnapshotFailure(String moduleIdentifier, String name) {
		fire(CallbackMethods.CALLBACK_ON_OPEN_SNAPSHOT_FAILURE, moduleIdentifier, name);
	}

	public static void fireCreateNativeConflictDataLocal(String moduleIdentifier, String conflictId, String name, String description, long playedSeconds, long lastModified, byte[] data) {
		// Here the conflict id comes before the name, while fireOnOpenSnapshotConflict sends the
		// name first, so callers must keep each order.
		fire(CallbackMethods.CALLBACK_CREATE_NATIVE_CONFLICT_DATA_LOCAL, moduleIdentifier, conflictId, name, description, String.valueOf(playedSeconds), String.valueOf(lastModified), bytes(data));
	}

	public static void fireCreateNativeConflictDataRemote(String moduleIdentifier, String conflictId, String name, String description, long playedSeconds, long lastModified, byte[] data) {
		// Same layout as the local variant; only the method number tells the two sides of a
		// conflict apart.
		fire(CallbackMethods.CALLBACK_CREATE_NATIVE_CONFLICT_DATA_REMOTE, moduleIdentifier, conflictId, name, description, String.valueOf(playedSeconds), String.valueOf(lastModified), bytes(data));
	}

	public static void fireOnOpenSnapshotConflict(String moduleIdentifier, String name, String conflictId) {
		fire(CallbackMethods.CALLBACK_ON_OPEN_SNAPSHOT_CONFLICT, moduleIdentifier, name, conflictId);
	}

	public static void fireOnSaveSnapshotSuccess(String moduleIdentifier, String name) {
		fire(CallbackMethods.CALLBACK_ON_SAVE_SNAPSHOT_SUCCESS, moduleIdentifier, name);
	}

	public static void fireOnSaveSnapshotFailure(String moduleIdentifier, String name) {
		fire(CallbackMethods.CALLBACK_ON_SAVE_SNAPSHOT_FAILURE, moduleIdentifier, name);
	}

	public static void fireOnDeleteSnapshotSuccess(String moduleIdentifier, String name) {
		fire(CallbackMethods.CALLBACK_ON_DELETE_SNAPSHOT_SUCCESS, moduleIdentifier, name);
	}

	public static void fireOnDeleteSnapshotFailure(String moduleIdentifier, String name) {
		fire(CallbackMethods.CALLBACK_ON_DELETE_SNAPSHOT_FAILURE, moduleIdentifier, name);
	}

	public static void fireOnSnapshotUIClosed(String moduleIdentifier) {
		fire(CallbackMethods.CALLBACK_ON_SNAPSHOT_UI_CLOSED, moduleIdentifier);
	}

	public static void fireOnSnapshotSelected(String moduleIdentifier, String name, boolean isNew) {
		// isNew is sent in parameter 2 as "1" or "0", as CALLBACK_ON_SNAPSHOT_SELECTED documents.
		fire(CallbackMethods.CALLBACK_ON_SNAPSHOT_SELECTED, moduleIdentifier, name, isNew ? "1" : "0");
	}

	public static void fireCreateNativeCoverImage(String moduleIdentifier, String name, byte[] png) {
		// The PNG bytes go through bytes just like save data, so a missing image arrives as "".
		fire(CallbackMethods.CALLBACK_CREATE_NATIVE_COVER_IMAGE, moduleIdentifier, name, bytes(png));
	}
}
