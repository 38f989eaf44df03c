/*
 * Tests the cloud storage manager with the Google Play backend against PlayGamesServer, whose
 * snapshots, conflicts and offline flag the tests control. setUp signs the shared games client
 * out, clears stored snapshots, creates and inits module "cloud", and clears recorded callbacks,
 * so each test starts signed out with no saves. Tests log in, open, save, load, resolve or delete
 * snapshots, and idle the main looper. They then compare the callbacks through take(), which masks
 * time stamps. tearDown brings the server back online and disposes the module.
 */
package com.hg.framework;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import com.google.android.gms.games.PlayGamesServer;
import com.hg.android.cocos2dx.Application;
import com.hg.framework.manager.CloudStorageManager;
import com.hg.stubs.ShadowNativeMessageHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import playservices.GamesClient;

@RunWith(RobolectricTestRunner.class)
public class CloudStorageTest {
	// callback ordinals: 0 login, 2 snapshot, 3 loaded, 5 opened, 7/8 conflict data local/remote,
	// 9 conflict, 10 saved, 12 deleted, 14 picker closed, 15 selected
	private Application app;

	@Before
	public void setUp() {
		// The activity is kept so the picker test can read the activity it starts and deliver a
		// result to it.
		app = Robolectric.buildActivity(Application.class).setup().get();
		// Start signed out, whatever an earlier test did with the shared client.
		GamesClient.ConnectionListener none = new GamesClient.ConnectionListener() {
			public void onSignInSuccessful() { }
			public void onSignInFailed() { }
			public void onSignOutSuccessful() { }
			public void onPlayServicesWillStop() { }
		};
		// The do-nothing listener is registered only so signOut can be reached through the
		// provider, and it is removed right away so it stays attached for no later test.
		RequestCodes.getGamesClientProvider().registerListener(none).signOut();
		RequestCodes.getGamesClientProvider().unregisterListener(none);
		PlayGamesServer.clearSnapshots();
		CloudStorageManager.configure(11);
		assertTrue(CloudStorageManager.create("cloud", "com.hg.framework.CloudStorageBackendGooglePlay", new java.util.HashMap<String, String>()));
		CloudStorageManager.init("cloud");
		ShadowNativeMessageHandler.clear();
	}

