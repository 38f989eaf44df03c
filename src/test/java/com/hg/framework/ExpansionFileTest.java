/*
 * Tests the Google Play expansion file backend: reporting an obb file that is present, and showing
 * the download screen over the app when the file is missing or too short or storage permission is
 * denied. setUp builds the activity, configures the manager, clears callbacks, and creates the obb
 * directory for version 3 of the package. Helpers treat a later layout child as the screen, and
 * read its status text and buttons by resource id and label. check() builds a backend directly
 * rather than through the manager, then inits it and runs the check.
 */
package com.hg.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.hg.android.cocos2dx.Application;
import com.hg.stubs.ShadowNativeMessageHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ExpansionFileTest {
	private static final String[] STORAGE = { Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE };
	private Application app;
	private File obb;

	@Before
	public void setUp() {
		app = Robolectric.buildActivity(Application.class).setup().get();
		ExpansionFileManager.configure(9);
		ShadowNativeMessageHandler.clear();
		// The expected name is main.<version>.<package>.obb under Android/obb/<package>; version 3
		// matches the settings used below.
		obb = new File(Environment.getExternalStorageDirectory(), "Android/obb/com.hg.framework/main.3.com.hg.framework.obb");
		obb.getParentFile().mkdirs();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private ExpansionFileBackendGooglePlay check(String module) {
		HashMap<String, String> settings = new HashMap<String, String>();
		settings.put("googleplay.obb.version", "3");
		settings.put("googleplay.obb.filesize", "4");
		settings.put("googleplay.public.key", "key");
		ExpansionFileBackendGooglePlay backend = new ExpansionFileBackendGooglePlay(module, settings);
		backend.init();
		backend.checkForExpansionFiles();
		idle();
		return backend;
	}

	private View screen() {
		ViewGroup layout = app.getLayout();
		// A screen counts as shown only when the layout has more than one child, and then it is
		// the last child; otherwise null.
		return layout.getChildCount() > 1 ? layout.getChildAt(layout.getChildCount() - 1) : null;
	}

	private String status() {
		return ((TextView) screen().findViewById(R.id.apkexpansion_status_text)).getText().toString();
	}

	private Button button(int text) {
		ViewGroup screen = (ViewGroup) screen();
		for (int i = 0; i < screen.getChildCount(); i++) {
			// Buttons are matched by their text, resolved from the string resource, so the same
			// helper finds resume or retry.
			if (screen.getChildAt(i) instanceof Button && ((Button) screen.getChildAt(i)).getText().toString().equals(app.getString(text))) {
				return (Button) screen.getChildAt(i);
			}
		}
		return null;
	}

	@Test
	public void presentFileIsReportedAndMissingFileEndsUnlicensed() throws Exception {
		shadowOf(app).grantPermissions(STORAGE);
		// Four bytes match the configured filesize of 4, so the file is accepted and its path is
		// reported with 0.
		Files.write(obb.toPath(), new byte[4]);
		HashMap<String, String> settings = new HashMap<String, String>();
		settings.put("googleplay.obb.version", "3");
		settings.put("googleplay.obb.filesize", "4");
		assertTrue(ExpansionFileManager.create("obb", "com.hg.framework.ExpansionFileBackendGooglePlay", settings));
		ExpansionFileManager.init("obb");
		ExpansionFileManager.checkForExpansionFiles("obb");
		idle();
		assertEquals(List.of("obb 0 " + obb.getPath()), ShadowNativeMessageHandler.take());
		assertNull(screen());
		// With no size configured, the file's presence is enough.
		settings.remove("googleplay.obb.filesize");
		assertTrue(ExpansionFileManager.create("any", "com.hg.framework.ExpansionFileBackendGooglePlay", settings));
		ExpansionFileManager.init("any");
		ExpansionFileManager.checkForExpansionFiles("any");
		idle();
		assertEquals(List.of("any 0 " + obb.getPath()), ShadowNativeMessageHandler.take());
		ExpansionFileManager.dispose("any");

		// Once the file is gone, the check shows the screen with the unlicensed text and sends no
		// callback.
		obb.delete();
		ExpansionFileManager.checkForExpansionFiles("obb");
		idle();
		assertNotNull(screen());
		assertEquals(app.getString(R.string.state_failed_unlicensed), status());
		assertEquals(List.of(), ShadowNativeMessageHandler.take());
		ExpansionFileManager.dispose("obb");
		idle();
	}

	@Test
	public void deniedPermissionShowsTextAndRetry() {
		check("denied");
		// No permission was granted in this test, so check() requested it; the code of that
		// request routes the denial back.
		int code = shadowOf(app).getLastRequestedPermission().requestCode;
		// A denial replaces the status with the permission-failed text and shows retry.
		app.onRequestPermissionsResult(code, new String[] { STORAGE[0] }, new int[] { PackageManager.PERMISSION_DENIED });
		assertEquals(app.getString(R.string.T_ANDROIDM_PERMISSION_DOWNLOAD_FAILED), status());
		assertEquals(View.VISIBLE, button(R.string.text_button_retry).getVisibility());
	}

	@Test
	public void stateTextsAndButtons() {
		shadowOf(app).grantPermissions(STORAGE);
		ExpansionFileBackendGooglePlay backend = check("states");
		// state, text, then progress, resume and retry shown
		Object[][] states = {
			{ IDownloaderClient.STATE_DOWNLOADING, R.string.state_downloading, true, false, false },
			{ IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION, R.string.state_require_cellular_permission, false, true, false },
			{ 11, R.string.state_paused_wifi_unavailable, false, true, false },
			{ IDownloaderClient.STATE_FAILED_SDCARD_FULL, R.string.state_failed_sdcard_full, false, false, true },
			{ 99, R.string.state_unknown, true, false, false },
		};
		// Each row is applied in turn, and the status text and the visibility of progress, resume
		// and retry are compared; the row for 99 expects the unknown text with progress shown.
		for (Object[] state : states) {
			backend.onDownloadStateChanged((Integer) state[0]);
			assertEquals(app.getString((Integer) state[1]), status());
			// The progress bar is read as the screen's child at index 2.
			ProgressBar progress = (ProgressBar) ((ViewGroup) screen()).getChildAt(2);
			assertEquals(state[2], progress.getVisibility() == View.VISIBLE);
			assertEquals(state[3], button(R.string.text_button_resume).getVisibility() == View.VISIBLE);
			assertEquals(state[4], button(R.string.text_button_retry).getVisibility() == View.VISIBLE);
		}
		// After a need-cellular state, resume asks before downloading over mobile data.
		backend.onDownloadStateChanged(IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION);
		button(R.string.text_button_resume).performClick();
		// Resume after the cellular state opens a dialog rather than continuing at once.
		assertTrue(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().isShowing());
		backend.dispose();
	}

	@Test
	public void retryDeletesTheFileAndChecksAgain() throws Exception {
		shadowOf(app).grantPermissions(STORAGE);
		// Two bytes fall short of the configured 4, so check() ends on the unlicensed text.
		Files.write(obb.toPath(), new byte[2]);
		ExpansionFileBackendGooglePlay backend = check("retry");
		assertEquals(app.getString(R.string.state_failed_unlicensed), status());
		backend.onDownloadStateChanged(IDownloaderClient.STATE_FAILED);
		// Retry deletes the short file and runs the check again, reaching the unlicensed text once
		// more.
		button(R.string.text_button_retry).performClick();
		idle();
		assertFalse(obb.exists());
		assertEquals(app.getString(R.string.state_failed_unlicensed), status());
		// Two children, the app and one screen, show that the new check did not stack a second
		// screen.
		assertEquals(2, app.getLayout().getChildCount());
		backend.dispose();
	}
}
