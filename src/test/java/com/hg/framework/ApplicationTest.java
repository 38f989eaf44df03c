/*
 * Robolectric tests of the Application activity: how it forwards lifecycle and activity results to
 * plug-ins, how pause, suspend and window focus decide whether the game view runs, how the dream
 * receiver is registered, and how permission answers reach their callback. Registry listeners and
 * the resume-on-focus flag are static, so tearDown removes or resets them after each test.
 */
package com.hg.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.hg.android.cocos2dx.Application;

import org.cocos2dx.lib.Cocos2dxActivity.Cocos2dxGLSurfaceView;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ApplicationTest {

	private final List<String> events = new ArrayList<String>();

	/**
	 * Records each lifecycle callback in order, so the test can compare the whole sequence.
	 */
	private final IActivityLifecycleListener lifecycle = new IActivityLifecycleListener() {
		public void onCreate() { events.add("create"); }
		public void onStart() { events.add("start"); }
		public void onRestart() { events.add("restart"); }
		public void onResume() { events.add("resume"); }
		public void onPause() { events.add("pause"); }
		public void onStop() { events.add("stop"); }
		public void onDestroy() { events.add("destroy"); }
	};

	@After
	public void tearDown() {
		PluginRegistry.unregisterActivityLifecycleListener(lifecycle);
		// Static flag; without resetting it, one test's focus behaviour would carry into the next.
		Application.setResumeOnFocus(false);
	}

	/**
	 * Relies on the game view being the first child of the layout.
	 */
	private static Cocos2dxGLSurfaceView gameView(Application app) {
		return (Cocos2dxGLSurfaceView) app.getLayout().getChildAt(0);
	}

	@Test
	public void activityStartsAndDrivesPlugins() {
		PluginRegistry.registerActivityLifecycleListener(lifecycle);
		ActivityController<Application> controller = Robolectric.buildActivity(Application.class).setup();
		controller.windowFocusChanged(true);
		Application app = controller.get();

		assertSame(app, Application.getInstance());
		assertSame(app, FrameworkWrapper.getActivity());
		assertTrue(gameView(app).isRunning());
		// Each step of setup reaches the listener once, in the order create, start, resume.
		assertEquals(List.of("create", "start", "resume"), events);

		final List<Integer> results = new ArrayList<Integer>();
		// Each listener gets its own request code; only the listener whose code matches hears the
		// result, so the list holds RESULT_OK and not its negation.
		int code = PluginRegistry.registerActivityResultListener((requestCode, resultCode, data) -> results.add(resultCode));
		int other = PluginRegistry.registerActivityResultListener((requestCode, resultCode, data) -> results.add(-resultCode));
		app.onActivityResult(code, Activity.RESULT_OK, new Intent());
		assertEquals(List.of(Activity.RESULT_OK), results);
		PluginRegistry.unregisterActivityResultListener(code);
		PluginRegistry.unregisterActivityResultListener(other);

		controller.pause().stop().destroy();
		// Destroying the activity stops the game view.
		assertFalse(gameView(app).isRunning());
		assertEquals(List.of("create", "start", "resume", "pause", "stop", "destroy"), events);
	}

	@Test
	public void pauseSuspendAndFocusFlags() {
		ActivityController<Application> controller = Robolectric.buildActivity(Application.class).setup();
		controller.windowFocusChanged(true);
		Application app = controller.get();

		// Without resumeOnFocus, a lost focus leaves the lifecycle alone, and onPause skips its
		// pause while the focus is lost.
		controller.windowFocusChanged(false);
		assertTrue(app.focusLost);
		controller.pause();
		assertFalse(app.paused);
		controller.resume();
		controller.windowFocusChanged(true);
		assertFalse(app.focusLost);
		assertTrue(gameView(app).isRunning());

		// With focus back, a pause sets paused and stops the view, and resume starts it again.
		controller.pause();
		assertTrue(app.paused);
		assertFalse(gameView(app).isRunning());
		controller.resume();
		assertFalse(app.paused);
		assertTrue(gameView(app).isRunning());

		// While suspended, pause does not set paused and resume does not restart the view; only
		// restoreGame starts it again.
		app.suspendGame();
		assertTrue(app.suspended);
		assertFalse(gameView(app).isRunning());
		controller.pause();
		assertFalse(app.paused);
		controller.resume();
		assertFalse(gameView(app).isRunning());
		app.restoreGame();
		assertFalse(app.suspended);
		assertTrue(gameView(app).isRunning());

		// With resumeOnFocus, focus drives onPause and onResume.
		Application.setResumeOnFocus(true);
		controller.windowFocusChanged(false);
		assertTrue(app.paused);
		assertTrue(app.focusLost);
		controller.windowFocusChanged(true);
		assertFalse(app.paused);
		assertFalse(app.focusLost);
		assertTrue(gameView(app).isRunning());
	}

	@Test
	public void dreamingSuspendsAndRestores() {
		Application app = Robolectric.buildActivity(Application.class).setup().get();
		app.sendBroadcast(new Intent(Intent.ACTION_DREAMING_STARTED));
		// The broadcast reaches the receiver only once the main looper runs its queued work.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(app.suspended);
		assertFalse(gameView(app).isRunning());
		app.sendBroadcast(new Intent(Intent.ACTION_DREAMING_STOPPED));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertFalse(app.suspended);
		assertTrue(gameView(app).isRunning());
	}

	@Test
	public void dreamReceiverIsRegisteredOnceAndReleasedAtDestroy() {
		ActivityController<Application> controller = Robolectric.buildActivity(Application.class).setup();
		// Focus goes before the pause, which then leaves the receiver registered.
		controller.windowFocusChanged(false);
		controller.pause().resume();
		// One receiver after a pause and resume, so resuming does not register a second copy.
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size());
		controller.windowFocusChanged(false);
		controller.pause().stop().destroy();
		// Destroy unregisters the receiver, leaving none.
		assertEquals(0, shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size());
	}

	@Test
	public void permissionAnswersReachTheirCallback() {
		Application app = Robolectric.buildActivity(Application.class).setup().get();
		final List<String> answers = new ArrayList<String>();
		IPermissionCallback callback = new IPermissionCallback() {
			public String getExplanation() { return "needed"; }
			public void OnPermissionGranted(String permission) { answers.add("granted " + permission); }
			public void OnPermissionDenied(String permission) { answers.add("denied " + permission); }
		};
		String[] camera = { Manifest.permission.CAMERA };

		// The request code is read back from the shadow so the answer can be routed to this
		// callback.
		FrameworkWrapper.requestPermission(camera[0], callback);
		int code = shadowOf(app).getLastRequestedPermission().requestCode;
		app.onRequestPermissionsResult(code, camera, new int[] { PackageManager.PERMISSION_GRANTED });

		// A second request while the first is still open is cancelled by the system.
		FrameworkWrapper.requestPermission(camera[0], callback);

		// A fresh activity, so this request does not meet the still-open second one.
		app = Robolectric.buildActivity(Application.class).setup().get();
		FrameworkWrapper.requestPermission(camera[0], callback);
		code = shadowOf(app).getLastRequestedPermission().requestCode;
		app.onRequestPermissionsResult(code, camera, new int[] { PackageManager.PERMISSION_DENIED });

		shadowOf(app).grantPermissions(camera);
		// With the permission already granted, the callback answers at once, without a result
		// call.
		FrameworkWrapper.requestPermission(camera[0], callback);
		// Expected order: the first grant, the cancelled second request as a denial, the explicit
		// denial, and the immediate grant.
		assertEquals(List.of("granted " + camera[0], "denied " + camera[0], "denied " + camera[0], "granted " + camera[0]), answers);
	}
}