	@After
	public void tearDown() {
		PlayGamesServer.setOffline(false);
		CloudStorageManager.dispose("cloud");
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String b64(String text) {
		return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
	}

	/** The callbacks so far, with timestamps shown as T. */
	private static List<String> take() {
		List<String> callbacks = new ArrayList<String>();
		for (String callback : ShadowNativeMessageHandler.take()) {
			// Whole numbers of four or more digits become T, so "cloud 2 slot1 Level 3 90 123456"
			// compares as "... 90 T"; 90 or 120 stay, and the word boundaries leave digits inside
			// words such as slot1 untouched.
			callbacks.add(callback.replaceAll("\\b\\d{4,}\\b", "T"));
		}
		return callbacks;
	}

	private static void login() {
		CloudStorageManager.login("cloud");
		idle();
		// A successful login reports 0 with no arguments.
		assertEquals(List.of("cloud 0"), take());
	}

	private static void saveNew(String name, String description, long seconds, String data) {
		CloudStorageManager.openSnapshot("cloud", name, true);
		// The save follows an open with create, so a snapshot of that name is open; the
		// description and the seconds of played time go with the data.
		CloudStorageManager.saveSnapshot("cloud", name, description, seconds, null, data.getBytes(StandardCharsets.UTF_8));
		idle();
	}

	@Test
	public void saveLoadOpenAndDelete() {
		login();
		saveNew("slot1", "Level 3", 90, "save-1");
		CloudStorageManager.loadSnapshots("cloud", true);
		idle();
		CloudStorageManager.openSnapshot("cloud", "slot1", false);
		idle();
		CloudStorageManager.deleteSnapshot("cloud", "slot1");
		idle();
		// The creating open reports empty metadata and then 5 with 1, and the save reports 10.
		// Load lists metadata and ends with 3, the plain open adds base64 data and 5 with 0, and
		// delete reports 12.
		assertEquals(List.of("cloud 2 slot1  0 0", "cloud 5 slot1 1", "cloud 10 slot1",
				"cloud 2 slot1 Level 3 90 T", "cloud 3 slot1",
				"cloud 2 slot1 Level 3 90 T " + b64("save-1"), "cloud 5 slot1 0",
				"cloud 12 slot1"), take());
		assertNull(PlayGamesServer.getSnapshot("slot1"));
	}

	@Test
	public void callsBeforeSignInStartTheLogin() {
		CloudStorageManager.openSnapshot("cloud", "early", true);
		CloudStorageManager.loadSnapshots("cloud", false);
		idle();
		// Signed out, each call starts a login (0) instead of its action, and no snapshot is
		// created.
		assertEquals(List.of("cloud 0", "cloud 0"), take());
		assertNull(PlayGamesServer.getSnapshot("early"));
	}

	@Test
	public void conflictIsReportedAndResolved() {
		login();
		saveNew("slot2", "Remote", 60, "remote");
		take();
		// The played time given to the server is in milliseconds and is reported in seconds:
		// 120000 becomes 120.
		PlayGamesServer.causeConflict("slot2", "Local", 120000, "local".getBytes(StandardCharsets.UTF_8));
		CloudStorageManager.openSnapshot("cloud", "slot2", false);
		idle();
		List<String> conflict = take();
		// The third callback is the conflict (9); its fourth field, after module, ordinal and
		// name, is the conflict id needed to resolve.
		String conflictId = conflict.get(2).split(" ")[3];
		assertEquals(List.of("cloud 7 " + conflictId + " slot2 Local 120 T " + b64("local"),
				"cloud 8 " + conflictId + " slot2 Remote 60 T " + b64("remote"),
				"cloud 9 slot2 " + conflictId), conflict);

		CloudStorageManager.resolveSnapshotConflict("cloud", "slot2", conflictId, "Merged", 150, "merged".getBytes(StandardCharsets.UTF_8));
		idle();
		assertEquals(List.of("cloud 5 slot2 0"), take());
		assertArrayEquals("merged".getBytes(StandardCharsets.UTF_8), PlayGamesServer.getSnapshotData("slot2"));
		// 150 seconds passed to resolve are stored as 150000 milliseconds, and the snapshot is
		// reopened (5 with 0).
		assertEquals(150000, PlayGamesServer.getSnapshot("slot2").getPlayedTime());
	}

	@Test
	public void aFailedResolveOrAFurtherConflictCanBeResolvedAgain() {
		login();
		saveNew("slot5", "Remote", 60, "remote");
		PlayGamesServer.causeConflict("slot5", "Local", 1000, "local".getBytes(StandardCharsets.UTF_8));
		CloudStorageManager.openSnapshot("cloud", "slot5", false);
		idle();
		// Index 5 holds the conflict here because the three callbacks from saveNew were not taken
		// first.
		String conflictId = take().get(5).split(" ")[3];

		PlayGamesServer.setOffline(true);
		CloudStorageManager.resolveSnapshotConflict("cloud", "slot5", conflictId, "Merged", 1, new byte[] { 1 });
		idle();
		PlayGamesServer.setOffline(false);
		// An offline resolve fails with 6, and the same conflict id is used again below.
		assertEquals(List.of("cloud 6 slot5"), take());

		PlayGamesServer.causeConflict("slot5", "Newer", 2000, "newer".getBytes(StandardCharsets.UTF_8));
		// Resolving with the old id while a newer conflict exists yields fresh 7, 8 and 9
		// callbacks with a new id, which is then resolved.
		CloudStorageManager.resolveSnapshotConflict("cloud", "slot5", conflictId, "Merged", 1, new byte[] { 1 });
		idle();
		List<String> further = take();
		assertEquals("cloud 7 " + further.get(2).split(" ")[3] + " slot5 Newer 2 T " + b64("newer"), further.get(0));
		CloudStorageManager.resolveSnapshotConflict("cloud", "slot5", further.get(2).split(" ")[3], "Merged", 2, new byte[] { 2 });
		idle();
		assertEquals(List.of("cloud 5 slot5 0"), take());
		assertArrayEquals(new byte[] { 2 }, PlayGamesServer.getSnapshotData("slot5"));
	}

	@Test
	public void openWithCreateResolvesAConflictItself() {
		login();
		saveNew("slot3", "Remote", 60, "remote");
		take();
		PlayGamesServer.causeConflict("slot3", "Local", 1000, "local".getBytes(StandardCharsets.UTF_8));
		CloudStorageManager.openSnapshot("cloud", "slot3", true);
		idle();
		// Opening with create settles the conflict without any 7, 8 or 9 callbacks: the snapshot
		// comes back empty and is reported open with 1.
		assertEquals(List.of("cloud 2 slot3  0 T", "cloud 5 slot3 1"), take());
		assertArrayEquals(new byte[0], PlayGamesServer.getSnapshotData("slot3"));
		// The resolved save is kept open under its name.
		CloudStorageManager.saveSnapshot("cloud", "slot3", "After", 5, null, new byte[] { 7 });
		idle();
		assertEquals(List.of("cloud 10 slot3"), take());
	}

	@Test
	public void saveOfASnapshotNotOpenedSendsNothing() {
		login();
		CloudStorageManager.saveSnapshot("cloud", "never-opened", "x", 1, null, new byte[] { 1 });
		idle();
		// No 10 is sent and the server stores nothing under that name.
		assertEquals(List.of(), take());
		assertNull(PlayGamesServer.getSnapshot("never-opened"));
	}

	@Test
	public void pickerResultSelectsASnapshot() {
		login();
		saveNew("slot4", "Picked", 30, "data");
		take();
		CloudStorageManager.showSnapshots("cloud", "Saves", false, true);
		idle();
		// The picker started by showSnapshots is answered with RESULT_OK and the slot4 metadata
		// under the games snapshot extra key.
		Intent picker = shadowOf(app).getNextStartedActivityForResult().intent;
		Intent result = new Intent().putExtra("com.google.android.gms.games.SNAPSHOT_METADATA", PlayGamesServer.getSnapshot("slot4"));
		shadowOf(app).receiveResult(picker, Activity.RESULT_OK, result);
		// The picker closing is reported as 14, then the chosen snapshot's metadata (2), then 15
		// with its name.
		assertEquals(List.of("cloud 14", "cloud 2 slot4 Picked 30 T", "cloud 15 slot4 0"), take());
	}
}
